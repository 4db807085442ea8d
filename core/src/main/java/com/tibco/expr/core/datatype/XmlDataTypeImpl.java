/*
 * Builds an XML-system data type from an id and type name, adding whether it names an element;
 * equality and hashing come from DataTypeImpl, by id.
 */
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;

import javax.xml.namespace.QName;

public class XmlDataTypeImpl extends DataTypeImpl implements XmlDataType {
	
	private boolean element;
	
    public XmlDataTypeImpl(int id, TypeName<String> name, boolean compound, boolean element) {
        super(id, XmlDataTypes.SYSTEM_NAME, name, compound);
        this.element = element;
    }

    @Override
    public boolean isElement() {
        return element;
    }

    @Override
    public QName getName() {
        // A space equal to the literal NOT_SPECIFIED becomes the empty namespace in the returned
        // QName; any other space is used as given.
        if("NOT_SPECIFIED".equals(getTypeName().getSpace()))
            return new QName("", getTypeName().getLocalName());
        else
            return new QName(getTypeName().getSpace(), getTypeName().getLocalName());
    }

    @Override
    public String toString() {
        // Elements and types print under different prefixes.
        if(element) {
            return String.format("XmlElement[%s:%s]", getTypeName().getSpace(), getTypeName().getLocalName());
        } else {
            return String.format("XmlDataType[%s:%s]", getTypeName().getSpace(), getTypeName().getLocalName());
        }
    }
}
