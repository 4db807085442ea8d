/*
 * Builds javax.script Bindings of two kinds: one that reads and writes through an expression
 * Scope, converting values with a ValueBridge and keeping names the scope lacks in a private local
 * map, and one that accepts changes until it is locked and then refuses them. Callers obtain
 * instances only through the static factory methods, and lockBindings has an effect only on
 * bindings made by newLockableBindings.
 */
package com.tibco.expr.script.support;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.util.ValueBridge;
import com.tibco.expr.script.support.utilities.JsXmlGregrorianCalendar;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.SimpleBindings;
import javax.xml.datatype.XMLGregorianCalendar;

public class BindingsFactory {

    /**
     * Bindings backed by a Scope: names the scope knows are read and written there through the
     * bridge, and any other name is kept in locals.
     */
    private static class ScopeBindings<V> extends SimpleBindings {

        private final Scope<V> scope;
        private final ValueBridge<V> bridge;
        /**
         * Values for names the scope has no variable for, stored exactly as given with no bridge
         * conversion, and held only by this bindings object.
         */
        private HashMap<String, Object> locals = new HashMap<>();

        ScopeBindings(Scope<V> scope, ValueBridge<V> bridge) {
            this.scope = scope;
            this.bridge = bridge;
        }

        @Override
        public boolean containsKey(Object key) {
            // The key is cast to String, so a non-String key throws ClassCastException; a name
            // counts as present if either the scope or the local map has it.
            if (scope.hasVariable((String)key) || locals.containsKey(key)){
                return true;
            }
            return false;
        }

        @Override
        public Object get(Object key) {
            final String name = (String)key;
            // Locals are consulted before the scope, so a local value is returned without any
            // bridge conversion or calendar wrapping.
            if (locals.containsKey(name)) {
                return locals.get(key);
            }
            // Any other name is read from the scope and converted by bridge.toValue before being
            // handed to the script.
            final Object value = bridge.toValue(scope.getValue(name));

            //wrap XMLGregorianCalendar values with JsXmlGregrorianCalendar instances
            if (value instanceof XMLGregorianCalendar) {
                // A value that is already a JsXmlGregrorianCalendar is returned as is, so it is
                // never wrapped twice; other calendars get a fresh wrapper on every read.
                return value instanceof JsXmlGregrorianCalendar ? value : new JsXmlGregrorianCalendar((XMLGregorianCalendar) value);
            }

            return value;
        }

        @Override
        public Object put(String key, Object value) {
            // Existing scope variables receive the value converted by bridge.fromValue, while new
            // names go to locals unconverted; the method returns the value just stored, not any
            // previous one.
            if (scope.hasVariable(key)) {
                scope.setValue(key, bridge.fromValue(key, value));
            } else {
                locals.put(key, value);
            }
            return value;
        }
    }

    /**
     * Behaves as plain SimpleBindings until lock is called; from then on put, remove, clear and
     * putAll throw RuntimeException and the views are unmodifiable, and nothing here unlocks it
     * again.
     */
    private static class LockableBindings extends SimpleBindings {
        private boolean locked = false;
        public LockableBindings() {
        }
        public void lock() {
            locked = true; 
        }
        public Object get(Object key) {
            return super.get(key);
        }
        public boolean containsKey(Object key) {
            return super.containsKey(key);
        }
        public Object put(String name, Object value) {
            if (locked) {
                throw new RuntimeException("Binding is locked");
            } else {
                return super.put(name, value);
            }
        }
        public Object remove(Object key) {
            if (locked) {
                throw new RuntimeException("Binding is locked");
            } else {
                return super.remove(key);
            }
        }
        public void clear() {
            if (locked) {
                throw new RuntimeException("Binding is locked");
            } else {
                super.clear();
            }
        }
        public Collection<Object> values() {
            if (locked) {
                return Collections.unmodifiableCollection(super.values());
            } else {
                return super.values();
            }
        }
        public Set<Entry<String,Object>> entrySet() {
            if (locked) {
                // Wrapped as an unmodifiable map's view, so the entries refuse setValue too.
                final Set<Entry<String,Object>> entries = super.entrySet();
                // The anonymous map supplies only entrySet, which is all the unmodifiable wrapper
                // reads to build its own entry view over the same entries.
                return Collections.unmodifiableMap(new AbstractMap<String,Object>() {
                    public Set<Entry<String,Object>> entrySet() {
                        return entries;
                    }
                }).entrySet();
            } else {
                return super.entrySet();
            }
        }
        public void putAll(Map<? extends String,? extends Object> toMerge) {
            if (locked) {
                throw new RuntimeException("Binding is locked");
            } else {
                super.putAll(toMerge);
            }
        }
        public Set<String> keySet() {
            if (locked) {
                return Collections.unmodifiableSet(super.keySet());
            } else {
                return super.keySet();
            }
        }
    }

    private BindingsFactory() {
        //private constructor for utility class
    }

    /**
     * Each call returns a new bindings object with empty locals; the scope and bridge passed in
     * are shared with the caller, not copied.
     */
    public static <V> Bindings newBindings(Scope<V> scope, ValueBridge<V> bridge) {
        return new ScopeBindings<>(scope, bridge);
    }

    public static Bindings newLockableBindings() {
        return new LockableBindings();
    }

    /**
     * Any Bindings not made by newLockableBindings is left as it is, with no error.
     */
    public static void lockBindings(Bindings b) {
        if (b instanceof LockableBindings) {
            ((LockableBindings)b).lock();
        }
    }


}
