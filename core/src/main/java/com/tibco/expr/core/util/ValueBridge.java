package com.tibco.expr.core.util;

/**
 * An abstraction for converting values in expression extensions to other values e.g.
 * within a scope.
 * <p>
 * For example a TypedVariable may need to be converted to a Object for use within a Scope
 * along with the reverse conversion.
 */
public interface ValueBridge<V> {
    /**
     * converts a value to an Object
     * @param value the value V
     * @return a plain Object
     */
    Object toValue(V value);
    
    /**
     * converts a value from Object to another type
     * 
     * @param name name of the variable
     * @param value value as Object
     * @return value converted to type V
     */
    V fromValue(String name, Object value);
}
