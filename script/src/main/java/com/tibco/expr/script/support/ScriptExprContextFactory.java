/*
 * Provides the script context for expressions, holding engine, expression and global bindings that
 * a name is looked up in that order, plus an optional dereferencer character that sends a name
 * straight to the expression bindings. Bindings are supplied with setBindings; the engine and
 * expression bindings must be set before attributes are read or written, while the global bindings
 * may stay null and are then skipped. Each context has its own reader and writers, which default
 * to the standard input, output and error streams.
 */
package com.tibco.expr.script.support;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.script.Bindings;

/**
 * Factory for a context to meet the requirements for scripts within expressions.
 *
 */
public class ScriptExprContextFactory {

    private static class ScriptExprContextImpl implements ScriptExprContext {

        /**
         * EXPR_SCOPE (150) sits between the standard ENGINE_SCOPE (100) and GLOBAL_SCOPE (200), so
         * this list follows the same order that unscoped lookups use.
         */
        private static final List<Integer> SCOPES = Collections.unmodifiableList(Arrays.asList(ENGINE_SCOPE, EXPR_SCOPE, GLOBAL_SCOPE));
        /**
         * Reader and writers belong to this context, so setting one leaves every other context
         * unchanged.
         */
        private Writer writer = new PrintWriter(System.out, true);
        private Writer errorWriter = new PrintWriter(System.err, true);
        private Reader reader = new InputStreamReader(System.in);
        /**
         * Null means no dereferencer, so every name goes through the normal engine, expression,
         * global search.
         */
        private final Character dereferencer;
        private Bindings engineBindings;
        private Bindings exprBindings;
        private Bindings globalBindings;
        /**
         * Names that unscoped lookups never take from the expression bindings, so they can only
         * resolve from the engine or global bindings.
         */
        private final List<String> hiddenNames = Arrays.asList("importClass", "Package", "Function", "Packages");


        protected ScriptExprContextImpl(Character dereferencer) {
            this.dereferencer = dereferencer;
        }

        /**
         * Any scope other than the three above throws IllegalArgumentException; null bindings are
         * accepted and stored.
         */
        @Override
        public void setBindings(Bindings bindings, int scope) {
            switch (scope) {
                case ENGINE_SCOPE: engineBindings = bindings; break;
                case EXPR_SCOPE: exprBindings = bindings; break;
                case GLOBAL_SCOPE: globalBindings = bindings; break;
                default: throw new IllegalArgumentException("Invalid scope value.");
            }
        }

        private boolean isHiddenName(String key) {
            return hiddenNames.contains(key);
        }

        @Override
        public Object getAttribute(String key) {
            Object value;

            // With dereferencer '$', the key "$x" reads "x" from the expression bindings only,
            // even when the engine bindings hold "$x"; an empty key throws
            // StringIndexOutOfBoundsException when a dereferencer is set.
            if (dereferencer != null && key.charAt(0) == dereferencer) {
                value = exprBindings.get(key.substring(1));
            } else {
                // Engine bindings come first, so a temporary variable made by the script hides an
                // expression variable with the same name.
                if (engineBindings.containsKey(key)) {
                    value = engineBindings.get(key);
                } else if (!isHiddenName(key) && exprBindings.containsKey(key)) {
                    value = exprBindings.get(key);
                } else {
                    // A null result means either not found or stored as null; getAttributesScope
                    // tells these apart.
                    if (globalBindings != null && globalBindings.containsKey(key)) {
                        value = globalBindings.get(key);
                    } else {
                        value = null;
                    }
                }
            }
            return value;
        }

        @Override
        public Object getAttribute(String key, int scope) {
            Object value;
            switch (scope) {
                case ENGINE_SCOPE: value = engineBindings.get(key); break;
                // Stripping lets "$x" and "x" address the same expression entry, while the engine
                // and global scopes use the key exactly as given.
                case EXPR_SCOPE: value = exprBindings.get(stripDereferencer(key)); break;
                // Without global bindings this returns null instead of throwing.
                case GLOBAL_SCOPE: value = globalBindings == null ? null : globalBindings.get(key); break;
                default: throw new IllegalArgumentException("Invalid scope value.");
            }
            return value;
        }

        @Override
        public Object removeAttribute(String key, int scope) {
            Object value;
            switch (scope) {
                case ENGINE_SCOPE: value = engineBindings.remove(key); break;
                case EXPR_SCOPE: value = exprBindings.remove(stripDereferencer(key)); break;
                // Without global bindings nothing is removed and null is returned.
                case GLOBAL_SCOPE: value = globalBindings == null ? null : globalBindings.remove(key); break;
                default: throw new IllegalArgumentException("Invalid scope value.");
            }
            return value;
        }

        @Override
        public void setAttribute(String key, Object value, int scope) {
            switch (scope) {
                case ENGINE_SCOPE: engineBindings.put(key, value); break;
                case EXPR_SCOPE: exprBindings.put(stripDereferencer(key), value); break;
                // Without global bindings the value is dropped silently.
                case GLOBAL_SCOPE: if (globalBindings != null) { globalBindings.put(key, value); } break;
                default: throw new IllegalArgumentException("Invalid scope value.");
            }
        }

        @Override
        public int getAttributesScope(String key) {
            final int scope;
            // Follows the same order as getAttribute and returns -1 when nothing matches; a
            // dereferenced key yields EXPR_SCOPE without checking that the name exists.
            if (dereferencer != null && key.charAt(0) == dereferencer) {
                scope = EXPR_SCOPE;
            } else {
                if (engineBindings.containsKey(key)) {
                    scope = ENGINE_SCOPE;
                } else if (!isHiddenName(key) && exprBindings.containsKey(key)) {
                    scope = EXPR_SCOPE;
                } else {
                    if (globalBindings == null) {
                        scope = -1;
                    } else if (globalBindings.containsKey(key)) {
                        scope = GLOBAL_SCOPE;
                    } else {
                        scope = -1;
                    }
                }
            }
            return scope;
        }

        @Override
        public Bindings getBindings(int scope) {
            Bindings b;
            switch (scope) {
                case ENGINE_SCOPE: b = this.engineBindings; break;
                case EXPR_SCOPE : b = this.exprBindings; break;
                case GLOBAL_SCOPE : b = this.globalBindings; break;
                default: throw new IllegalArgumentException("Invalid scope value.");
            }
            return b;
        }

        @Override
        public List<Integer> getScopes() {
            // One immutable list shared by every context.
            return SCOPES;
        }

        @Override
        public void setReader(Reader reader) {
            this.reader = reader;
        }

        @Override
        public Reader getReader() {
            return reader;
        }

        @Override
        public void setWriter(Writer writer) {
            this.writer = writer;
        }

        @Override
        public Writer getWriter() {
            return writer;
        }

        @Override
        public void setErrorWriter(Writer writer) {
            this.errorWriter = writer;
        }

        @Override
        public Writer getErrorWriter() {
            return errorWriter;
        }

        /**
         * Removes exactly one leading dereferencer, so with '$' the key "$$x" becomes "$x"; keys
         * without it are returned unchanged.
         */
        private String stripDereferencer(String key) {
            final String name;
            if (dereferencer != null && key.charAt(0) == dereferencer) {
                name = key.substring(1);
            } else {
                name = key;
            }
            return name;
        }

        @Override
        public Character getDereferencer() {
            return dereferencer;
        }
    }

    private ScriptExprContextFactory() {
    }

    /**
     * Context with no dereferencer; its bindings must still be set before use.
     */
    public static ScriptExprContext newScriptContext() {
        return new ScriptExprContextImpl(null);
    }

    /**
     * The character is boxed and kept for the life of the context.
     */
    public static ScriptExprContext newScriptContext(char dereferencer) {
        return new ScriptExprContextImpl(dereferencer);
    }
}
