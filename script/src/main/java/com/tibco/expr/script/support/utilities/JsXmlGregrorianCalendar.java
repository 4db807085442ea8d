/*
 * Wraps an XMLGregorianCalendar and forwards every standard operation to it. It adds setYear and
 * setTime overloads that take double values and converts them to the int or BigDecimal forms the
 * delegate expects. compare and equals unwrap another wrapper first, so two wrappers are compared
 * by their delegates. normalize and clone wrap their results again, so callers keep this type.
 * toString turns one specific IllegalStateException from the delegate into an empty string.
 */
package com.tibco.expr.script.support.utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class JsXmlGregrorianCalendar extends XMLGregorianCalendar
{

    /**
     * The wrapped calendar is held by reference, not copied: setters and add change the object
     * passed to the constructor, and other wrappers of that object see the change. A null argument
     * makes every later call throw NullPointerException.
     */
    final XMLGregorianCalendar delegate;

    public JsXmlGregrorianCalendar(XMLGregorianCalendar date)
    {
        this.delegate = date;
    }
    
    /**
     * The double is truncated toward zero before it is passed on, so 2024.9 sets year 2024 and
     * -44.5 sets -44.
     */
    public void setYear(double year)
    {
        this.delegate.setYear(((Double)year).intValue());
    }
    

    

    @Override
    public void clear()
    {
        this.delegate.clear();
    }


    @Override
    public void reset()
    {
        this.delegate.reset();
    }
    @Override
    public void setYear(BigInteger year)
    {
        this.delegate.setYear(year);

    }

    @Override
    public void setYear(int year)
    {
        this.delegate.setYear(year);

    }

    @Override
    public void setMonth(int month)
    {
        this.delegate.setMonth(month);

    }

    @Override
    public void setDay(int day)
    {
        this.delegate.setDay(day);

    }

    @Override
    public void setTimezone(int offset)
    {
        this.delegate.setTimezone(offset);

    }

    @Override
    public void setTime(int hour, int minute, int second)
    {
        this.delegate.setTime(hour, minute, second);
    }

    @Override
    public void setHour(int hour)
    {
        this.delegate.setHour(hour);
    }

    @Override
    public void setMinute(int minute)
    {
        this.delegate.setMinute(minute);
    }

    @Override
    public void setSecond(int second)
    {
        this.delegate.setSecond(second);
    }

    @Override
    public void setMillisecond(int millisecond)
    {
        this.delegate.setMillisecond(millisecond);
    }

    @Override
    public void setFractionalSecond(BigDecimal fractional)
    {
        this.delegate.setFractionalSecond(fractional);
    }

    @Override
    public void setTime(int hour, int minute, int second, BigDecimal fractional)
    {
        this.delegate.setTime(hour, minute, second, fractional);
    }
    
    
    /**
     * The fraction form is chosen by magnitude. Below 1 the value is a fractional second, built
     * from its decimal string so that 0.25 stays exactly 0.25. From 1 upward it is taken as
     * milliseconds truncated to int, so 250.7 sets 250 ms. Both branches go through this object's
     * own overloads, which delegate.
     */
    public void setTime(int hour, int minute, int second, double fractional)
    {
        if (fractional < 1)
            this.setTime(hour, minute, second, new BigDecimal(String.valueOf(fractional)));
        else
            this.setTime(hour, minute, second, new Double(fractional).intValue());
    }

    @Override
    public void setTime(int hour, int minute, int second, int millisecond)
    {
        this.delegate.setTime(hour, minute, second, millisecond);
    }

    @Override
    public BigInteger getEon()
    {
        return this.delegate.getEon();
    }

    @Override
    public int getYear()
    {
        return this.delegate.getYear();
    }

    @Override
    public BigInteger getEonAndYear()
    {
        return this.delegate.getEonAndYear();
    }

    @Override
    public int getMonth()
    {
        return this.delegate.getMonth();
    }

    @Override
    public int getDay()
    {
        return this.delegate.getDay();
    }

    @Override
    public int getTimezone()
    {
        return this.delegate.getTimezone();
    }

    @Override
    public int getHour()
    {
        return this.delegate.getHour();
    }

    @Override
    public int getMinute()
    {
        return this.delegate.getMinute();
    }

    @Override
    public int getSecond()
    {
        return this.delegate.getSecond();
    }

    @Override
    public int getMillisecond()
    {
        return this.delegate.getMillisecond();
    }

    @Override
    public BigDecimal getFractionalSecond()
    {
        return this.delegate.getFractionalSecond();
    }

    /**
     * Another wrapper is unwrapped before delegating, so the delegate compares two calendars of
     * its own kind; a plain XMLGregorianCalendar is passed on as is.
     */
    @Override
    public int compare(XMLGregorianCalendar date)
    {
        if (date instanceof JsXmlGregrorianCalendar)
        {
            return this.delegate.compare(((JsXmlGregrorianCalendar) date).delegate);
        }
        return this.delegate.compare(date);
    }

    /**
     * The normalized result is wrapped again, so callers keep the double overloads.
     */
    @Override
    public XMLGregorianCalendar normalize()
    {
        return new JsXmlGregrorianCalendar(this.delegate.normalize());
    }

    /**
     * Unwraps the other object the same way compare does; hashCode also delegates, so wrappers
     * whose delegates are equal hash alike.
     */
    @Override
    public boolean equals(Object date)
    {
        if (date instanceof JsXmlGregrorianCalendar)
        {
            return this.delegate.equals(((JsXmlGregrorianCalendar) date).delegate);
        }
        return this.delegate.equals(date);
    }

    @Override
    public int hashCode()
    {
        return this.delegate.hashCode();
    }

    @Override
    public String toXMLFormat()
    {
        return this.delegate.toXMLFormat();
    }

    @Override
    public QName getXMLSchemaType()
    {
        return this.delegate.getXMLSchemaType();
    }

    /**
     * Returns an empty string instead of throwing when the delegate raises an
     * IllegalStateException whose message contains the invalid-field-set text; any other
     * IllegalStateException is rethrown unchanged.
     */
    @Override
    public String toString()
    {
        try
        {
            return this.delegate.toString();
        }
        catch (IllegalStateException e)
        {
            if (e.getMessage().contains("getXMLSchemaType() :Invalid set of fields set for XMLGregorianCalendar"))
                return "";

            throw e;
        }
    }

    @Override
    public boolean isValid()
    {
        return this.delegate.isValid();
    }

    @Override
    public void add(Duration duration)
    {
        this.delegate.add(duration);

    }

    @Override
    public GregorianCalendar toGregorianCalendar()
    {
        return this.delegate.toGregorianCalendar();
    }

    @Override
    public GregorianCalendar toGregorianCalendar(TimeZone timezone, Locale aLocale,
            XMLGregorianCalendar defaults)
    {
        return this.delegate.toGregorianCalendar(timezone, aLocale, defaults);
    }

    @Override
    public TimeZone getTimeZone(int defaultZoneoffset)
    {
        return this.delegate.getTimeZone(defaultZoneoffset);
    }

    /**
     * The delegate's clone is wrapped, so the copy no longer shares state with this object.
     */
    @Override
    public Object clone()
    {
        return new JsXmlGregrorianCalendar((XMLGregorianCalendar) this.delegate.clone());
    }

}
