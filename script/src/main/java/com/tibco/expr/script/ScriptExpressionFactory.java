package com.tibco.expr.script;

import javax.script.ScriptEngine;

/**
 * ScriptExpressionFactory is a factory for creating new
 * instances of a specific ScriptExpression sub type.
 * 
 *
 * @see com.tibco.expr.script.ScriptExpression
 */

public interface ScriptExpressionFactory<V> {

    /**
     * Creates a new instance of a specialised ScriptExpression, configured
     * with the assigned value bridge.
     *
     * @param exprRepresentation the representation of the expression in the
     *                           underlying language e.g. 
     *                           "$Factory1.ename" . 
     * @return a new instance of a script expression. 
     */
    ScriptExpression<V> newExpression(String exprRepresentation);

    /**
     * Gets the script engine for this factory
     */
    ScriptEngine getScriptEngine();
}
