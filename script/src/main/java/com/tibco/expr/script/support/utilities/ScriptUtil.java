/*
 * Converts loosely typed values into Java booleans, Integers, Doubles, BigIntegers, BigDecimals
 * and MathContexts, with overloads per source type. Object-taking methods dispatch on the runtime
 * type: Boolean, Number or String, with BigInteger and BigDecimal handled apart from other
 * numbers. Every other type throws IllegalArgumentException. The class holds no state.
 */
package com.tibco.expr.script.support.utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class ScriptUtil
{
    protected ScriptUtil()
    {
        // intentionally blank
    }

    /**
     * Each call returns a new instance.
     */
    public static ScriptUtil getInstance()
    {
        return new ScriptUtil();
    }

    public String createText(Object arg)
    {
        return arg.toString();
    }

    /**
     * Numbers are truncated to int before the sign test, so 0.9 is false, 1.5 is true and -3 is
     * false. Any string other than a case-insensitive true is false, and null or any other type
     * throws IllegalArgumentException.
     */
    public boolean createBoolean(Object arg)
    {
        if (arg instanceof Boolean)
        {
            return ((Boolean)arg).booleanValue();
        }
        if (arg instanceof Number)
        {
            int i = ((Number)arg).intValue();
            return i > 0;
        }
        if (arg instanceof String)
        {
            return "true".equalsIgnoreCase(((String)arg));
        }
        throw new IllegalArgumentException("Can't convert " + arg + " to boolean");
    }

    /**
     * Numbers other than BigDecimal are truncated by intValue, so a Double 2.7 gives 2. A string
     * must be a plain integer, or parseInt throws NumberFormatException.
     */
    public Integer createInteger(Object arg)
    {
        if (arg instanceof Number)
        {
            if (arg instanceof BigDecimal)
            {
                BigDecimal bd = (BigDecimal) arg;
                // The value is rounded half-even to a whole number: 2.5 gives 2, 3.5 gives 4, and
                // 123456789 stays.
                return new Integer(bd.setScale(0, RoundingMode.HALF_EVEN).intValue());
            }
            else
                return new Integer(((Number) arg).intValue());
        }
        
        if (arg instanceof String)
        {
            return Integer.parseInt((String)arg);
        }
        
        throw new IllegalArgumentException("Can't convert " + arg + " to Integer");
    }

    public Double createDecimal(Object arg)
    {
        if (arg instanceof Number)
        {
            return ((Number) arg).doubleValue();
        }
        
        if (arg instanceof String)
        {
            return Double.parseDouble((String)arg);
        }
        
        throw new IllegalArgumentException("Can't convert " + arg + " to Decimal");
    }

    public BigInteger createBigInteger(int i)
    {
        return BigInteger.valueOf(i);
    }

    /**
     * Truncates toward zero by way of long: 3.9 gives 3 and -3.9 gives -3.
     */
    public BigInteger createBigInteger(double d)
    {
        return BigInteger.valueOf(new Double(d).longValue());        
    }

    public BigInteger createBigInteger(Object arg)
    {
        if (arg instanceof Number)
        {
            if (arg instanceof BigInteger)
            {
                return createBigInteger((BigInteger) arg);
            }

            if (arg instanceof BigDecimal)
            {
                return createBigInteger((BigDecimal) arg);
            }

            // Other numbers go through longValue, so a Double 2.7 becomes 2.
            return BigInteger.valueOf(((Number) arg).longValue());
        }

        if (arg instanceof String)
        {
            return createBigInteger((String)arg);
        }

        throw new IllegalArgumentException("Can't convert " + arg + " to BigInteger");
    }
    
    public BigInteger createBigInteger(String arg)
    {
        return new BigInteger(arg);
    }

    /**
     * Returns a new, equal instance built from the decimal string.
     */
    public BigInteger createBigInteger(BigInteger bi)
    {
        return new BigInteger(bi.toString());
    }

    public BigInteger createBigInteger(BigDecimal bd)
    {
        return createBigInteger(bd, false);
    }

    /**
     * With exact set, a nonzero fractional part throws ArithmeticException. Otherwise the fraction
     * is dropped, so 2.7 gives 2 and -2.7 gives -2.
     */
    public BigInteger createBigInteger(BigDecimal bd, boolean exact)
    {
        return exact ? bd.toBigIntegerExact() : bd.toBigInteger();
    }

    public BigDecimal createBigDecimal(int value)
    {
        return new BigDecimal(value);
    }

    public BigDecimal createBigDecimal(long value)
    {
        return new BigDecimal(value);
    }
    
    public BigDecimal createBigDecimal(double value)
    {
        // Going through the string form avoids the binary representation
        // error of new BigDecimal(double): new BigDecimal(0.4) is not
        // the same as a BigDecimal created from "0.4".
        return createBigDecimal(String.valueOf(value)); 
    }

    public BigDecimal createBigDecimal(Object arg)
    {
        if (arg instanceof Number)
        {
            if (arg instanceof BigDecimal)
            {
                // A BigDecimal comes back as the same instance.
                return (BigDecimal) arg;
            }
            if (arg instanceof BigInteger)
            {
                return createBigDecimal((BigInteger)arg);
            }
            
            // Other numbers go through longValue, so a Double 2.5 yields 2; the double overload
            // keeps the fraction.
            return createBigDecimal(((Number)arg).longValue());
        }

        if (arg instanceof String)
        {
            return createBigDecimal((String) arg);
        }
        
        throw new IllegalArgumentException("Can't convert " + arg + " to BigDecimal");
    }
    
    public BigDecimal createBigDecimal(String value)
    {
        return new BigDecimal(value);
    }
    
    public BigDecimal createBigDecimal(BigInteger bi)
    {
        return new BigDecimal(bi);
    }

    /**
     * MathContext(int) rounds HALF_UP.
     */
    public MathContext createMathContext(int precision)
    {
        return new MathContext(precision);
    }

    /**
     * The int is a legacy BigDecimal rounding constant, mapped by RoundingMode.valueOf: 4 gives
     * HALF_UP and 6 gives HALF_EVEN. Values outside 0 to 7 throw IllegalArgumentException.
     */
    public MathContext createMathContext(int precision, int roundingMode)
    {
        return new MathContext(precision, RoundingMode.valueOf(roundingMode));
    }
    public MathContext createMathContext(int precision, RoundingMode roundingMode)
    {
        return new MathContext(precision, roundingMode);
    }
    
    /**
     * Scales by ten to the power of places, rounds with Math.round and scales back: round(1.2345,
     * 2) turns 123.45 into 123 and returns 1.23. Negative places round to tens or hundreds, so
     * round(1234, -2) gives 1200.0. The result is still a double and may not print with exactly
     * that many decimals.
     */
    public double round(double value, int places)
    {
        return Math.round(value * Math.pow(10, places)) / Math.pow(10, places);
    }
    
}
