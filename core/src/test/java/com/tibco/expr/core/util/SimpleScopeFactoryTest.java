/*
 * Checks the scopes that SimpleScopeFactory builds: a typed scope over a map of TypedValue, with
 * or without a converter for writes, and an untyped scope that reads a primary map before a
 * fallback map. Each test keeps its own maps and inspects them after going through the scope,
 * which shows that the scope reads and writes the very map it was given.
 */
package com.tibco.expr.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.typed.TypedScope;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.core.util.exception.VariableNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SimpleScopeFactoryTest {

    @Test
    public void typedScopeHandsWritesToTheConverterWithTheHeldDataType() {
        Map<String, TypedValue> values = new HashMap<String, TypedValue>();
        values.put("n", new TypedValueImpl(JavaDataTypes.INTEGER, 1));
        final List<DataType> asked = new ArrayList<DataType>();
        // The converter records the data type it is asked for and parses the written String into
        // an Integer of that type.
        TypedScope scope = SimpleScopeFactory.newTypedScope(values, (dataType, value) -> {
            asked.add(dataType);
            return new TypedValueImpl(dataType, Integer.valueOf((String) value.getValue()));
        });

        // Writing STRING "7" into the INTEGER variable n hands the converter INTEGER, the type
        // already held. The stored value becomes the Integer 7, and n keeps its type.
        scope.setValue("n", new TypedValueImpl(JavaDataTypes.STRING, "7"));

        assertEquals(JavaDataTypes.INTEGER, asked.get(0));
        assertEquals(7, scope.getValue("n").getValue());
        assertEquals(JavaDataTypes.INTEGER, values.get("n").getDataType());
        // Writing a name the map lacks throws VariableNotFoundException naming that variable and
        // adds no entry, so a typed scope never creates variables.
        try {
            scope.setValue("missing", new TypedValueImpl(JavaDataTypes.STRING, "7"));
            fail();
        } catch (VariableNotFoundException e) {
            assertEquals("missing", e.getVariableName());
        }
        assertFalse(values.containsKey("missing"));
    }

    @Test
    public void typedScopeWithoutConverterStoresWritesAsGiven() {
        Map<String, TypedValue> values = new HashMap<String, TypedValue>();
        values.put("s", new TypedValueImpl(JavaDataTypes.STRING, "a"));
        // Without a converter the written TypedValue itself is stored, so the variable's data type
        // changes from STRING to LONG.
        TypedScope scope = SimpleScopeFactory.newTypedScope(values);
        TypedValue written = new TypedValueImpl(JavaDataTypes.LONG, 3L);

        assertEquals(JavaDataTypes.STRING, scope.getDataType("s"));
        scope.setValue("s", written);
        assertSame(written, values.get("s"));
        assertEquals(JavaDataTypes.LONG, scope.getDataType("s"));
    }

    @Test
    public void untypedScopeReadsThePrimaryMapThenTheFallback() {
        Map<String, Object> primary = new HashMap<String, Object>();
        // A key present in the primary map with a null value hides the fallback's value. It is the
        // key's presence, not a non-null value, that decides which map is read.
        primary.put("nothing", null);
        Map<String, Object> fallback = new HashMap<String, Object>();
        fallback.put("f", "fallback");
        fallback.put("nothing", "fallback");
        Scope<Object> scope = SimpleScopeFactory.newSimpleScope(primary, fallback);

        assertEquals("fallback", scope.getValue("f"));
        assertNull(scope.getValue("nothing"));
        assertTrue(scope.hasVariable("f"));

        // Writes go to the primary map only. The fallback keeps its value, which the new primary
        // entry now hides.
        scope.setValue("f", "primary");
        assertEquals("primary", scope.getValue("f"));
        assertEquals("primary", primary.get("f"));
        assertEquals("fallback", fallback.get("f"));

        try {
            // A scope over a single map throws for an unknown name and puts the name in the
            // message, while hasVariable just answers false.
            SimpleScopeFactory.newScope(primary).getValue("absent");
            fail();
        } catch (VariableNotFoundException e) {
            assertTrue(e.getMessage().contains("absent"));
        }
        assertFalse(scope.hasVariable("absent"));
    }
}
