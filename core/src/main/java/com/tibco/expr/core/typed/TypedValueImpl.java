/*
 * Immutable pairing of a data type and a value, both set once by the constructor; the value object
 * is stored by reference, so changes to it show through getValue.
 */
package com.tibco.expr.core.typed;

import com.tibco.expr.core.datatype.DataType;

public class TypedValueImpl implements TypedValue {

    private final DataType dataType;
    private final Object value;

    public TypedValueImpl(DataType dataType, Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
