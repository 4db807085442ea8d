/*
 * Extends DataType with an element flag and a qualified XML name.
 */
package com.tibco.expr.core.datatype;

import javax.xml.namespace.QName;

public interface XmlDataType extends DataType {

	boolean isElement();
	
	QName getName();
}
