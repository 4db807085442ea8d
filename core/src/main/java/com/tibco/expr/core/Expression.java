package com.tibco.expr.core;

/**
 * <b>Model the transformation of an input into an output.</b>
 * <p>Implementation is intended to be a thread safe tree-like representation of an invocation.</p>
 *
 * @param <V> the type of the value in the scope
 * @param <R> the type of the returned value
 */
public interface Expression<V, O, R> {

    /**
     * @param scope the input to modify
     * @return the modified value
     */
    O eval(Scope<V> scope);

    /**
     * @return the string, java object (whatever) representation of this expression
     */
    R getExprRepresentation();
}
