/*
 * Tests JavaScript expressions from the EMF expression manager that are configured with a
 * ScriptConfig read from a descriptor. Before any test runs, a model package holding one class,
 * Item, is registered once under urn:test:shop, the namespace the shared descriptor gives its
 * factory, so that factory can be bound into scripts as shop_Factory. The tests evaluate scripts
 * that create and copy EObjects and read enum classes. They check the failures for an unregistered
 * namespace and for an enum class that cannot be loaded, and check that an expression read back
 * from Java serialization still has its bindings.
 */
package com.tibco.expr.script.emf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.expr.core.util.SimpleScopeFactory;
import com.tibco.expr.core.util.exception.ExpressionEvalException;
import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.emf.support.utilities.EmfScriptUtil;
import com.tibco.expr.script.emf.util.ScriptConfig;
import com.tibco.expr.script.emf.util.ScriptDescriptorReader;
import com.tibco.expr.script.emf.util.ScriptDescriptorReaderTest;
import com.tibco.expr.script.util.ScriptSpecs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class ScriptEmfExpressionManagerTest {

    /**
     * The script creates an Item through the bound factory, sets its name attribute from the scope
     * variable name, and ends with item, so the new object is the expression's value.
     */
    private static final String CREATE_ITEM = "var item = shop_Factory.create(shop_Factory.getEPackage().getEClassifier('Item'));"
            + " item.eSet(item.eClass().getEStructuralFeature('name'), name); item";

    /**
     * Registers a model of one class, Item with a name, under the namespace the descriptor names.
     */
    @BeforeClass
    public static void registerModel() {
        EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
        shop.setName("shop");
        shop.setNsURI("urn:test:shop");
        EClass item = EcoreFactory.eINSTANCE.createEClass();
        item.setName("Item");
        EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
        name.setName("name");
        name.setEType(EcorePackage.Literals.ESTRING);
        item.getEStructuralFeatures().add(name);
        shop.getEClassifiers().add(item);
        // Registering the package under its nsURI makes the descriptor's namespace known; the
        // second test shows newExpression failing for a namespace that is not registered.
        EPackage.Registry.INSTANCE.put(shop.getNsURI(), shop);
    }

    private static ScriptEmfExpressionFactory<Object> factory() {
        // The cast on null selects the overload whose second parameter is a String.
        return ScriptEmfExpressionManager.getInstance().newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC, (String) null);
    }

    private static ScriptConfig config(String script) {
        // Wraps the given XML in a script element keyed by the task library id t, so the config
        // returned is the one for t.
        return ScriptDescriptorReader.parseDescriptor("<scripts><script><taskLibraryId>t</taskLibraryId>" + script
                + "</script></scripts>").get("t");
    }

    private static ScriptConfig shopConfig() {
        // In the shared descriptor, p1 maps to the script that declares shop_Factory and two
        // enums.
        return ScriptDescriptorReader.parseDescriptor(ScriptDescriptorReaderTest.DESCRIPTOR).get("p1");
    }

    private static Object eval(ScriptExpression<Object> expression) {
        // Each evaluation gets a fresh scope in which name is pen, the value CREATE_ITEM reads.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("name", "pen");
        return expression.eval(SimpleScopeFactory.newScope(values));
    }

    @Test
    public void expressionCreatesObjectsThroughTheBoundFactoryAndCopiesThem() {
        ScriptConfig config = shopConfig();

        EObject item = (EObject) eval(factory().newExpression(CREATE_ITEM, config));
        assertEquals("pen", item.eGet(item.eClass().getEStructuralFeature("name")));

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("item", item);
        // ScriptUtil.copy gives a distinct object that EcoreUtil.equals finds structurally equal
        // to the original.
        EObject copy = (EObject) factory().newExpression("ScriptUtil.copy(item)", config).eval(SimpleScopeFactory.newScope(values));
        assertNotSame(item, copy);
        assertTrue(EcoreUtil.equals(item, copy));

        // The TimeUnit enum is declared without a scripting name and is bound under its simple
        // class name. Rounding is declared with one and is bound under it. In both cases the
        // script sees the Class, so getName gives the full class name.
        assertEquals("java.util.concurrent.TimeUnit", eval(factory().newExpression("TimeUnit.getName()", config)));
        assertEquals("java.math.RoundingMode", eval(factory().newExpression("Rounding.getName()", config)));
        // Even without a config, ScriptUtil is bound, here to an EmfScriptUtil instance.
        assertTrue(eval(factory().newExpression("ScriptUtil")) instanceof EmfScriptUtil);
    }

    @Test
    public void unregisteredNamespaceAndMissingEnumFail() {
        try {
            // A factory whose namespace has no registered package fails when the expression is
            // built, not when it is evaluated. The message starts with the factory's description.
            factory().newExpression("1", config("<factory><scriptingName>f</scriptingName><namespace>urn:none</namespace>"
                    + "<canonicalClassName>none.NoneFactory</canonicalClassName></factory>"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Factory [ScriptFactoryInfo[name: f,"));
            assertTrue(e.getMessage().endsWith("] not initialized"));
        }
        try {
            // An enum class that cannot be loaded is reported as an ExpressionEvalException caused
            // by ClassNotFoundException.
            factory().newExpression("1", config("<enum><canonicalClassName>test.Missing</canonicalClassName></enum>"));
            fail();
        } catch (ExpressionEvalException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void serializedExpressionRebuildsItsBindings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the expression is written. The copy read back evaluates CREATE_ITEM as the original
        // does, so reading it must rebuild the factory and enum bindings.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(factory().newExpression(CREATE_ITEM, shopConfig()));
        }
        @SuppressWarnings("unchecked")
        ScriptExpression<Object> read = (ScriptExpression<Object>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        EObject item = (EObject) eval(read);
        assertEquals("pen", item.eGet(item.eClass().getEStructuralFeature("name")));
    }
}
