/*
 * Enumerates XML Schema simple types plus a compound list type, each with a fixed id in the 1000
 * to 1100 range and a type name in the XML Schema namespace. Every constant reports the XML type
 * system, is never an element, and turns its type name into a QName; fromId maps an id back to its
 * constant.
 */
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;

import javax.xml.namespace.QName;

public enum XmlDataTypes implements XmlDataType {

	/**
	 * Ids run consecutively from 1000 to 1043 and LIST takes 1100, the top of the range fromId
	 * accepts; they never overlap the Java enum's ids of 1 to 100.
	 */
	STRING(1000, "string"), 
	BOOLEAN(1001, "boolean"), 
	FLOAT(1002, "float"), 
	DOUBLE(1003, "double"), 
	DECIMAL(1004, "decimal"), 
	DURATION(1005, "duration"), 
	DATE_TIME(1006, "dateTime"), 
	TIME(1007, "time"), 
	DATE(1008, "date"), 
	G_YEAR_MONTH(1009, "gYearMonth"), 
	G_YEAR(1010, "gYear"), 
	G_MONTH_DAY(1011, "gMonthDay"), 
	G_DAY(1012, "gDay"), 
	G_MONTH(1013, "gMonth"), 
	HEX_BINARY(1014, "hexBinary"), 
	BASE64_BINARY(1015, "base64Binary"), 
	ANY_URI(1016, "anyURI"), 
	QNAME(1017, "QName"), 
	NOTATION(1018, "NOTATION"),
	NORMALIZED_STRING(1019, "normalizedString"),
	TOKEN(1020, "token"), 
	LANGUAGE(1021, "language"), 
	IDREFS(1022, "IDREFS"), 
	ENTITIES(1023, "ENTITIES"), 
	NMTOKEN(1024, "NMTOKEN"), 
	NMTOKENS(1025, "NMTOKENS"), 
	NAME(1026, "Name"),
	NCNAME(1027, "NCName"), 
	ID(1028, "ID"), 
	IDREF(1029, "IDREF"), 
	ENTITY(1030, "ENTITY"), 
	INTEGER(1031, "integer"), 
	NON_POSITIVE_INTEGER(1032, "nonPositiveInteger"), 
	NEGATIVE_INTEGER(1033, "negativeInteger"), 
	LONG(1034, "long"), 
	INT(1035, "int"), 
	SHORT(1036, "short"), 
	BYTE(1037, "byte"),
	NON_NEGATIVE_INTEGER(1038, "nonNegativeInteger"), 
	UNSIGNED_LONG(1039, "unsignedLong"), 
	UNSIGNED_INT(1040, "unsignedInt"), 
	UNSIGNED_SHORT(1041, "unsignedShort"), 
	UNSIGNED_BYTE(1042, "unsignedByte"), 
	POSITIVE_INTEGER(1043, "positiveInteger"), 
	LIST(1100, "list", true);
	
	public static final String SYSTEM_NAME = "XML";
	/**
	 * Namespace of every constant's type name, and so of each QName that getName builds.
	 */
	private static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	
	private int m_id;
	private TypeName<String> m_typeName;
	private boolean m_isCompound;
	
	private XmlDataTypes(int id, String localName) {
		this(id, localName, false);
	}
	
	private XmlDataTypes(int id, String localName, boolean isCompound) {
		this.m_id = id;
		this.m_typeName = new TypeNameImpl<String>(NAMESPACE, localName);
		this.m_isCompound = isCompound;
	}
	
	@Override
	public int getId() {
		return m_id;
	}

	@Override
	public String getTypeSystemName() {
		return SYSTEM_NAME;
	}

	@Override
	public TypeName<String> getTypeName() {
		return m_typeName;
	}

	@Override
	public boolean isCompound() {
		return m_isCompound;
	}

	/**
	 * Rejects ids outside 1000 to 1100 at once, then scans values(); an in-range gap such as 1050
	 * returns null.
	 */
	public static XmlDataTypes fromId(int id) {
		if ((id < 1000) || (id > 1100)) {
			return null;
		} else {			
			for (XmlDataTypes type : XmlDataTypes.values()) {
				if (type.getId() == id) {
					return type;
				}
			}			
			return null;
		}
	}
	
	@Override
	public String toString() {
		return String.format("XmlDataType[%s:%s]", m_typeName.getSpace(), m_typeName.getLocalName());
	}

	@Override
	public boolean isElement() {
		return false;
	}

	/**
	 * Uses the space unchanged, unlike XmlDataTypeImpl, since here it is always the fixed
	 * namespace.
	 */
	@Override
	public QName getName() {
		return new QName(getTypeName().getSpace(), getTypeName().getLocalName());
	}
}
