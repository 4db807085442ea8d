/*
 * Checks the script support under the expression manager: matching a ScriptEngineFactory against a
 * language spec made of a name, a version range and an extension; looking up engines; the layered
 * attribute lookup of ScriptExprContext; and bindings that can be locked against writes. The
 * engine found for the JavaScript spec reports version 1.7, and the range cases are built around
 * that value.
 */
package com.tibco.expr.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.expr.script.support.BindingsFactory;
import com.tibco.expr.script.support.ScriptExprContext;
import com.tibco.expr.script.support.ScriptExprContextFactory;
import com.tibco.expr.script.util.ScriptSpecs;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.script.Bindings;
import javax.script.ScriptEngineFactory;
import javax.script.SimpleBindings;

import org.junit.Test;

public class ScriptSupportTest {

    @Test
    public void specsMatchByNameOrExtensionWithinTheVersionRange() {
        ScriptEngineFactory factory = ScriptExpressionManager.getInstance().getScriptEngine(ScriptSpecs.JS_LANG_SPEC).getFactory();
        assertEquals("1.7", factory.getLanguageVersion());

        // A spec matches by name or by extension, and then by version. [1.7,2.0) includes 1.7
        // while (1.7,2.0) excludes it. Under the name Other, the extension js matches only when
        // 1.7 lies in the range, as it does in [1.0,1.7] but not in [1.0,1.7).
        assertTrue(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("ECMAScript", "[1.7,2.0)", "none")));
        assertFalse(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("ECMAScript", "(1.7,2.0)", "none")));
        assertTrue(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("Other", "[1.0,1.7]", "js")));
        assertFalse(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("Other", "[1.0,1.7)", "js")));
        // A null range places no limit on the version. An unknown name together with the extension
        // none matches nothing.
        assertTrue(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("ECMAScript", null, null)));
        assertFalse(ScriptSpecs.matchesSpec(factory, ScriptSpecs.newLangSpec("Other", null, "none")));
    }

    @Test
    public void managerFindsAnEngineByExtensionAndFailsForAnUnknownLanguage() {
        // Even with a null name, an engine is found through the extension js.
        assertNotNull(ScriptExpressionManager.getInstance().getScriptEngine(ScriptSpecs.newLangSpec(null, "[1.0,2.0)", "js")));
        try {
            ScriptExpressionManager.getInstance().getScriptEngine(ScriptSpecs.newLangSpec("Unknown", null, "unknown"));
            fail();
        } catch (RuntimeException e) {
            // The message shows the name and the version range, null here, but not the extension.
            assertEquals("Engine not found for Language: Unknown, Version:null", e.getMessage());
        }
    }

    @Test
    public void contextLooksUpEngineThenExpressionUnlessHiddenThenGlobal() {
        // The character given to the factory is a prefix that skips the engine scope: x reads
        // engine, while $x reads expression.
        ScriptExprContext context = ScriptExprContextFactory.newScriptContext('$');
        context.setBindings(bindings("x", "engine"), ScriptExprContext.ENGINE_SCOPE);
        Bindings expression = bindings("x", "expression");
        expression.put("y", "expression");
        // Packages placed in the expression scope is hidden. It is not read from there, and
        // getAttributesScope reports -1 for it until a global binding supplies it.
        expression.put("Packages", "expression");
        context.setBindings(expression, ScriptExprContext.EXPR_SCOPE);

        assertEquals("engine", context.getAttribute("x"));
        assertEquals("expression", context.getAttribute("$x"));
        assertEquals("expression", context.getAttribute("y"));
        assertNull(context.getAttribute("Packages"));
        assertEquals(-1, context.getAttributesScope("Packages"));

        context.setBindings(bindings("Packages", "global"), ScriptExprContext.GLOBAL_SCOPE);
        assertEquals("global", context.getAttribute("Packages"));
        assertEquals(ScriptExprContext.GLOBAL_SCOPE, context.getAttributesScope("Packages"));
        assertEquals(ScriptExprContext.EXPR_SCOPE, context.getAttributesScope("y"));

        // Output from Scripts.eval does not reach this context's writer, so the captured text
        // stays empty.
        StringWriter captured = new StringWriter();
        context.setWriter(new PrintWriter(captured, true));
        Scripts.eval("print('elsewhere')");
        assertEquals("", captured.toString());
    }

    @Test
    public void lockedBindingsRefuseWrites() {
        // Bindings stay writable until lockBindings is called; after that, reads still work.
        Bindings bindings = BindingsFactory.newLockableBindings();
        bindings.put("a", 1);
        BindingsFactory.lockBindings(bindings);

        assertEquals(1, bindings.get("a"));
        // Each write path, including clear on the key set view, must throw and leave the single
        // entry in place.
        for (Runnable write : new Runnable[] {() -> bindings.put("b", 2), () -> bindings.remove("a"), bindings::clear,
                () -> bindings.keySet().clear()}) {
            try {
                write.run();
                fail();
            } catch (RuntimeException e) {
                assertEquals(1, bindings.size());
            }
        }
    }

    private static Bindings bindings(String name, Object value) {
        Bindings bindings = new SimpleBindings();
        bindings.put(name, value);
        return bindings;
    }
}
