package com.tibco.expr.core.util.exception;

/**
 * This Exception is thrown when there is an error evaluating an expression.
 * <p>
 * This is generally a Runtime Exception that occurs during manipulation of values within the
 * expression that can be related back to eval time e.g. conversion errors etc
 * <p>
 * This would not be thrown when there are issues with the processing of the expression e.g.
 * syntax etc.
 */
public class ExpressionEvalException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    /**
     * May be the expression itself or any identifier for it; it is kept as given and may be null.
     */
    private final Object m_exprRepresentation;
    
    /**
     * Creates a new ExpressionEvalException with the expression and the cause of the exception
     * 
     * @param exprRepresentation the expression that was being evaluated when this exception 
     * occurred OR a representation of the expression e.g. guid
     * @param cause the internal cause as an exception
     */
    public ExpressionEvalException(Object exprRepresentation, Throwable cause) {
        // The message embeds both the expression representation and the cause's toString, for
        // example "Error evaluating expression: 'a+b' " followed by a new line and "cause: ...".
        super(String.format("Error evaluating expression: '%s' \ncause: %s", exprRepresentation,
                cause), cause);
        this.m_exprRepresentation = exprRepresentation;
    }
    
    /**
     * Creates a new ExpressionEvalException with the expression and the error message
     * 
     * @param exprRepresentation the expression that was being evaluated when this exception 
     * occurred OR a representation of the expression e.g. guid
     * @param message the error message to be thrown
     */
    public ExpressionEvalException(Object exprRepresentation, String message) {
        // Unlike the other constructor, the expression representation is not put into the message,
        // only kept in the field, and no cause is attached.
        super(message);
        this.m_exprRepresentation = exprRepresentation;
    }

    public Object getExprRepresentation() {
        return m_exprRepresentation;
    }
}
