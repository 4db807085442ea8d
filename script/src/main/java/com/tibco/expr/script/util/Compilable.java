/*
 * Declares one parameterless void operation, compile, which every implementer must provide.
 */
package com.tibco.expr.script.util;

public interface Compilable {
    void compile();
}
