/*
 * Runs the bundle lifecycle for the script module. On start it publishes the
 * ScriptExpressionManager singleton as an OSGi service under that class's name, then builds the
 * engine manager that tracks script engine factories. On stop it closes that tracking.
 */
package com.tibco.expr.script.support.osgi;

import com.tibco.expr.script.ScriptExpressionManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ScriptActivator implements BundleActivator
{
    private OSGiScriptEngineManager engineManager;
    
    public void start(BundleContext context) throws Exception
    {
        Dictionary<String, String> d = new Hashtable<String, String>();
        // The manager's own name serves as the service PID.
        d.put(Constants.SERVICE_PID, ScriptExpressionManager.getInstance().getName());
        d.put(Constants.SERVICE_DESCRIPTION, "TIBCO script manager");
        d.put(Constants.SERVICE_VENDOR, "TIBCO Software Inc.");
        
        context.registerService(ScriptExpressionManager.class.getName(), ScriptExpressionManager.getInstance(), d);
        
        this.engineManager = new OSGiScriptEngineManager(context);
    }

    public void stop(BundleContext context) throws Exception
    {
        // Relies on start having run; until then engineManager is null and this call throws
        // NullPointerException.
        this.engineManager.shutdown();
    }
}
