package com.tibco.expr.script.support;

/**
 * Language-specific syntax for making Java classes visible to scripts.
 */
public interface ScriptAppender {

    /**
     * Appends syntax to map Jscript variable to Java Class
     */
    void appendNativeClassImport(StringBuilder builder, String qualifiedImportName);

    /**
     * Appends syntax to map Jscript variable to Java Class
     */
    void appendClassImport(StringBuilder builder, String qualifiedImportName, String aliasName);
}
