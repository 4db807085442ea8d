/*
 * Starts the embedded OSGi framework through Example and checks what its bundles do while it runs.
 * Two bundles each register a ScriptExpressionManager service under their own service.pid. The
 * engine lookup sees a JavaScript engine only while a ScriptEngineFactory service is registered.
 * An expression evaluates through the Script service.
 */
package com.tibco.expr.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.expr.script.support.osgi.OSGiScriptEngineManager;
import com.tibco.expr.script.util.ScriptSpecs;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ExampleTest {

    @Test
    public void bundlesRegisterTheManagersAndTrackTheEngineWhileTheFrameworkRuns() throws Exception {
        Framework framework = Example.startFramework();
        try {
            BundleContext context = framework.getBundleContext();
            Map<Object, String> owners = new HashMap<Object, String>();
            for (ServiceReference<ScriptExpressionManager> ref : context.getServiceReferences(ScriptExpressionManager.class, null)) {
                // Maps each manager service's pid to the symbolic name of the bundle that
                // registered it.
                owners.put(ref.getProperty(Constants.SERVICE_PID), ref.getBundle().getSymbolicName());
            }
            assertEquals("com.tibco.expr.script", owners.get("Script"));
            assertEquals("com.tibco.expr.emf", owners.get("EMF"));

            // No engine is found until Example.registerEngine adds the Rhino factory as a service,
            // and the assertion after the stop checks that it is gone again.
            assertNull(OSGiScriptEngineManager.getScriptEngineByLangSpec(ScriptSpecs.JS_LANG_SPEC));
            Example.registerEngine(context);
            assertNotNull(OSGiScriptEngineManager.getScriptEngineByLangSpec(ScriptSpecs.JS_LANG_SPEC));

            ScriptExpressionManager script = context.getService(
                    context.getServiceReferences(ScriptExpressionManager.class, "(service.pid=Script)").iterator().next());
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("a", 20);
            values.put("b", 22);
            assertEquals(42.0, ((Number) Example.evaluate(script, "a + b", values)).doubleValue(), 0);
        } finally {
            framework.stop();
            framework.waitForStop(0);
        }
        assertNull(OSGiScriptEngineManager.getScriptEngineByLangSpec(ScriptSpecs.JS_LANG_SPEC));
    }
}
