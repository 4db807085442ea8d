/*
 * Checks how a script descriptor is parsed into ScriptConfig objects, and how ScriptConfigUtil
 * derives class and package names from scripting names. DESCRIPTOR is public because the EMF
 * expression tests read the same configuration. Its first script is shared by two process ids and
 * declares a factory and two enums; its second script has only a task library id.
 */
package com.tibco.expr.script.emf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class ScriptDescriptorReaderTest {

    /**
     * The elements sit under the default namespace urn:descriptor, and the parse still finds every
     * id.
     */
    public static final String DESCRIPTOR = "<scripts xmlns='urn:descriptor'>"
            + "<script>"
            + "<process><processId>p1</processId></process><process><processId>p2</processId></process>"
            + "<factory><scriptingName>shop_Factory</scriptingName><namespace>urn:test:shop</namespace>"
            + "<canonicalClassName>test.shop.ShopFactory</canonicalClassName></factory>"
            + "<enum><canonicalClassName>java.util.concurrent.TimeUnit</canonicalClassName></enum>"
            + "<enum><scriptingName>Rounding</scriptingName><canonicalClassName>java.math.RoundingMode</canonicalClassName></enum>"
            + "</script>"
            + "<script><taskLibraryId>t1</taskLibraryId></script>"
            + "</scripts>";

    @Test
    public void parseDescriptorMapsEveryIdToItsScriptConfiguration() {
        // Each process id and task library id becomes a key, so two processes and one task library
        // give 3 entries. Both process ids lead to the same ScriptConfig instance.
        Map<String, ScriptConfig> configs = ScriptDescriptorReader.parseDescriptor(DESCRIPTOR);

        assertEquals(3, configs.size());
        ScriptConfig config = configs.get("p1");
        assertSame(config, configs.get("p2"));
        // A script with no factory elements yields an empty factory list rather than null.
        assertEquals(Collections.emptyList(), configs.get("t1").getScriptFactories());

        ScriptFactoryInfo factory = config.getScriptFactories().get(0);
        assertEquals("shop_Factory", factory.getName());
        assertEquals("urn:test:shop", factory.getNamespace());
        assertEquals("test.shop.ShopFactory", factory.getCanonicalClassName());
        // findFactoryByPackage matches the package of a factory's canonical class name, test.shop
        // here, and gives null when no factory lies in the given package.
        assertSame(factory, config.findFactoryByPackage("test.shop"));
        assertNull(config.findFactoryByPackage("java.math"));

        List<ScriptEnumInfo> enums = config.getScriptEnums();
        // An enum without a scriptingName is named after the simple name of its class.
        // getEnumClasses keeps the declaration order.
        assertEquals("TimeUnit", enums.get(0).getName());
        assertEquals("Rounding", enums.get(1).getName());
        assertEquals(Arrays.asList("java.util.concurrent.TimeUnit", "java.math.RoundingMode"), config.getEnumClasses());
    }

    @Test
    public void factoryClassIsDerivedFromEachFormOfScriptingName() {
        // In this form the name ends in _Factory. The result is the dotted package path followed
        // by the last segment, capitalised, with Factory appended. As traced here, v1_0 stays
        // whole and gives V1_0Factory, while a double underscore such as __0 becomes a dot
        // followed by _0.
        assertEquals("za.co.acmebank.pay.Common.types.v1_0.V1_0Factory",
                ScriptConfigUtil.getFactoryClass("za_co_acmebank_pay_Common_types_v1_0_Factory"));
        assertEquals("com.tibco.schemas.FinsurvService.amxbpm._0._3.datamodel.DatamodelFactory",
                ScriptConfigUtil.getFactoryClass("com_tibco_schemas_FinsurvService_amxbpm__0__3_datamodel_Factory"));
        // A name that starts with factory_ already ends in its class name, so MyFactory is used as
        // it stands.
        assertEquals("za.co.acmebank.pay.Common.types.v1_0.MyFactory",
                ScriptConfigUtil.getFactoryClass("factory_za_co_acmebank_pay_Common_types_v1_0_MyFactory"));
        // A name with neither marker is only turned into a dotted name, and __2 again becomes ._2.
        assertEquals("za.co.acmebank.pay.v1_0._2", ScriptConfigUtil.getFactoryClass("za_co_acmebank_pay_v1_0__2"));

        // convertFactories builds one ScriptFactoryInfo per map entry. It keeps the key as the
        // scripting name, takes the namespace from the value and derives the class and package as
        // above.
        ScriptFactoryInfo factory = ScriptConfigUtil.convertFactories(
                Collections.singletonMap("a_b_shop_Factory", "urn:shop")).get(0);
        assertEquals("a_b_shop_Factory", factory.getName());
        assertEquals("a.b.shop.ShopFactory", factory.getCanonicalClassName());
        assertEquals("a.b.shop", factory.getClassPackageName());
        assertEquals("urn:shop", factory.getNamespace());

        ScriptEnumInfo anEnum = ScriptConfigUtil.convertEnums(Arrays.asList("a.b.Color")).get(0);
        assertEquals("Color", anEnum.getName());
        assertEquals("a.b", anEnum.getClassPackageName());

        assertEquals("a.b", ScriptConfigUtil.getPackageName("a.b.C"));
        assertEquals("C", ScriptConfigUtil.getClassName("a.b.C"));
        // A name without a dot has the empty package and is its own class name.
        assertEquals("", ScriptConfigUtil.getPackageName("C"));
        assertEquals("C", ScriptConfigUtil.getClassName("C"));
    }
}
