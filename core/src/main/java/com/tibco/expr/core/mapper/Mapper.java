package com.tibco.expr.core.mapper;

import com.tibco.expr.core.Scope;

/**
 * <p>Models the mapping from an input to another,
 * for more complex mapping compose each mapping in a multi expression.</p>
 *
 * @param <V> the type contained in the input and output scope
 */
public interface Mapper<V> {

    /**
     * Apply the mapping from an input to an output.
     * <label>
     *     <strong>Note:</strong>
     *     the input and output scope must share the same value type.
     * </label>
     * @param source the input
     * @param target the output
     */
    void apply(Scope<V> source, Scope<V> target);
}
