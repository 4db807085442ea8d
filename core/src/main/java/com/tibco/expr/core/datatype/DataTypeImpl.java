/*
 * Holds a data type's id, type-system name, type name and compound flag in final fields set once
 * by the constructor. Equality and hashing rest on the numeric id alone, so an instance compares
 * equal to any DataType with the same id, whatever its type system or name.
 */
package com.tibco.expr.core.datatype;

import com.tibco.expr.core.util.type.TypeName;

public class DataTypeImpl implements DataType {

    private final boolean compound;
    private final int id;
    private final String typeSystemName;
	private final TypeName<String> typeName;
    
    public DataTypeImpl(int id, String typeSystemName, TypeName<String> typeName, boolean compound) {
        this.id = id;
        this.typeSystemName = typeSystemName;
        this.typeName = typeName;
    	this.compound = compound;
    }
        
    @Override
	public boolean isCompound() {
		return compound;
	}
    
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTypeSystemName() {
        return typeSystemName;
    }

    @Override
	public TypeName<String> getTypeName() {
        return typeName;
    }

    /**
     * Accepts any DataType, not only this class, and ignores type system and name; a null or
     * non-DataType argument yields false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DataType) {
            if (((DataType) o).getId() == getId()){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Hashes the id alone, as equals compares it alone.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Reads the type name's space and local name, so a null type name makes this throw.
        return String.format("DataType[%s-%s:%s]", typeSystemName, typeName.getSpace(), typeName.getLocalName());
    }
}
