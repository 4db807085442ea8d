/*
 * Factory contract that also creates script expressions bound to a ScriptConfig of EMF factories
 * and enums.
 */
package com.tibco.expr.script.emf;

import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;

@Deprecated
public interface ScriptEmfExpressionFactory<V> extends ScriptExpressionFactory<V> {

    ScriptExpression<V> newExpression(String expr, ScriptConfig config);
}
