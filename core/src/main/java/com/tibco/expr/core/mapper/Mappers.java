/*
 * Builds mappers that fill a target scope from expressions evaluated against a source scope,
 * pairing the i-th name with the i-th expression. The plain variant stores each result as is; the
 * typed variant first reads the target's current value for that name and converts the result to
 * that value's data type when the two differ.
 */
package com.tibco.expr.core.mapper;

import com.tibco.expr.core.Expression;
import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueConverter;

public class Mappers {

    private Mappers() {
        // not instantiable
    }

    public static <R> Mapper<Object> newSimpleMapper(String[] names, Expression<Object, Object, R>[] expressions) {
        return new SimpleMapper<R>(names, expressions);
    }

    public static <R> Mapper<TypedValue> newSimpleTypedMapper(String[] names, Expression<TypedValue, TypedValue, R>[] expressions, TypedValueConverter converter) {
        return new SimpleTypedMapper<R>(names, expressions, converter);
    }

    private static class SimpleMapper<R> implements Mapper<Object> {

        private final String[] names;
        private final Expression<Object, Object, R>[] expressions;

        private SimpleMapper(String[] names, Expression<Object, Object, R>[] expressions) {
            this.names = names;
            this.expressions = expressions;
        }

        @Override
        public void apply(Scope<Object> source, Scope<Object> target) {
            // Loops over names.length, so the expression array must be at least as long; values
            // are set in array order, so a repeated name keeps the last result.
            for(int i = 0; i < names.length; i++) {
                target.setValue(names[i], expressions[i].eval(source));
            }
        }
    }

    private static class SimpleTypedMapper<R> implements Mapper<TypedValue> {

        private final String[] names;
        private final Expression<TypedValue, TypedValue, R>[] expressions;
        private final TypedValueConverter converter;

        private SimpleTypedMapper(String[] names, Expression<TypedValue, TypedValue, R>[] expressions, TypedValueConverter converter) {
            this.names = names;
            this.expressions = expressions;
            this.converter = converter;
        }

        @Override
        public void apply(Scope<TypedValue> source, Scope<TypedValue> target) {
            for(int i = 0; i < names.length; i++) {
                String name = names[i];
                TypedValue value = expressions[i].eval(source);
                // The target must already hold a value under each name, since its data type drives
                // conversion; a null there makes this throw.
                DataType dataType = target.getValue(name).getDataType();
                // Compared through DataType equals, so types with matching ids skip the converter.
                if(!dataType.equals(value.getDataType())) {
                    value = converter.convert(dataType, value);
                }
                target.setValue(name, value);
            }
        }
    }
}
