/*
 * Turns a typed value into one of the requested data type.
 */
package com.tibco.expr.core.typed;

import com.tibco.expr.core.datatype.DataType;

public interface TypedValueConverter {

    TypedValue convert(DataType dataType, TypedValue value);
}
