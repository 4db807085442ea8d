package com.tibco.expr.script.support;

import javax.script.ScriptContext;

/**
 * Extension of {@link ScriptContext} for {@link javax.script.ScriptEngine} used by scripts within expressions.
 * Implementations must contain 3 bindings.
 * <ol>
 *     <li>Engine specific, for holding any dereferenced, temporary variables</li>
 *     <li>Expression, for holding references to expression variable bindings</li>
 *     <li>Global, for holding references any process variables (might not be initialised)</li>
 * </ol>
 * When retrieving the value of a variable, implementations must behave as follows:
 * <ol>
 *     <li>If a dereferencer is defined then, if the name begins with that dereferencer, the value is retrieved from the expression bindings</li>
 *     <li>The Engine bindings are queried first (an exception to this is made for reserved keywords)</li>
 *     <li>The expression bindings are queried second</li>
 *     <li>The global bindings are queried last</li>
 * </ol>
 * The global bindings may not be initialised if no process is required; calls for that
 * scope are ignored or return null if the bindings are null.
 */
public interface ScriptExprContext extends ScriptContext {
    /**
     * Scope id for expression bindings, placed between ENGINE_SCOPE (100) and GLOBAL_SCOPE (200)
     * so the numeric order matches lookup order.
     */
    public final static int EXPR_SCOPE = 150;

    /**
     * Returns null when no dereferencer prefix is configured.
     */
    public Character getDereferencer();
}
