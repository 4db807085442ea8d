/*
 * Read-only accessors expose a script language's name, version range string and file extension.
 */
package com.tibco.expr.script.util;

public interface ScriptLangSpec {
    String getName();
    String getVersionRange();
    String getExtension();
}
