package com.tibco.expr.core.util;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.typed.TypedScope;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueConverter;
import com.tibco.expr.core.util.exception.VariableNotFoundException;

import java.util.Map;

/**
 * Creates Simple Untyped and Typed Scopes
 */
public class SimpleScopeFactory {
    
    private SimpleScopeFactory() {
        super();
    }
    
    /**
     * Create a new untyped scope
     */
    public static Scope<Object> newScope(Map<String,Object> values) {
        return new MapScope<>(values, null);
    }
    
    /**
     * Create a new typed scope
     */
    public static TypedScope newTypedScope(Map<String,TypedValue> values) {
        return new TypedMapScope(values, null);
    }
    
    /**
     * Create a new typed-scope using the provided converter to convert the value with
     * appropriate datatype as needed. If converter is null, the behaviour will be same as
     * {@link #newTypedScope(Map)}
     * 
     * @param values collection of variables
     * @param converter converts the set objects to typed value
     * @return the new TypedScope
     */
    public static TypedScope newTypedScope(Map<String,TypedValue> values,
            TypedValueConverter converter) {
        return new TypedMapScope(values, converter);
    }

    
    /**
     * Create a new Simple MapScope based on the map passed in to it.
     */
    @Deprecated
    public static <V> Scope<V> newSimpleScope(Map<String,V> values) {
        return new MapScope<>(values, null);
    }
    
    /**
     * Create a new Simple MapScope with a fallback map
     */
    @Deprecated
    public static <V> Scope<V> newSimpleScope(Map<String,V> primary,
            Map<String,V> fallback) {
        return new MapScope<>(primary, fallback);
    }
    
    /**
     * Basic Scope
     */
    private static class MapScope<V> implements Scope<V> {
        private final Map<String, V> primary;
        private final Map<String, V> fallback;

        /**
         * The primary map is held, not copied, so setValue changes the caller's map and outside
         * changes to it are visible here. The fallback may be null.
         */
        MapScope(Map<String,V> primary, Map<String,V> fallback) {
            this.primary = primary;
            this.fallback = fallback;
        }
        
        @Override
        public V getValue(String variable) {
            // Lookup uses containsKey rather than a null check, so a variable present with a null
            // value resolves to null and does not fall through to the fallback map.
            if (primary.containsKey(variable)) {
                return primary.get(variable);
            }
            else if (fallback != null && fallback.containsKey(variable)) {
                return fallback.get(variable);
            }
            // A name absent from both maps is an error here, never a null result; callers that
            // need a soft check should use hasVariable first.
            throw new VariableNotFoundException(variable);
        }

        @Override
        public void setValue(String variable, V value) {
            // Writes only ever go to the primary map, so setting a name that exists only in the
            // fallback shadows it rather than changing the fallback.
            primary.put(variable, value);
        }
        
        @Override
        public boolean hasVariable(String variable) {
            return primary.containsKey(variable) 
                    || (fallback != null && fallback.containsKey(variable));
        }
    }
    
    /**
     * TypedScope
     */
    private static class TypedMapScope extends MapScope<TypedValue> implements TypedScope {
        
        private final TypedValueConverter converter;

        TypedMapScope(Map<String, TypedValue> values, TypedValueConverter converter) {
            // A typed scope never has a fallback map, so lookups and writes both use only the
            // given values map.
            super(values, null);
            this.converter= converter;
        }

        /**
         * Util method to get the DataType for variable in this scope.
         * 
         * @param variable name
         * @return the DataType for variable or null if the value is null
         * @throws VariableNotFoundException if the variable is not in this scope
         */
        @Override
        public DataType getDataType(String variable) {
            TypedValue value = getValue(variable);
            return value == null ? null : value.getDataType();
        }

        public void setTypedValue(String variable, TypedValue value) {
            // The current value's data type is read before writing, so setting a variable not
            // already in the map throws VariableNotFoundException; a typed scope can only update
            // existing names.
            DataType dataType = getDataType(variable);
            
            if (converter != null && dataType != null
                    && (value == null || !dataType.equals(value.getDataType()))) {
                // The converter runs only when the existing data type is known and differs from
                // the new value's; otherwise the value is stored as given.
                TypedValue convertedValue = converter.convert(dataType, value);
                super.setValue(variable, convertedValue);
            }
            else {
                super.setValue(variable, value);
            }
        }

        @Override
        public void setValue(String variable, TypedValue value) {
            // Every write is routed through setTypedValue, and so through the converter when the
            // data types differ.
            setTypedValue(variable, value);
        }
    }
}
