/*
 * Tests JavaScript expressions from ScriptExpressionManager over plain and typed scopes:
 * evaluation, writes back into the scope, compilation, Java serialization with a package utility,
 * and the simple and typed mappers that store each expression's result in a target scope. Scripts
 * is used to evaluate over a map or to get a factory. typed and typedFactory build expressions
 * whose scopes hold TypedValue through a type-agnostic value bridge. Results are mostly compared
 * through doubleValue, and one assertion shows a sum coming back as the Double 42.0.
 */
package com.tibco.expr.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.mapper.Mappers;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueConverter;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.core.util.SimpleScopeFactory;
import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.core.util.exception.ExpressionEvalException;
import com.tibco.expr.script.support.utilities.ScriptUtil;
import com.tibco.expr.script.util.Compilable;
import com.tibco.expr.script.util.ScriptSpecs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

public class ScriptExpressionManagerTest {

    /**
     * Builds a new map on each call because some tests write into it: a is 20 and b is 22.
     */
    private static Map<String, Object> values() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("a", 20);
        values.put("b", 22);
        return values;
    }

    @Test
    public void evaluatesOverTheScopeAndWritesAssignmentsBack() throws Exception {
        Map<String, Object> values = values();
        // A scope variable named ScriptUtil does not replace the built-in utility. The bare name
        // still gives the ScriptUtil object, and the $-prefixed name reads the scope variable.
        values.put("ScriptUtil", "variable");
        // An XMLGregorianCalendar in the scope reaches the script as a JsXmlGregrorianCalendar, as
        // the instanceof check shows.
        values.put("cal", DatatypeFactory.newInstance().newXMLGregorianCalendar("2020-01-02"));

        assertEquals(42.0, ((Number) Scripts.eval("a + b", values)).doubleValue(), 0);
        assertEquals("variable", Scripts.eval("$ScriptUtil", values));
        assertTrue(Scripts.eval("ScriptUtil", values) instanceof ScriptUtil);
        assertEquals(true, Scripts.eval(
                "cal instanceof Packages.com.tibco.expr.script.support.utilities.JsXmlGregrorianCalendar", values));
        // A script Date comes back equal to a java.util.Date with the same milliseconds.
        // DatatypeConstants is reachable from the script without any import.
        assertEquals(new Date(1000), Scripts.eval("new Date(1000)", values));
        assertEquals(DatatypeConstants.DATETIME, Scripts.eval("DatatypeConstants.getField('DATETIME').get(null)", values));

        // Assigning to a scope variable writes the new value back into the map, while a var
        // declared in the script stays out of it.
        Scripts.eval("a = 5", values);
        assertEquals(5, ((Number) values.get("a")).intValue());
        assertEquals(3, ((Number) Scripts.eval("var t = 3; t", values)).intValue());
        assertFalse(values.containsKey("t"));
    }

    @Test
    public void compiledExpressionGivesTheSameResultAndSyntaxErrorsFail() {
        ScriptExpression<Object> expression = Scripts.factory(null).newExpression("a * b");
        ((Compilable) expression).compile();
        assertEquals(440.0, ((Number) expression.eval(SimpleScopeFactory.newScope(values()))).doubleValue(), 0);

        try {
            ((Compilable) Scripts.factory(null).newExpression("a +")).compile();
            fail();
        } catch (ExpressionEvalException e) {
            assertTrue(e.getMessage().contains("'a +'"));
        }
    }

    @Test
    public void serializedExpressionEvaluatesWithItsPackageUtilitiesRebound() throws Exception {
        // Offset = 100 is registered on the shared manager instance for the package name
        // test.serial, and the factory is made for that package, so a + Offset is 20 + 100 = 120.
        // The expression read back from the bytes still resolves Offset.
        ScriptExpressionManager.getInstance().registerUtility("test.serial", "Offset", 100);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Scripts.factory("test.serial").newExpression("a + Offset"));
        }
        @SuppressWarnings("unchecked")
        ScriptExpression<Object> read = (ScriptExpression<Object>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("a + Offset", read.getExprRepresentation());
        assertEquals(120.0, ((Number) read.eval(SimpleScopeFactory.newScope(values()))).doubleValue(), 0);
    }

    @Test
    public void typedScopeIsReadRawAndWrittenThroughTheConverter() {
        Map<String, TypedValue> values = new HashMap<String, TypedValue>();
        values.put("n", new TypedValueImpl(JavaDataTypes.INTEGER, 2));
        final List<DataType> asked = new ArrayList<DataType>();
        // The converter records the requested type and turns the script's number into an int.
        TypedValueConverter converter = (dataType, value) -> {
            asked.add(dataType);
            return new TypedValueImpl(dataType, ((Number) value.getValue()).intValue());
        };
        // n starts at 2. The script assigns n * 10 = 20 through the converter, so the map holds
        // the int 20 of type INTEGER, and the expression's value is 20 + 1 = 21.
        Object result = typedFactory().newExpression("n = n * 10; n + 1").eval(SimpleScopeFactory.newTypedScope(values, converter));

        assertEquals(21.0, ((Number) result).doubleValue(), 0);
        assertEquals(20, values.get("n").getValue());
        assertEquals(JavaDataTypes.INTEGER, asked.get(0));
    }

    @Test
    public void simpleMapperWritesEachResultUnderItsName() {
        @SuppressWarnings("unchecked")
        Expression<Object, Object, String>[] expressions = new Expression[] {
            Scripts.factory(null).newExpression("a + b"), Scripts.factory(null).newExpression("a - b")};
        Map<String, Object> target = new HashMap<String, Object>();

        // Names and expressions pair by index: sum gets a + b = 42 and difference gets a - b = -2.
        Mappers.newSimpleMapper(new String[] {"sum", "difference"}, expressions)
                .apply(SimpleScopeFactory.newScope(values()), SimpleScopeFactory.newScope(target));

        assertEquals(42.0, ((Number) target.get("sum")).doubleValue(), 0);
        assertEquals(-2.0, ((Number) target.get("difference")).doubleValue(), 0);
    }

    @Test
    public void typedMapperConvertsOnlyResultsOfAnotherDataType() {
        Map<String, TypedValue> target = new HashMap<String, TypedValue>();
        // The target fixes the types. same is DOUBLE, like the values typed returns, while other
        // is STRING. Only other's value goes through the converter, so it runs once and other
        // holds the text -2.0.
        target.put("same", new TypedValueImpl(JavaDataTypes.DOUBLE, 0.0));
        target.put("other", new TypedValueImpl(JavaDataTypes.STRING, ""));
        final List<TypedValue> converted = new ArrayList<TypedValue>();
        TypedValueConverter converter = (dataType, value) -> {
            converted.add(value);
            return new TypedValueImpl(dataType, String.valueOf(value.getValue()));
        };
        @SuppressWarnings("unchecked")
        Expression<TypedValue, TypedValue, String>[] expressions = new Expression[] {typed("a + b"), typed("a - b")};
        Map<String, TypedValue> source = new HashMap<String, TypedValue>();
        source.put("a", new TypedValueImpl(JavaDataTypes.INTEGER, 20));
        source.put("b", new TypedValueImpl(JavaDataTypes.INTEGER, 22));

        Mappers.newSimpleTypedMapper(new String[] {"same", "other"}, expressions, converter)
                .apply(SimpleScopeFactory.newTypedScope(source), SimpleScopeFactory.newTypedScope(target));

        assertEquals(42.0, target.get("same").getValue());
        assertEquals("-2.0", target.get("other").getValue());
        assertEquals(1, converted.size());
    }

    /**
     * A typed expression as a caller writes one: the script's number, as a DOUBLE.
     */
    private static Expression<TypedValue, TypedValue, String> typed(final String script) {
        final ScriptExpression<TypedValue> expression = typedFactory().newExpression(script);
        return new Expression<TypedValue, TypedValue, String>() {
            @Override
            public TypedValue eval(Scope<TypedValue> scope) {
                // Wraps the raw script result as a DOUBLE TypedValue. That is the type the typed
                // mapper sets against the target variable's type.
                return new TypedValueImpl(JavaDataTypes.DOUBLE, expression.eval(scope));
            }

            @Override
            public String getExprRepresentation() {
                return script;
            }
        };
    }

    private static ScriptExpressionFactory<TypedValue> typedFactory() {
        // With this bridge, scripts work on the values inside TypedValue entries, as n * 10 and a
        // + b show.
        return ScriptExpressionManager.getInstance()
                .newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC, ValueBridges.newTypeAgnosticBridge(), null);
    }
}
