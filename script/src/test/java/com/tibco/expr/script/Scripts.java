/*
 * Wraps JavaScript evaluation for the tests: builds a factory from the singleton manager, compiles
 * an expression and evaluates it in a scope made from a map. failure expects evaluation to throw
 * and unwraps the exception chain.
 */
package com.tibco.expr.script;

import static org.junit.Assert.fail;

import com.tibco.expr.core.util.SimpleScopeFactory;
import com.tibco.expr.core.util.exception.ExpressionEvalException;
import com.tibco.expr.script.util.ScriptSpecs;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates JavaScript through the manager, as a caller of the library does.
 */
final class Scripts {

    private Scripts() {
    }

    static ScriptExpressionFactory<Object> factory(String utilPackage) {
        // eval passes null here, the package under which shared utilities are registered.
        return ScriptExpressionManager.getInstance().newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC, utilPackage);
    }

    static Object eval(String expression, Map<String, Object> values) {
        return factory(null).newExpression(expression).eval(SimpleScopeFactory.newScope(values));
    }

    static Object eval(String expression) {
        return eval(expression, new HashMap<String, Object>());
    }

    /**
     * Returns the innermost cause of the evaluation's failure.
     */
    static Throwable failure(String expression) {
        // Only ExpressionEvalException is caught; any other exception propagates to the test.
        try {
            eval(expression);
        } catch (ExpressionEvalException e) {
            Throwable cause = e;
            // Follows getCause to the end, so callers check the innermost exception.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return cause;
        }
        // fail throws AssertionError, so the return below is never reached.
        fail(expression + " did not fail");
        return null;
    }
}
