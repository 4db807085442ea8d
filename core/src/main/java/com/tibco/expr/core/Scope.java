package com.tibco.expr.core;

/**
* <b>Models a scoped variables container.</b>
*
* @param <V> the type of the value contained in this scope
*/
public interface Scope<V> {

    /**
     * @param name name of the variable
     * @return the value for the given variable
     */
    V getValue(String name);

    /**
     * @param name  name of the variable
     * @param value the value for the given variable
     */
    void setValue(String name, V value);

    /**
     * @param name  name of the variable
     * @return true, set for the given variable
     */
    boolean hasVariable(String name);
}
