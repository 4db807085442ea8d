/*
 * A ValueBridge that, going from script to Java, turns Rhino date objects into java.util.Date and
 * unwraps Rhino Java-object wrappers, recognising each by one of three fully qualified class
 * names; values going to the script pass through untouched. The needed methods are found by
 * reflection on first use and cached in fields of the single shared instance, so that state
 * carries across all callers. Any failure to find or call the date method clears enabled, after
 * which dates are returned unchanged for the rest of the instance's life.
 */
package com.tibco.expr.script.support.engine;

import com.tibco.expr.core.util.ValueBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class RhinoObjectValueBridge implements ValueBridge<Object> {

    private static final ValueBridge<Object> INSTANCE = new RhinoObjectValueBridge();
    private final static String ORG_NATIVE_DATE = "org.mozilla.javascript.NativeDate";
    private final static String SUN_NATIVE_DATE = "sun.org.mozilla.javascript.internal.NativeDate";
    private final static String TIBCO_NATIVE_DATE = "com.tibco.n2.javascript.NativeDate";
    private final static String ORG_NATIVE_JAVA_OBJECT = "org.mozilla.javascript.NativeJavaObject";
    private final static String SUN_NATIVE_JAVA_OBJECT = "sun.org.mozilla.javascript.internal.NativeJavaObject";
    private final static String TIBCO_NATIVE_JAVA_OBJECT = "com.tibco.n2.javascript.NativeJavaObject";

    /**
     * Found on the class of the first date converted and reused for every later date.
     */
    private Method jsTimeValueMethod;
    private Method unwrapMethod;
    /**
     * One-way switch, package-private; once false it is never set back to true here.
     */
    boolean enabled = true;

    private RhinoObjectValueBridge() {}

    public static ValueBridge<Object> getInstance() {
        return INSTANCE;
    }

    @Override
    public Object fromValue(String key, Object value) {
        final Object newValue;
        if (value == null) {
            newValue = value;
        } else {
            final Class<?> clazz = value.getClass();
            // Once enabled is false, date objects match none of the later branches and are
            // returned unchanged.
            if (enabled && (SUN_NATIVE_DATE.equals(clazz.getName()) || (ORG_NATIVE_DATE.equals(clazz.getName()))
                    || (TIBCO_NATIVE_DATE.equals(clazz.getName())))) {
                newValue = nativeDateToDate(clazz, value);
            } else if (SUN_NATIVE_JAVA_OBJECT.equals(clazz.getName()) || ORG_NATIVE_JAVA_OBJECT.equals(clazz.getName())
                    || TIBCO_NATIVE_JAVA_OBJECT.equals(clazz.getName())) {
                newValue = unwrapNativeJavaObject(clazz, value);
            } else {
                newValue = value;
            }
        }

        return newValue;
    }

    private Object nativeDateToDate(Class<?> clazz, Object value) {
        if (!enabled) {
            return value;
        }

        if (jsTimeValueMethod == null) {
            try {
                // getDeclaredMethod finds only a method declared on this exact class;
                // setAccessible lets a non-public method be called.
                jsTimeValueMethod = clazz.getDeclaredMethod("getJSTimeValue");
                jsTimeValueMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // only work on JRE supporting NativeDate.getJSTimeValue() method
                enabled = false;
                return value;
            }
        }

        try {
            // The boxed double is unboxed and truncated to milliseconds, so 86400000.0 gives a
            // Date one day after the epoch, and NaN becomes 0, the epoch itself.
            double jsValue = (double) jsTimeValueMethod.invoke(value);
            return new Date((long) jsValue);
        } catch (IllegalAccessException e) {
            // only work on JRE supporting NativeDate.getJSTimeValue() method
            enabled = false;
            return value;
        } catch (InvocationTargetException e) {
            // only work on JRE supporting NativeDate.getJSTimeValue() method
            enabled = false;
            return value;
        }
    }


    private Object unwrapNativeJavaObject(Class<?> clazz, Object value) {
        if (unwrapMethod == null) {
            try {
                // A failed lookup is not cached, so the lookup is tried again on the next wrapper,
                // and unlike the date path no failure disables unwrapping.
                unwrapMethod = clazz.getDeclaredMethod("unwrap");
            } catch (NoSuchMethodException e) {
                return value;
            }
        }
        try {
            // Failures to invoke are ignored here and the wrapper itself is returned below.
            return unwrapMethod.invoke(value);
        } catch (IllegalAccessException | InvocationTargetException ignore) {
            //ignore
        }
        return value;
    }

    @Override
    public Object toValue(Object value) {
        // Values reach the script exactly as the caller supplied them.
        return value;
    }
}
