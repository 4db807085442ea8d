/*
 * Checks the data type model: id lookup in the Java and XML type enums, equality and hashing of
 * DataType values by id alone, the names and string forms of XmlDataTypeImpl, and the value
 * equality of TypeNameImpl. Each test builds its own values, so no state is shared and the tests
 * can run in any order.
 */
package com.tibco.expr.core.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;

import java.util.Arrays;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.junit.Test;

public class DataTypesTest {

    @Test
    public void fromIdGivesAssignedIdsAndNullOutsideOrInGaps() {
        // Java ids run from 1 for BYTE to 100 for LIST. fromId gives null below and above that
        // range and in unassigned gaps inside it, as 10 shows. It also gives null for 1000, which
        // is an XML id.
        assertSame(JavaDataTypes.BYTE, JavaDataTypes.fromId(1));
        assertSame(JavaDataTypes.LIST, JavaDataTypes.fromId(100));
        assertNull(JavaDataTypes.fromId(0));
        assertNull(JavaDataTypes.fromId(101));
        assertNull(JavaDataTypes.fromId(10));
        assertNull(JavaDataTypes.fromId(1000));

        // XML ids start at 1000 with STRING and end at 1100 with LIST, so the two enums' ranges do
        // not overlap; 1044 is a gap, and 3, a Java id, is not found here.
        assertSame(XmlDataTypes.STRING, XmlDataTypes.fromId(1000));
        assertSame(XmlDataTypes.LIST, XmlDataTypes.fromId(1100));
        assertNull(XmlDataTypes.fromId(999));
        assertNull(XmlDataTypes.fromId(1101));
        assertNull(XmlDataTypes.fromId(1044));
        assertNull(XmlDataTypes.fromId(3));
    }

    @Test
    public void equalityFollowsTheIdAcrossImplementations() {
        // This DataTypeImpl has id 3 but an unrelated system name and type name, yet toTypeEnum
        // still gives JavaDataTypes.INTEGER and equals accepts it, so both go by the id.
        DataType javaInteger = new DataTypeImpl(3, "other", new TypeNameImpl<String>("x", "y"), false);
        assertSame(JavaDataTypes.INTEGER, JavaDataTypes.toTypeEnum(javaInteger));
        // XmlDataTypes.INTEGER carries an XML id, so the Java lookup finds nothing for it.
        assertNull(JavaDataTypes.toTypeEnum(XmlDataTypes.INTEGER));
        assertTrue(javaInteger.equals(JavaDataTypes.INTEGER));
        assertFalse(javaInteger.equals(new DataTypeImpl(4, "other", new TypeNameImpl<String>("x", "y"), false)));
        // A String is never equal, even when its text is the id.
        assertFalse(javaInteger.equals("3"));
        // Two instances with id 3 but different names collapse into one set entry, so hashCode
        // must follow the id only, just as equals does.
        assertEquals(1, new HashSet<DataType>(Arrays.asList(javaInteger,
                new DataTypeImpl(3, "JAVA", new TypeNameImpl<String>("a", "b"), false))).size());

        // Every pair of a Java and an XML enum constant is checked: their ids differ, so a
        // Java-side DataTypeImpl never equals an XML constant.
        for (JavaDataTypes javaType : JavaDataTypes.values()) {
            for (XmlDataTypes xmlType : XmlDataTypes.values()) {
                assertNotEquals(javaType.getId(), xmlType.getId());
                assertFalse(new DataTypeImpl(javaType.getId(), "JAVA", javaType.getTypeName(), false).equals(xmlType));
            }
        }
    }

    @Test
    public void xmlDataTypeImplNamesItsSpaceAndTellsElementsFromTypes() {
        // The last constructor flag picks element over type: true gives the XmlElement form of
        // toString, false the XmlDataType form.
        XmlDataTypeImpl unspaced = new XmlDataTypeImpl(2000, new TypeNameImpl<String>("NOT_SPECIFIED", "foo"), false, true);
        XmlDataTypeImpl spaced = new XmlDataTypeImpl(2001, new TypeNameImpl<String>("urn:a", "bar"), false, false);

        // The space NOT_SPECIFIED becomes the empty namespace in the QName but is printed as
        // written by toString.
        assertEquals(new QName("", "foo"), unspaced.getName());
        assertEquals(new QName("urn:a", "bar"), spaced.getName());
        assertEquals("XML", spaced.getTypeSystemName());
        assertEquals("XmlElement[NOT_SPECIFIED:foo]", unspaced.toString());
        assertEquals("XmlDataType[urn:a:bar]", spaced.toString());
    }

    @Test
    public void typeNamesWithEqualSpaceAndLocalNameAreEqual() {
        // Equality and hashCode cover both the space and the local name. A null space is allowed
        // and equals another null space, but not a space that is set.
        assertEquals(new TypeNameImpl<String>("s", "n"), new TypeNameImpl<String>("s", "n"));
        assertEquals(new TypeNameImpl<String>("s", "n").hashCode(), new TypeNameImpl<String>("s", "n").hashCode());
        assertEquals(new TypeNameImpl<String>(null, "n"), new TypeNameImpl<String>(null, "n"));
        assertEquals(new TypeNameImpl<String>(null, "n").hashCode(), new TypeNameImpl<String>(null, "n").hashCode());
        assertNotEquals(new TypeNameImpl<String>(null, "n"), new TypeNameImpl<String>("s", "n"));
        assertNotEquals(new TypeNameImpl<String>("s", "n"), new TypeNameImpl<String>("s", "m"));
    }
}
