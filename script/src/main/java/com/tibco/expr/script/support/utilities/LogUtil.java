package com.tibco.expr.script.support.utilities;

/**
 * Prints to standard output. getInstance returns a new object on every call.
 */
public class LogUtil
{

    private LogUtil()
    {
    }
    
    
    /**
     * Creates a new instance of this class
     * @return LogUtil
     */
    public static LogUtil getInstance(){
        return new LogUtil();
    }
    
    public void write(Object text){
        // Uses the argument's toString, and null prints as "null".
        System.out.println(text);
    }

}
