/*
 * Static helpers that turn the older script configuration form, a map of scripting names to
 * namespaces and a list of enum class names, into ScriptFactoryInfo and ScriptEnumInfo lists. Each
 * factory's class name is derived from its scripting name by getFactoryClass. getPackageName and
 * getClassName split a canonical class name at its last dot, and main prints derived factory names
 * next to expected ones for a manual check.
 */
package com.tibco.expr.script.emf.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Deprecated
public class ScriptConfigUtil {

    /**
     * Matches an underscore between two digits, as in "v1_0", so it can be kept while the other
     * underscores become dots.
     */
    private static final Pattern DIGIT_UNDERSCORE_DIGIT = Pattern.compile("(?<=[0-9])_(?=[0-9])");

    private static final Pattern UNDERSCORE = Pattern.compile("_");

    /**
     * Two adjacent dots come from a double underscore and are rewritten as "._", giving a segment
     * that starts with an underscore, such as "_0".
     */
    private static final Pattern DOUBLE_DOT = Pattern.compile("\\.\\.");

    /**
     * Temporary marker for protected underscores, turned back into "_" after the dot conversion.
     */
    private static final Pattern HASH = Pattern.compile("#");

    private ScriptConfigUtil() {
    }

    /**
     * Derives the EFactory class name from the scripting name.
     *
     * Examples: <pre>
     * "za_co_acmebank_pay_Common_types_v1_0_Factory" => "za.co.acmebank.pay.Common.types.v1_0.V1_0Factory"
     * "com_tibco_schemas_FinsurvService_amxbpm__0__3_datamodel_Factory" => "com.tibco.schemas.FinsurvService.amxbpm._0._3.datamodel.DatamodelFactory"
     * "za_co_acmebank_pay_EnterpriseMessage__1_Factory" => "za.co.acmebank.pay.EnterpriseMessage._1._1Factory"
     * "za_co_globex_grp_finsurv_enrichment_Factory" => "za.co.globex.grp.finsurv.enrichment.EnrichmentFactory"
     * "factory_za_co_acmebank_pay_Common_types_v1_0_MyFactory" => "za.co.acmebank.pay.Common.types.v1_0.MyFactory"
     * </pre>
     *
     * @param factoryName
     *            EFactory scripting name
     * @return EFactory class name
     */
    public static String getFactoryClass(final String factoryName) {
        // Names ending in "_Factory" get a class name built from their last package segment.
        // Example: "a_b_v1_0_Factory" gives prefix "a_b_v1_0", then "a_b_v1#0", then "a.b.v1#0",
        // then "a.b.v1_0"; the last segment "v1_0" becomes "V1_0Factory", so the result is
        // "a.b.v1_0.V1_0Factory". This branch is tested before the "factory_" one.
        if (factoryName.endsWith("_Factory")) {
            int factoryPostfixIndex = factoryName.lastIndexOf("_Factory");
            String factoryPrefix = factoryName.substring(0, factoryPostfixIndex);
            factoryPrefix = DIGIT_UNDERSCORE_DIGIT.matcher(factoryPrefix).replaceAll("#");
            factoryPrefix = UNDERSCORE.matcher(factoryPrefix).replaceAll(".");
            factoryPrefix = DOUBLE_DOT.matcher(factoryPrefix).replaceAll("._");
            factoryPrefix = HASH.matcher(factoryPrefix).replaceAll("_");
            // With no dot in the prefix, versionIndex is -1 and the whole prefix is capitalised,
            // so "pkg_Factory" gives "pkg.PkgFactory"; an empty prefix makes charAt throw
            // StringIndexOutOfBoundsException. A last segment such as "_1" keeps its underscore,
            // since toUpperCase leaves it unchanged, giving "_1Factory".
            int versionIndex = factoryPrefix.lastIndexOf('.');
            StringBuilder buff = new StringBuilder();
            buff.append(".");
            buff.append(Character.toUpperCase(factoryPrefix.charAt(versionIndex + 1)));
            buff.append(factoryPrefix.substring(versionIndex + 2));
            buff.append("Factory");
            return factoryPrefix + buff.toString();
        } else if (factoryName.startsWith("factory_")) {
            // Strips the eight-character "factory_" prefix and converts the rest the same way,
            // keeping the last segment as the class name: "factory_a_b_MyFactory" gives
            // "a.b.MyFactory".
            final String factoryPrefix = DIGIT_UNDERSCORE_DIGIT.matcher(factoryName.substring(8)).replaceAll("#");
            final String factoryFqn = DOUBLE_DOT.matcher(UNDERSCORE.matcher(factoryPrefix).replaceAll(".")).replaceAll("._");
            return HASH.matcher(factoryFqn).replaceAll("_");
        } else {
            // Any other name is converted whole with no class name appended, so "a_b_C" gives
            // "a.b.C".
            String s = DIGIT_UNDERSCORE_DIGIT.matcher(factoryName).replaceAll("#");
            s = DOUBLE_DOT.matcher(UNDERSCORE.matcher(s).replaceAll(".")).replaceAll("._");
            return HASH.matcher(s).replaceAll("_");
        }
    }


    /**
     * Converts a factory mapping of scripting names to EPackage namespaces
     * to a list of ScriptFactoryInfo.
     *
     * @param factories scripting name to EPackage namespace
     * @return a list of ScriptFactoryInfo
     */
    public static List<ScriptFactoryInfo> convertFactories(final Map<String, String> factories) {
        // Entries follow the map's iteration order; an empty map gives an empty list, and the
        // returned list cannot be modified.
        List<ScriptFactoryInfo> info = new ArrayList<ScriptFactoryInfo>(factories.size());
        for (Map.Entry<String, String> factName : factories.entrySet()) {
            String scriptingName = factName.getKey();
            String namespace = factName.getValue();
            String factoryClass = getFactoryClass(scriptingName);
            info.add(new ScriptFactoryInfo(scriptingName, factoryClass, namespace));
        }
        return Collections.unmodifiableList(info);
    }

    /**
     * Converts a list of EEnum canonical names to a list of ScriptEnumInfo.
     *
     * @param enums a list of EEnum canonical names
     * @return      a list of ScriptEnumInfo
     */
    public static List<ScriptEnumInfo> convertEnums(final List<String> enums) {
        List<ScriptEnumInfo> info = new ArrayList<ScriptEnumInfo>(enums.size());
        for (String enumName : enums) {
            // The old form has no scripting names, so each info gets null for one.
            info.add(new ScriptEnumInfo(null, enumName));
        }
        return Collections.unmodifiableList(info);
    }

    /**
     * Returns the package name of a canonical class name.
     *
     * @return the package name of a canonical class name
     */
    public static String getPackageName(final String canonicalClassName) {
        String packageName = "";
        if (canonicalClassName != null) {
            int index = canonicalClassName.lastIndexOf('.');
            // index > 0 yields "" both for a name with no dot and for one whose only dot comes
            // first; "a.b.C" gives "a.b", and null also gives "".
            if (index > 0) {
                packageName = canonicalClassName.substring(0, index);
            }
        }
        return packageName;
    }

    /**
     * Returns the name part of a canonical class name.
     *
     * @return the name part of a canonical class name
     */
    public static String getClassName(final String canonicalClassName) {
        String className = canonicalClassName;
        if (canonicalClassName != null) {
            int index = canonicalClassName.lastIndexOf('.');
            // Same rule as getPackageName: "a.b.C" gives "C", while null or a name without a
            // usable dot is returned unchanged.
            if (index > 0) {
                className = canonicalClassName.substring(index+1, canonicalClassName.length());
            }

        }
        return className;
    }

    /**
     * Prints each derived name beside its expected value; nothing is asserted.
     */
    public static void main(String[] args) {
        System.out.println("Actual:   " + getFactoryClass("za_co_acmebank_pay_Common_types_v1_0_Factory"));
        System.out.println("Expected: za.co.acmebank.pay.Common.types.v1_0.V1_0Factory");
        System.out.println("");

        System.out.println("Actual:   " + getFactoryClass("com_tibco_schemas_FinsurvService_amxbpm__0__3_datamodel_Factory"));
        System.out.println("Expected: com.tibco.schemas.FinsurvService.amxbpm._0._3.datamodel.DatamodelFactory");
        System.out.println("");

        System.out.println("Actual:   " + getFactoryClass("za_co_acmebank_pay_EnterpriseMessage__1_Factory"));
        System.out.println("Expected: za.co.acmebank.pay.EnterpriseMessage._1._1Factory");
        System.out.println("");

        System.out.println("Actual:   " + getFactoryClass("za_co_globex_grp_finsurv_enrichment_Factory"));
        System.out.println("Expected: za.co.globex.grp.finsurv.enrichment.EnrichmentFactory");
        System.out.println("");

        System.out.println("Actual:   " + getFactoryClass("factory_za_co_acmebank_pay_Common_types_v1_0_MyFactory"));
        System.out.println("Expected: za.co.acmebank.pay.Common.types.v1_0.MyFactory");
    }

}
