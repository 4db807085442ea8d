/*
 * Holds a space and a local name in final fields. Equality and hashing both use the pair, so names
 * that are equal hash alike.
 */
package com.tibco.expr.core.util.type;

import java.util.Objects;

public class TypeNameImpl<S> implements TypeName<S> {
    
    private final S space;
    private final String localName;
    
    public TypeNameImpl(S space, String localName) {
        // TODO maybe impose a space not null constraint
        this.space= space;
        this.localName= localName;
    }

    @Override
    public S getSpace() {
        return space;
    }

    @Override
    public String getLocalName() {
        return localName;
    }
    
    @Override
    public String toString() {
        return String.format("TypeName[%s:%s]", space, localName);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals a TypeNameImpl.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        
        TypeNameImpl<?> other= (TypeNameImpl<?>) obj;
        // A null localName throws NullPointerException here, while space is compared in a
        // null-aware way.
        if (!this.localName.equals(other.localName)) {
            return false;
        }
        return Objects.equals(this.space, other.space);
    }
    
    @Override
    public int hashCode() {
        int hash= this.localName.hashCode();
        // A null space contributes 0, e.g. a null space with localName "a" gives 31 * 97 = 3007.
        hash= 31 * hash + (this.space != null ? this.space.hashCode() : 0);
        return hash;
    }
}
