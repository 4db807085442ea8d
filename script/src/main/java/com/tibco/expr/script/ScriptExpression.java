package com.tibco.expr.script;

import com.tibco.expr.core.Expression;

import javax.script.ScriptContext;

/**
 * <p> 
 * ScriptExpression declares the behavior which all script expressions must
 * implement.  
 * </p>
 * 
 *
 * @see com.tibco.expr.script.ScriptExpressionFactory
 */

public interface ScriptExpression<V> extends Expression<V, Object, String> {
	
	/**
	 * Gets the <code> ScriptContext </code> of the
	 * <em> underlying ScriptEngine </em> of the expression.
	 *
	 */
	ScriptContext getScriptContext();

}
