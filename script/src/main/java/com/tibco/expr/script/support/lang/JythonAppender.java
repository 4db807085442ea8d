/*
 * Emits Python-style from/import lines for Java classes; the form that takes a variable ignores it
 * and emits the same line as the plain form.
 */
package com.tibco.expr.script.support.lang;

import com.tibco.expr.script.support.ScriptAppender;

public class JythonAppender implements ScriptAppender
{
    public void appendNativeClassImport(StringBuilder appendTo, String name)
    {
        // Splits at the last dot, so java.util.List gives from java.util import List; a name
        // without a dot makes substring throw StringIndexOutOfBoundsException.
        int p = name.lastIndexOf('.');
        String pkg = name.substring(0, p);
        String cn = name.substring(p+1);
        String script = String.format("from %s import %s\n", pkg, cn);
        appendTo.append(script);
    }

    // no variable
    public void appendClassImport(StringBuilder appendTo, String varname, String name)
    {
        appendNativeClassImport(appendTo, name);
    }
}
