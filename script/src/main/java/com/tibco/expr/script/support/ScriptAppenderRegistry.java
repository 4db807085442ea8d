package com.tibco.expr.script.support;

import com.tibco.expr.script.support.lang.EmptyAppender;
import com.tibco.expr.script.support.lang.JscriptAppender;
import com.tibco.expr.script.support.lang.JythonAppender;
import com.tibco.expr.script.util.ScriptLangSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for {@link ScriptAppender} instances.<br/>
 * Support for custom Script Language.
 *
 */
public class ScriptAppenderRegistry {

    private static final Map<String, ScriptAppender> appenders = new HashMap<>();
    
    private ScriptAppenderRegistry() {
        // private constructor for utility class
    }

    static {
        // Keys are upper-cased on registration and lookup, so "ECMAScript" matches "ecmascript" as
        // well.
        registerAppender("ECMAScript", new JscriptAppender());
        registerAppender("Jython", new JythonAppender());
    }

    /**
     * Retrieve a script language appender for use with a script engine to store/retrieve Script
     * @param spec  the {@link ScriptLangSpec} representing the Script Language of the engine
     * @return the {@link ScriptAppender } 
     */
    public static ScriptAppender getAppender(ScriptLangSpec spec) {
        // Unknown languages get an EmptyAppender instead of null, so callers never need a null
        // check.
        ScriptAppender appender = appenders.get(spec.getName().toUpperCase());
        if (appender == null) {
            appender = new EmptyAppender();
        }
        return appender;
    }

     /**
     * Static method to add a script appender for a given language to manage external java references
     * @param langName  name of the script language to associate with 
     * @param appender  {@link ScriptAppender } that will manage the setup of java references 
     */
    public static void registerAppender(String langName, ScriptAppender appender) {
        // Registering the same name again replaces the earlier appender; the map is not
        // synchronised.
        appenders.put(langName.toUpperCase(),  appender);
    }
}
