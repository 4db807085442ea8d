/*
 * Enumerates built-in Java value types, each with a fixed numeric id, a package-and-simple-name
 * type name and a compound flag that only LIST sets. Every constant reports the JAVA type system;
 * fromId maps an id back to its constant, and toTypeEnum does the same for any DataType through
 * its id.
 */
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;

public enum JavaDataTypes implements DataType {
	
    /**
     * fromId rejects ids outside 1 to 100 before searching, so a constant must keep its id in that
     * range to be found.
     */
    BYTE(1, "java.lang", "Byte"),
    SHORT(2, "java.lang", "Short"),
    INTEGER(3, "java.lang", "Integer"),
    LONG(4, "java.lang", "Long"),
    FLOAT(5, "java.lang", "Float"),
    DOUBLE(6, "java.lang", "Double"),
    STRING(7, "java.lang", "String"),
    BOOLEAN(8, "java.lang", "Boolean"),
    DATE(9, "java.util", "Date"),
    BYTE_ARRAY(50, "java.lang", "ByteArray"),
    SERIALIZABLE(51, "java.io", "Serializable"),
    LIST(100, "java.lang", "List",  true);
    
    public static final String SYSTEM_NAME = "JAVA";
    
    private int m_id;
	private TypeName<String> m_typeName;
	private boolean m_isCompound;

    private JavaDataTypes(int id, String space, String localName) {
    	this(id, space, localName, false);
    }
    
	private JavaDataTypes(int id, String space, String localName, boolean isCompound) {
        m_id = id;
        m_typeName = new TypeNameImpl<String>(space, localName);
		m_isCompound = isCompound;
	}

    /**
     * Linear scan of values(); an in-range id with no constant, such as 10, also returns null.
     */
    public static JavaDataTypes fromId(int id) {
        if ((id < 1) || (id > 100)) {
            return null;
        } else {
            for (JavaDataTypes type : JavaDataTypes.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }
    
    /**
     * Matches by id only, so an XmlDataTypes value (ids from 1000) gives null; a null argument
     * throws.
     */
    public static JavaDataTypes toTypeEnum(DataType type) {
    	return fromId(type.getId());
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

    @Override
    public String toString() {
		return String.format("DataType[%s-%s:%s]", SYSTEM_NAME, m_typeName.getSpace(), m_typeName.getLocalName());
    }
}
