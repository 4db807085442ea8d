/*
 * Emits JavaScript importClass statements into the given StringBuilder, putting Packages in front
 * of each Java class name.
 */
package com.tibco.expr.script.support.lang;

import com.tibco.expr.script.support.ScriptAppender;

public class JscriptAppender implements ScriptAppender
{
    public void appendNativeClassImport(StringBuilder appendTo, String name)
    {
        String script = String.format("importClass(Packages.%s);\n", name);
        appendTo.append(script);
    }

    /**
     * With a variable name, the variable becomes the first argument: varname x and name
     * java.util.List give importClass(x, Packages.java.util.List);.
     */
    public void appendClassImport(StringBuilder appendTo, String varname, String name)
    {
        String script = String.format("importClass(%s, Packages.%s);\n", varname, name);
        appendTo.append(script);
    }
}
