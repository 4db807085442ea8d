/*
 * Static factories hand out two serializable ValueBridge implementations. One returns objects
 * unchanged in both directions. The other unwraps a TypedValue to its raw value on toValue and
 * wraps raw objects in a new TypedValue on fromValue, which is the pair a scope needs to move
 * between typed and plain values.
 */
package com.tibco.expr.core.util;

import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;

import java.io.Serializable;

/**
 * Utility methods for ValueBridges
 */
public class ValueBridges {
    
    private ValueBridges() {
        super();
    }
    
    /**
     * Returns a ValueBridge that does no conversion on values
     */
    public static ValueBridge<Object> newObjectBridge() {
        return new ObjectBridge();
    }
    
    /**
     * Returns a ValueBridge that extracts the value from a TypedValue
     */
    public static ValueBridge<TypedValue> newTypeAgnosticBridge() {
        return new TypeAgnosticBridge();
    }
    
    private static class ObjectBridge implements ValueBridge<Object>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public Object toValue(Object value) {
            return value;
        }
        
        @Override
        public Object fromValue(String name, Object value) {
            return value;
        }
    }
    
    /**
     * Declared against the raw ValueBridge, so toValue accepts any Object, but it casts to
     * TypedValue and throws ClassCastException for anything else.
     */
    private static class TypeAgnosticBridge implements ValueBridge, Serializable {
        private static final long serialVersionUID = 1L;

        public Object extractValue(TypedValue value) {
            // A null TypedValue maps to null rather than failing.
            if (value != null) {
                return value.getValue();
            }
            return null;
        }
        
        public TypedValue createTypedValue(String name, Object value) {
            // The data type is left null, so the wrapped value carries no type information.
            return new TypedValueImpl(null, value);
        }

        @Override
        public Object toValue(Object value) {
            return extractValue((TypedValue)value);
        }
        
        @Override
        public Object fromValue(String name, Object value) {
            return createTypedValue(name, value);
        }
    }
}
