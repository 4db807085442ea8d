package com.tibco.expr.core.util;

/**
 * Eval-Aware Extensions may have to do additional work after expression has finished evaluating.
 * This can be used for expensive operations that may be more efficient with final evaluation 
 * state available
 */
public interface EvalAware {
    /** method called after expression evaluation has completed */
    void evalComplete();
}
