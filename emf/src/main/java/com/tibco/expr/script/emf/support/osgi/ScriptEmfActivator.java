/*
 * On bundle start, registers the EMF expression manager singleton as an OSGi service under the
 * ScriptExpressionManager interface name, with the manager's name as service PID plus description
 * and vendor properties. stop does nothing; the framework unregisters a bundle's services when it
 * stops.
 */
package com.tibco.expr.script.emf.support.osgi;

import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.expr.script.emf.ScriptEmfExpressionManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

@Deprecated
public class ScriptEmfActivator implements BundleActivator {

	/**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
        final Dictionary<String, String> props = new Hashtable<String, String>();
        props.put(Constants.SERVICE_PID, ScriptEmfExpressionManager.getInstance().getName());
        props.put(Constants.SERVICE_DESCRIPTION, "Acme EMF script manager");
        props.put(Constants.SERVICE_VENDOR, "Acme Corporation");
        context.registerService(ScriptExpressionManager.class.getName(), ScriptEmfExpressionManager.getInstance(), props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }

}
