package com.tibco.expr.example;

import com.sun.phobos.script.javascript.RhinoScriptEngineFactory;
import com.tibco.expr.core.Expression;
import com.tibco.expr.core.util.SimpleScopeFactory;
import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.expr.script.emf.support.osgi.ScriptEmfActivator;
import com.tibco.expr.script.support.osgi.ScriptActivator;
import com.tibco.expr.script.util.ScriptSpecs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.script.ScriptEngineFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part for the library's bundles: starts Apache Felix embedded, installs and
 * starts the project's and EMF's bundles, registers the Rhino engine factory as a service, and
 * evaluates an expression through each ScriptExpressionManager service.
 */
public class Example {

    /**
     * A class of each bundle to install; the bundle is the jar the class is loaded from.
     */
    private static final Class<?>[] BUNDLE_CLASSES = {Expression.class, ScriptActivator.class,
            ScriptEmfActivator.class, EObject.class, URI.class};

    /**
     * Usage: [expression [name=value ...]], "a + b a=20 b=22" when no argument is given.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments, this default is evaluated with a=20 and b=22.
        String expression = args.length > 0 ? args[0] : "a + b";
        Map<String, Object> values = new HashMap<String, Object>();
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                // Values are parsed as doubles, and split limit 2 keeps any further "=" in the
                // value. An argument without "=" throws ArrayIndexOutOfBoundsException, and a
                // non-numeric value throws NumberFormatException.
                values.put(pair[0], Double.valueOf(pair[1]));
            }
        } else {
            // Whole numbers here, but the script still returns a double: 42.0, printed as 42.
            values.put("a", 20);
            values.put("b", 22);
        }

        Framework framework = startFramework();
        try {
            BundleContext context = framework.getBundleContext();
            for (Bundle bundle : context.getBundles()) {
                System.out.println("Bundle " + bundle.getSymbolicName() + ": "
                        + (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + bundle.getState()));
            }
            // Registered after the bundles started. Before this, the OSGi engine lookup finds no
            // engine.
            registerEngine(context);
            // The script bundle and the EMF bundle each register one manager, so two lines are
            // printed.
            for (ServiceReference<ScriptExpressionManager> ref : context.getServiceReferences(ScriptExpressionManager.class, null)) {
                System.out.println("Service " + ref.getProperty(Constants.SERVICE_PID) + " ("
                        + ref.getProperty(Constants.SERVICE_DESCRIPTION) + "): " + expression + " = "
                        + display(evaluate(context.getService(ref), expression, values)));
            }
        } finally {
            // waitForStop(0) waits with no time limit, so the framework is fully down before the
            // last message.
            framework.stop();
            framework.waitForStop(0);
        }
        System.out.println("Framework stopped");
    }

    /**
     * Starts Felix with its storage under target/, then installs and starts the bundles. The
     * project's and EMF's packages are delegated to the class loader that holds the framework, so
     * this class and the bundles share their classes.
     */
    static Framework startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        // The cache under target/ is wiped on the first init of each run, so bundles are installed
        // fresh.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        // Without this, the bundles would load their own copies of these packages, and the manager
        // services could not be cast to the types this class uses.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "com.tibco.expr.*,org.eclipse.emf.*");
        // Uses the first FrameworkFactory on the class path. If there is none, next() throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        List<Bundle> bundles = new ArrayList<Bundle>();
        // All bundles are installed before any is started, so every bundle is present when the
        // first one resolves.
        for (Class<?> bundleClass : BUNDLE_CLASSES) {
            bundles.add(framework.getBundleContext().installBundle(
                    bundleClass.getProtectionDomain().getCodeSource().getLocation().toString()));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return framework;
    }

    /**
     * Registers the engine's factory as a service, as an engine bundle would.
     */
    static ServiceRegistration<ScriptEngineFactory> registerEngine(BundleContext context) {
        // Registered with no properties.
        return context.registerService(ScriptEngineFactory.class, new RhinoScriptEngineFactory(), null);
    }

    static Object evaluate(ScriptExpressionManager manager, String expression, Map<String, Object> values) {
        return manager.newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC, (String) null).newExpression(expression)
                .eval(SimpleScopeFactory.newScope(values));
    }

    /**
     * Script numbers come back as doubles; a whole one prints without its ".0".
     */
    private static Object display(Object result) {
        // For example, 42.0 gives "42" and 0.5 stays "0.5". toPlainString avoids the "4.2E+1" form
        // that stripTrailingZeros alone would print.
        return result instanceof Number
                ? BigDecimal.valueOf(((Number) result).doubleValue()).stripTrailingZeros().toPlainString() : result;
    }
}
