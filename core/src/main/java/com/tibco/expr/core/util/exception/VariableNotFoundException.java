package com.tibco.expr.core.util.exception;

/**
 * Variable Not Found Exception
 */
public class VariableNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    private final String m_variableName;
    
    /**
     * Creates a VariableNotFoundException for the variable
     * 
     * @param variableName variable name not found
     */
    public VariableNotFoundException(String variableName) {
        // A null name gives the message "Variable null Not Found".
        super(String.format("Variable %s Not Found", variableName));
        this.m_variableName = variableName;
    }

    public String getVariableName() {
        return m_variableName;
    }
}
