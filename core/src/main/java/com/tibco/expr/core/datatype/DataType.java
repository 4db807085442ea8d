/*
 * Adds a compound flag to the string-keyed type contract it extends.
 */
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.Type;

public interface DataType extends Type<String> {

	boolean isCompound();
}
