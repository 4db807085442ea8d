package com.tibco.expr.core.util.type;

/**
 * A type with a numeric id, a type-system name and a TypeName.
 */
public interface Type<S> {
    int getId();
    
    String getTypeSystemName();
    
    TypeName<S> getTypeName();
}
