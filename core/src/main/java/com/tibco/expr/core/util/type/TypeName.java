package com.tibco.expr.core.util.type;

/**
 * Names a type by a space of type S plus a local name.
 */
public interface TypeName<S> {
    S getSpace();
    
    String getLocalName();
}
