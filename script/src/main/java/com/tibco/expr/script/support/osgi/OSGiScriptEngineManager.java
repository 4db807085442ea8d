/*
 * Keeps the most recently constructed manager in a static field so that a static lookup can reach
 * its engine tracker. Before any manager is constructed, the lookup returns null.
 */
package com.tibco.expr.script.support.osgi;

import com.tibco.expr.script.util.ScriptLangSpec;

import javax.script.ScriptEngine;

public class OSGiScriptEngineManager
{
    private static OSGiScriptEngineManager instance = null;
    private final ScriptEngineTracker tracker;
    
    OSGiScriptEngineManager(Object context)
    {
        instance = this;
        tracker = new ScriptEngineTracker(context);
    }

    public static ScriptEngine getScriptEngineByLangSpec(ScriptLangSpec spec)
    {
        return instance == null ? null : instance.tracker.findEngine(spec);
    }

    /**
     * Closes the tracker of the manager held in the static field.
     */
    void shutdown()
    {
        instance.tracker.close();
    }
}
