/*
 * Pairs a raw value with the data type that describes it.
 */
package com.tibco.expr.core.typed;

import com.tibco.expr.core.datatype.DataType;

public interface TypedValue {

    DataType getDataType();

    Object getValue();
}
