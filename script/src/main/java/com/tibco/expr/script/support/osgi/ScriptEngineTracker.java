/*
 * Wraps an OSGi ServiceTracker over registered ScriptEngineFactory services and, on request,
 * obtains an engine from the first factory whose metadata matches a language spec. The tracker is
 * opened in the constructor and stays open until close is called.
 */
package com.tibco.expr.script.support.osgi;

import com.tibco.expr.script.util.ScriptLangSpec;
import com.tibco.expr.script.util.ScriptSpecs;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class ScriptEngineTracker
{
    private final ServiceTracker serviceTracker;

    ScriptEngineTracker(Object context)
    {
        // Any other context type is rejected with IllegalArgumentException; a null context fails
        // on getClass with NullPointerException.
        if (context instanceof BundleContext)
        {
            this.serviceTracker = new ServiceTracker((BundleContext) context, ScriptEngineFactory.class.getName(),
                    null);
            this.serviceTracker.open();
        }
        else throw new IllegalArgumentException("Unexpected constructor type: " + context.getClass().getName());
    }

    ScriptEngine findEngine(ScriptLangSpec spec)
    {
        ScriptEngineFactory sef = null;
        // This is null when no factory services are tracked, which falls through to the null
        // result.
        ServiceReference[] sefs = this.serviceTracker.getServiceReferences();
        
        if (sefs != null)
        {
            for (ServiceReference ref : sefs)
            {
                sef = (ScriptEngineFactory) this.serviceTracker.getService(ref);
                
                // The order of the returned references decides which factory is used when several
                // match.
                if (sef != null && ScriptSpecs.matchesSpec(sef, spec))
                {
                    return sef.getScriptEngine();
                }
            }
        }
        return null;
    }

    void close()
    {
        this.serviceTracker.close();
    }
}
