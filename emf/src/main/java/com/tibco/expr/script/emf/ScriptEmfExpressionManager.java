/*
 * Singleton script expression manager whose factories create EMF-aware script expressions. Each
 * expression builds a lockable global bindings set, both when constructed and again after
 * deserialization. That set holds the MathContext and RoundingMode classes when the source
 * mentions them, the EFactory registered for each configured namespace, and each configured enum
 * class; the source is then compiled when the engine is Compilable. On eval, bindings built from
 * the caller's scope are placed in the expression scope above these globals, the compiled script
 * or the raw source is run, and a non-null result is converted through the language's engine
 * bridge. The manager also registers EmfScriptUtil as the shared "ScriptUtil" utility.
 */
package com.tibco.expr.script.emf;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.util.EvalAware;
import com.tibco.expr.core.util.ValueBridge;
import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.core.util.exception.ExpressionEvalException;
import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.ScriptExpressionManager;
import com.tibco.expr.script.emf.support.utilities.EmfScriptUtil;
import com.tibco.expr.script.emf.util.ScriptConfig;
import com.tibco.expr.script.emf.util.ScriptEnumInfo;
import com.tibco.expr.script.emf.util.ScriptFactoryInfo;
import com.tibco.expr.script.support.BindingsFactory;
import com.tibco.expr.script.support.ScriptExprContext;
import com.tibco.expr.script.util.ScriptLangSpec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;

@Deprecated
public class ScriptEmfExpressionManager extends ScriptExpressionManager {

    /**
     * Singleton instance of this class.
     */
    private static final ScriptEmfExpressionManager INSTANCE = new ScriptEmfExpressionManager();

    /**
     * Default constructor.
     */
    protected ScriptEmfExpressionManager() {
    }

    /**
     * Returns the instance of the script manager.
     * 
     * @return the instance of the script manager
     */
    public static ScriptEmfExpressionManager getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        // Also serves as the service PID when the bundle activator registers this manager.
        return "EMF";
    }

    @Override
    protected void registerSystemUtilities() {
        // The inherited registration runs first; the EMF utility is then added under the
        // "ScriptUtil" key, so scripts reach copy and copyAll through that name.
        super.registerSystemUtilities();
        SHARED_UTILS.put("ScriptUtil", EmfScriptUtil.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScriptEmfExpressionFactory<Object> newScriptExprFactory(final ScriptLangSpec scriptLang, final String utilPackage) {
        // Object-typed factory that passes values through the object bridge; utilPackage is handed
        // to every expression it creates, which later uses it to look up its utilities.
        return new ScriptEmfExpressionFactoryImpl<Object>(utilPackage, scriptLang, ValueBridges.newObjectBridge());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <V> ScriptEmfExpressionFactory<V> newScriptExprFactory(final ScriptLangSpec scriptLang, final ValueBridge<V> bridge, final String utilPackage) {
        return new ScriptEmfExpressionFactoryImpl<V>(utilPackage, scriptLang, bridge);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public ScriptEmfExpressionFactory<Object> newScriptExprFactory(final ScriptLangSpec scriptLang) {
        // Same as the two-argument form above but with a null utility package; the bridged variant
        // below does likewise.
        return new ScriptEmfExpressionFactoryImpl<Object>(null, scriptLang, ValueBridges.newObjectBridge());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public <V> ScriptEmfExpressionFactory<V> newScriptExprFactory(final ScriptLangSpec scriptLang, final ValueBridge<V> bridge) {
        return new ScriptEmfExpressionFactoryImpl<V>(null, scriptLang, bridge);
    }

    /**
     * Default implementation of {@link ScriptEmfExpressionFactory}.
     *
     * @param <V>   value type
     */
    protected static class ScriptEmfExpressionFactoryImpl<V> extends ScriptExprFactoryImpl<V> implements ScriptEmfExpressionFactory<V>  {

        protected ScriptEmfExpressionFactoryImpl(String utilPackage, final ScriptLangSpec scriptLang, final ValueBridge<V> bridge) {
            super(utilPackage, scriptLang, bridge);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScriptExpression<V> newExpression(final String expr) {
            // Without a config the expression binds no factories or enums, only MathContext or
            // RoundingMode when its source names them.
            return new ScriptEmfExpressionImpl<V>(m_utilPackage, m_langSpec, expr, m_valueBridge);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScriptExpression<V> newExpression(final String expr, final ScriptConfig configData) {
            // The expression keeps this config and writes it when it is serialized.
            return new ScriptEmfExpressionImpl<V>(m_utilPackage, m_langSpec, expr, m_valueBridge, configData);
        }

    }

    /**
     * Default EMF script expression implementation.
     *
     * @param <V>   expression value type
     */
    protected static class ScriptEmfExpressionImpl<V> extends ScriptExpressionImpl<V> {

        private static final long serialVersionUID = 1L;

        /**
         * The only state this class writes itself; init reads it to decide which factories and
         * enums to bind.
         */
        private ScriptConfig m_configData;

        /**
         * Global bindings prepared by factories configuration
         */
        protected transient Bindings globalBindings;

        protected ScriptEmfExpressionImpl(final String utilPackage, final ScriptLangSpec scriptLang, final String expr,
                final ValueBridge<V> bridge, final ScriptConfig configData) {
            super(utilPackage, scriptLang, expr, bridge);
            m_configData = configData;
            // init runs last because it reads m_configData and the source text; an unresolved
            // factory, a missing enum class or a compile error makes construction throw.
            init();
        }

        /**
         * Initializes the expression.
         */
        protected void init() {
            // A new set is created on each init; that same set is then attached as the global
            // scope on every eval of this expression.
            globalBindings = BindingsFactory.newLockableBindings();

            // add MathContext and RoundingMode if needed
            if (m_exprRepresentation.contains("MathContext")) {
                globalBindings.put("MathContext", MathContext.class);
            }
            // A plain substring test: source such as "x.setScale(2, RoundingMode.HALF_UP)" binds
            // RoundingMode, and so does a match inside a longer name or a string literal.
            if (m_exprRepresentation.contains("RoundingMode")) {
                globalBindings.put("RoundingMode", RoundingMode.class);
            }

            // bind factories and enums using scripting names (variables name) as key
            if (m_configData != null) {
                // Factories are bound before enums because the enum loop reads a factory back from
                // globalBindings to pick a class loader. A namespace URI with no EFactory in the
                // global EPackage registry aborts init with a RuntimeException naming the factory
                // info.
                for (ScriptFactoryInfo fact : m_configData.getScriptFactories()) {
                    // resolve factory from its EPackage NsURI
                    EFactory eFactory = EPackage.Registry.INSTANCE.getEFactory(fact.getNamespace());
                    if (eFactory != null) {
                        globalBindings.put(fact.getName(), eFactory);
                    } else {
                        throw new RuntimeException(String.format("Factory [%s] not initialized", fact));
                    }
                }

                for (ScriptEnumInfo anEnum : m_configData.getScriptEnums()) {
                    // get a factory of the same package if any
                    ScriptFactoryInfo factory = m_configData.findFactoryByPackage(anEnum.getClassPackageName());
                    // An enum whose package matches a configured factory's class package is loaded
                    // with the class loader of that bound EFactory instance, so both come from the
                    // same loader.
                    Class<?> clazz = null;
                    if (factory != null) {
                        ClassLoader cl = globalBindings.get(factory.getName()).getClass().getClassLoader();
                        try {
                            clazz = cl.loadClass(anEnum.getCanonicalClassName());
                        } catch (ClassNotFoundException e) {
                            // A missing class is reported as an evaluation error on this
                            // expression's source.
                            throw new ExpressionEvalException(m_exprRepresentation, e);
                        }
                    } else {
                        try {
                            // With no matching factory, the thread context class loader is tried
                            // first, then this class's own loader.
                            if (Thread.currentThread().getContextClassLoader() != null) {
                                clazz = Thread.currentThread().getContextClassLoader().loadClass(anEnum.getCanonicalClassName());
                            } else {
                                clazz = this.getClass().getClassLoader().loadClass(anEnum.getCanonicalClassName());
                            }
                        } catch (ClassNotFoundException e) {
                            throw new ExpressionEvalException(m_exprRepresentation, e);
                        }
                    }
                    // clazz is non-null here because loadClass either returns a class or throws,
                    // and both catch blocks rethrow.
                    globalBindings.put(anEnum.getName(), clazz);
                }
            }

            // Compilation uses the engine that the EMF singleton holds for this language.
            ScriptEngine scriptEngine = ScriptEmfExpressionManager.getInstance().getScriptEngine(m_langSpec);

            // For engines that are not Compilable nothing is assigned here, and eval interprets
            // the source text on every call instead.
            if (scriptEngine instanceof Compilable) {
                try {
                    m_compiledScript = ((Compilable) scriptEngine).compile(m_exprRepresentation);
                } catch (ScriptException e) {
                    throw new ExpressionEvalException(m_exprRepresentation, e);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        protected Map<String, Object> getUtilities() {
            // Utilities are looked up on the EMF singleton by this expression's utility package.
            return ScriptEmfExpressionManager.getInstance().getUtilities(m_utilPackage);
        }

        protected ScriptEmfExpressionImpl(final String utilPackage, final ScriptLangSpec scriptLang, final String expr, final ValueBridge<V> bridge) {
            // Chains to the full constructor with no config, so init still runs.
            this(utilPackage, scriptLang, expr, bridge, null);
        }

        /**
         * {@inheritDoc}
         */
        public Object eval(Scope<V> scope) {
            ValueBridge<V> vBridge = ScriptEmfExpressionManager.wrapValueBridge(m_langSpec, m_valueBridge);
            ScriptExprContext context = getScriptContext();

            // Bindings are created anew on each call from the caller's scope, with the bridge
            // wrapped for this language.
            Bindings bindings = BindingsFactory.newBindings(scope, vBridge);
            // the expression scope lies between the engine and global scopes
            context.setBindings(bindings, ScriptExprContext.EXPR_SCOPE);
            context.setBindings(globalBindings, ScriptExprContext.GLOBAL_SCOPE);

            // delegate script value converter to the language if any
            ValueBridge<?> scriptEngineBridge = ScriptEmfExpressionManager.getScriptEngineBridge(m_langSpec);

            try {
                ScriptEngine engine = ScriptExpressionManager.getInstance().getScriptEngine(m_langSpec);
                Object result;

                // The compiled form from init is preferred; the source string is evaluated only
                // when nothing was compiled.
                if (m_compiledScript != null) {
                    result = m_compiledScript.eval(context);
                } else {
                    result = engine.eval(m_exprRepresentation, context);
                }
                // A null result is returned as is; any other value goes through the language's
                // engine bridge, called with a null first argument.
                if (result != null) {
                    result = scriptEngineBridge.fromValue(null, result);
                }

                // Bindings that track evaluation are told it finished, and only when the script
                // ran without a ScriptException.
                if (bindings instanceof EvalAware) {
                    ((EvalAware) bindings).evalComplete();
                }

                return result;

            } catch (ScriptException e) {
                // Script errors surface as ExpressionEvalException carrying the source text.
                throw new ExpressionEvalException(m_exprRepresentation, e);
            }
        }

        /**
         * Writes only the config; globalBindings is transient and is rebuilt from the config by
         * readObject.
         */
        private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
            out.writeObject(m_configData);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            m_configData = (ScriptConfig) in.readObject();
            // init is called after the config is read because it iterates the config's factories
            // and enums, rebuilds the bindings and recompiles the source.
            init();
        }
    }
}
