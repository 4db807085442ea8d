/*
 * Implements ScriptAppender as a no-op: both import methods leave the builder untouched, so no
 * import lines are emitted.
 */
package com.tibco.expr.script.support.lang;

import com.tibco.expr.script.support.ScriptAppender;

public class EmptyAppender implements ScriptAppender
{
public void appendNativeClassImport(StringBuilder appendTo, String name)
    {
        // intentionally blank
    }

    public void appendClassImport(StringBuilder appendTo, String varname, String name)
    {
        // intentionally blank
    }
}
