/*
 * Exercises the script utility layer end to end by evaluating JavaScript snippets through the
 * shared ScriptExpressionManager singleton and checking the Java values that come back. It covers
 * the utility registry (shared versus per-package entries, and system entries that cannot be
 * removed), the ScriptUtil conversions, DateTimeUtil calendars and durations, Log output, and the
 * per-language import appenders. Every evaluation goes through the Scripts helper. Each test that
 * registers an entry on the singleton removes it again, so later tests start from the built-in
 * utilities.
 */
package com.tibco.expr.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.expr.core.util.SimpleScopeFactory;
import com.tibco.expr.script.support.ScriptAppender;
import com.tibco.expr.script.support.ScriptAppenderRegistry;
import com.tibco.expr.script.support.lang.EmptyAppender;
import com.tibco.expr.script.support.lang.JscriptAppender;
import com.tibco.expr.script.support.lang.JythonAppender;
import com.tibco.expr.script.support.utilities.DateTimeUtil;
import com.tibco.expr.script.util.ScriptSpecs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;

import javax.script.ScriptException;

import org.junit.Test;

public class ScriptUtilitiesTest {

    @Test
    public void registryKeepsSharedAndPackageUtilitiesApart() {
        ScriptExpressionManager manager = ScriptExpressionManager.getInstance();
        // The same name may exist once shared and once per package; registering a second shared
        // "Greeting" must throw IllegalStateException rather than replace it.
        manager.registerUtility(null, "Greeting", "shared");
        manager.registerUtility("test.registry", "Greeting", "package");
        try {
            manager.registerUtility(null, "Greeting", "again");
            fail();
        } catch (IllegalStateException expected) {
        }

        assertEquals("shared", manager.getUtilities(null).get("Greeting"));
        assertEquals("package", manager.getUtilities("test.registry").get("Greeting"));
        // The second next() must not throw after a registration made mid-iteration, so the key set
        // from getUtilities tolerates concurrent registration.
        Iterator<String> names = manager.getUtilities(null).keySet().iterator();
        names.next();
        manager.registerUtility(null, "Farewell", "shared");
        names.next();
        manager.unregisterUtility(null, "Farewell");
        assertEquals("shared", Scripts.eval("Greeting"));
        // A factory for "test.registry" resolves the package entry over the shared one of the same
        // name.
        assertEquals("package", Scripts.factory("test.registry").newExpression("Greeting")
                .eval(SimpleScopeFactory.newScope(new HashMap<String, Object>())));

        // Both entries are removed so other tests using the singleton do not see "Greeting".
        manager.unregisterUtility(null, "Greeting");
        manager.unregisterUtility("test.registry", "Greeting");
        assertNull(manager.getUtility(null, "Greeting"));
        assertNull(manager.getUtilities("test.registry").get("Greeting"));
    }

    @Test
    public void systemUtilitiesCannotBeUnregistered() {
        // Built-in utilities reject unregistration with IllegalArgumentException and stay
        // resolvable afterwards.
        for (String name : new String[] {"ScriptUtil", "DateTimeUtil"}) {
            try {
                ScriptExpressionManager.getInstance().unregisterUtility(null, name);
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(Scripts.eval("DateTimeUtil") instanceof DateTimeUtil);
    }

    @Test
    public void scriptUtilConvertsValuesInScripts() {
        assertEquals("true", Scripts.eval("ScriptUtil.createText(true)"));
        // 'TRUE' converts to true while 'yes' gives false, and 0.9 gives false while 2 gives true.
        assertEquals(true, Scripts.eval("ScriptUtil.createBoolean('TRUE')"));
        assertEquals(false, Scripts.eval("ScriptUtil.createBoolean('yes')"));
        assertEquals(false, Scripts.eval("ScriptUtil.createBoolean(0.9)"));
        assertEquals(true, Scripts.eval("ScriptUtil.createBoolean(2)"));
        assertEquals(12, Scripts.eval("ScriptUtil.createInteger('12')"));
        // A double truncates (7.9 to 7). A BigDecimal tie rounds to even: 2.5 gives 2 and 3.5
        // gives 4.
        assertEquals(7, Scripts.eval("ScriptUtil.createInteger(7.9)"));
        assertEquals(2, Scripts.eval("ScriptUtil.createInteger(ScriptUtil.createBigDecimal('2.5'))"));
        assertEquals(4, Scripts.eval("ScriptUtil.createInteger(ScriptUtil.createBigDecimal('3.5'))"));
        assertEquals(123456789, Scripts.eval("ScriptUtil.createInteger(ScriptUtil.createBigDecimal('123456789'))"));
        assertEquals(2.5, Scripts.eval("ScriptUtil.createDecimal('2.5')"));
        assertEquals(new BigInteger("123456789012345678901"), Scripts.eval("ScriptUtil.createBigInteger('123456789012345678901')"));
        // createBigInteger truncates both a double (3.9 to 3) and a BigDecimal (2.7 to 2).
        assertEquals(BigInteger.valueOf(3), Scripts.eval("ScriptUtil.createBigInteger(3.9)"));
        assertEquals(BigInteger.valueOf(2), Scripts.eval("ScriptUtil.createBigInteger(ScriptUtil.createBigDecimal('2.7'))"));
        // The result equals BigDecimal "0.1" with scale 1, not the exact binary expansion of the
        // double 0.1.
        assertEquals(new BigDecimal("0.1"), Scripts.eval("ScriptUtil.createBigDecimal(0.1)"));
        assertEquals(new BigDecimal("2.34"),
                Scripts.eval("ScriptUtil.createBigDecimal('2.345').round(ScriptUtil.createMathContext(3, java.math.RoundingMode.DOWN))"));
        // With only a precision, the tie in 2.345 rounds up to 2.35, whereas RoundingMode.DOWN
        // gives 2.34.
        assertEquals(new BigDecimal("2.35"), Scripts.eval("ScriptUtil.createBigDecimal('2.345').round(ScriptUtil.createMathContext(3))"));
        assertEquals(3.14, Scripts.eval("ScriptUtil.round(3.14159, 2)"));
        // Negative places round left of the point: 1234 with -2 gives 1200.0 as a double.
        assertEquals(1200.0, Scripts.eval("ScriptUtil.round(1234, -2)"));

        // A script object literal is rejected by each converter, and IllegalArgumentException is
        // the innermost cause.
        for (String method : new String[] {"createBoolean", "createInteger", "createDecimal", "createBigInteger", "createBigDecimal"}) {
            assertTrue(method, Scripts.failure("ScriptUtil." + method + "({})") instanceof IllegalArgumentException);
        }
    }

    @Test
    public void dateTimeUtilCreatesCalendarsInScripts() {
        assertDateTime("2020-01-02", "DateTimeUtil.createDate('2020-01-02T10:00:00+02:00')");
        // Hour 24 is normalised to midnight, giving 00:00:00 for a time and the start of the same
        // stated date for a datetime.
        assertDateTime("00:00:00", "DateTimeUtil.createTime('24:00:00')");
        assertDateTime("2020-01-02T00:00:00", "DateTimeUtil.createDatetime('2020-01-02T24:00:00')");
        assertDateTime("2020-01-02T10:00:00+02:00", "DateTimeUtil.createDatetimetz('2020-01-02T10:00:00+02:00')");
        assertDateTime("2020-01-02", "DateTimeUtil.createDate(2020, 1, 2)");
        // A fractional fourth argument prints as a fraction of a second (0.1 gives .1), while an
        // integer 250 prints as .250.
        assertDateTime("10:00:00.1", "DateTimeUtil.createTime(10, 0, 0, 0.1)");
        assertDateTime("00:00:00.250", "DateTimeUtil.createTime(24, 0, 0, 250)");
        assertDateTime("2020-01-02T03:04:05", "DateTimeUtil.createDatetime(2020, 1, 2, 3, 4, 5)");
        // The last argument 60 appears as a +01:00 offset.
        assertDateTime("2020-01-02T03:04:05+01:00", "DateTimeUtil.createDatetimetz(2020, 1, 2, 3, 4, 5, 60)");
        // The expected text comes from the same conversion called directly in Java, so no
        // zone-dependent string is hardcoded.
        assertDateTime(DateTimeUtil.newInstance().createDatetime(new java.util.Date(1577934245000L), false).toString(),
                "DateTimeUtil.createDatetime(new Date(1577934245000))");
        assertEquals(true, Scripts.eval("DateTimeUtil.createDate('2020-01-02') instanceof "
                + "Packages.com.tibco.expr.script.support.utilities.JsXmlGregrorianCalendar"));
        // Setting the month to UNDEFINED leaves a date whose toString is empty.
        assertEquals("", Scripts.eval("var c = DateTimeUtil.createDate('2020-01-02'); c.setMonth(DateTimeUtil.UNDEFINED); c.toString()"));
    }

    @Test(timeout = 10000)
    public void dateTimeUtilComputesDurationsAndTimezonesInScripts() {
        assertDateTime("P1D", "DateTimeUtil.createDuration('P1D')");
        // A single number is read as milliseconds: 1500 gives 1.500 seconds.
        assertDateTime("P0Y0M0DT0H0M1.500S", "DateTimeUtil.createDuration(1500)");
        assertDateTime("-P1Y2M0DT0H0M0S", "DateTimeUtil.createDuration(1, -2, 0, 0, 0, 0)");
        assertDateTime("2020-01-01T12:00:00", "DateTimeUtil.subtract(DateTimeUtil.createDatetime('2020-01-02T12:00:00'), "
                + "DateTimeUtil.createDuration('P1D'))");
        String earlier = "DateTimeUtil.createDatetime('2020-01-01T00:00:00')";
        String later = "DateTimeUtil.createDatetime('2020-01-03T01:00:00')";
        // Later minus earlier is positive (2 days 1 hour); swapping the operands negates it.
        assertDateTime("P0Y0M2DT1H0M0.000S", "DateTimeUtil.subtract(" + later + ", " + earlier + ")");
        assertDateTime("-P0Y0M2DT1H0M0.000S", "DateTimeUtil.subtract(" + earlier + ", " + later + ")");
        // 23:00+05:00 is 18:00Z and 15:00-05:00 is 20:00Z, so the difference is minus 2 hours.
        assertDateTime("-P0Y0M0DT2H0M0.000S", "DateTimeUtil.subtract(DateTimeUtil.createDatetime('2020-01-01T23:00:00+05:00'), "
                + "DateTimeUtil.createDatetime('2020-01-01T15:00:00-05:00'))");
        // Subtracting a zoned datetime from an unzoned one fails, and ScriptException is the
        // innermost cause.
        Throwable mixed = Scripts.failure("DateTimeUtil.subtract(DateTimeUtil.createDatetime('2020-01-01T00:00:00Z'), " + later + ")");
        assertTrue(mixed instanceof ScriptException);
        assertTrue(mixed.getMessage().contains("Both dates need to have timezone specified or not specified"));

        String withZone = "DateTimeUtil.createDatetime('2020-01-02T01:30:00.250+02:00')";
        // 01:30+02:00 on the 2nd becomes 23:30Z on the 1st; the date and time parts follow that
        // shift and the .250 fraction is kept.
        assertDateTime("2020-01-01T23:30:00.250Z", "DateTimeUtil.getGMTDateTime(" + withZone + ")");
        assertDateTime("2020-01-01Z", "DateTimeUtil.getGMTDate(" + withZone + ")");
        assertDateTime("23:30:00.250Z", "DateTimeUtil.getGMTTime(" + withZone + ")");
        // Only the millisecond part of 1.125 seconds is returned, giving 125.
        assertEquals(125, Scripts.eval("DateTimeUtil.getMilliseconds(DateTimeUtil.createDuration('PT1.125S'))"));
    }

    @Test
    public void logWritesToStandardOutput() {
        // System.out is swapped for a buffer and restored in finally, so later tests keep normal
        // output even if eval throws.
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        System.setOut(new PrintStream(written, true));
        try {
            Scripts.eval("Log.write('logged ' + 42)");
        } finally {
            System.setOut(out);
        }
        // Log.write prints the concatenated text followed by the platform line separator.
        assertEquals("logged 42" + System.lineSeparator(), written.toString());
    }

    @Test
    public void appendersWriteImportsForTheirLanguage() {
        // Language names map to their appender, and an unknown name such as "Lua" falls back to
        // EmptyAppender.
        assertTrue(ScriptAppenderRegistry.getAppender(ScriptSpecs.newLangSpec("ecmascript", null, null)) instanceof JscriptAppender);
        assertTrue(ScriptAppenderRegistry.getAppender(ScriptSpecs.newLangSpec("Jython", null, null)) instanceof JythonAppender);
        assertTrue(ScriptAppenderRegistry.getAppender(ScriptSpecs.newLangSpec("Lua", null, null)) instanceof EmptyAppender);
        ScriptAppender appender = new EmptyAppender();
        ScriptAppenderRegistry.registerAppender("Groovy", appender);
        assertSame(appender, ScriptAppenderRegistry.getAppender(ScriptSpecs.newLangSpec("Groovy", null, null)));

        StringBuilder script = new StringBuilder();
        // The JavaScript import lets the next statement use the short name BigDecimal.
        ScriptAppenderRegistry.getAppender(ScriptSpecs.JS_LANG_SPEC).appendNativeClassImport(script, "java.math.BigDecimal");
        script.append("new BigDecimal('1.5').add(BigDecimal.ONE)");
        assertEquals(new BigDecimal("2.5"), Scripts.eval(script.toString()));

        StringBuilder jython = new StringBuilder();
        new JythonAppender().appendNativeClassImport(jython, "java.math.BigDecimal");
        assertEquals("from java.math import BigDecimal\n", jython.toString());
    }

    /**
     * Compares the result's toString with the expected text, passing the script as the failure
     * message.
     */
    private static void assertDateTime(String expected, String script) {
        assertEquals(script, expected, Scripts.eval(script).toString());
    }
}
