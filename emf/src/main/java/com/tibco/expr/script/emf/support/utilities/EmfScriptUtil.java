package com.tibco.expr.script.emf.support.utilities;

import com.tibco.expr.script.support.utilities.DateTimeUtil;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

@Deprecated
public class EmfScriptUtil extends DateTimeUtil {
	
    /**
     * Default constructor.
     */
    protected EmfScriptUtil() {
    	
    }
    
    /**
     * Return the instance of the script utility.
     * @return	an instance of the script utility
     */
    public static EmfScriptUtil getInstance() {
        // Each call makes a new instance, so callers should not count on identity between calls.
        return new EmfScriptUtil();
    }

    /**
     * @see EcoreUtil#copy(org.eclipse.emf.ecore.EObject)
     */
    public EObject copy(final EObject o) {
        // A null object yields null instead of reaching EcoreUtil.
        return o != null ? EcoreUtil.copy(o): null;
    }

    /**
     * @see EcoreUtil#copyAll(java.util.Collection)
     */
    public static <T> Collection<T> copyAll(final Collection<? extends T> collection) {
        // A null collection yields null instead of reaching EcoreUtil.
        return collection != null ? EcoreUtil.copyAll(collection): null;
    }
}
