package com.tibco.expr.script.emf.util;

import java.util.List;
import java.util.Map;

/**
 * Script configuration data.
 */
@Deprecated
public interface ScriptConfig {

    /**
     * @return a map of scripting names to EPackage namespaces
     */
    @Deprecated
    Map<String, String> getFactories();

    /**
     * @return a list of the canonical names of the EEnum's
     */
    @Deprecated
    List<String> getEnums();
    
    /**
     * @return a list of {@link ScriptFactoryInfo}
     */
    List<ScriptFactoryInfo> getScriptFactories();

    /**
     * @return a list of {@link ScriptEnumInfo}
     */
    List<ScriptEnumInfo> getScriptEnums();

    /**
     * @return a list of the canonical names of the EEnum's
     */
    List<String> getEnumClasses();

    /**
     * Returns a script factory with the given class package name.
     * 
     * @return a script factory with the given class package name
     */
    ScriptFactoryInfo findFactoryByPackage(String classPackageName);
}
