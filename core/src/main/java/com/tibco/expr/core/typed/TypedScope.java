/*
 * Scope of typed values that also reports each variable's data type.
 */
package com.tibco.expr.core.typed;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;

public interface TypedScope extends Scope<TypedValue> {

    DataType getDataType(String name);
}
