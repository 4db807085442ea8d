package com.tibco.expr.script;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.util.EvalAware;
import com.tibco.expr.core.util.ValueBridge;
import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.core.util.exception.ExpressionEvalException;
import com.tibco.expr.script.support.BindingsFactory;
import com.tibco.expr.script.support.ScriptExprContext;
import com.tibco.expr.script.support.ScriptExprContextFactory;
import com.tibco.expr.script.support.engine.RhinoObjectValueBridge;
import com.tibco.expr.script.support.osgi.OSGiScriptEngineManager;
import com.tibco.expr.script.support.utilities.DateTimeUtil;
import com.tibco.expr.script.support.utilities.LogUtil;
import com.tibco.expr.script.support.utilities.ScriptUtil;
import com.tibco.expr.script.util.Compilable;
import com.tibco.expr.script.util.ScriptLangSpec;
import com.tibco.expr.script.util.ScriptSpecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.datatype.DatatypeConstants;

/**
 * The ScriptExpressionManager class manages script-based expressions and acts
 * as a factory for creating those expressions. 
 *
 *
 *
 * @see com.tibco.expr.script.ScriptExpression  ScriptExpression
 */

public class ScriptExpressionManager {

    /**
     * A memory-efficient ScriptExpression 
     */
	protected static class ScriptExpressionImpl<V>
        implements ScriptExpression<V>,  Compilable, Serializable {

        private static final long serialVersionUID = 1L;

        //fields
        protected String m_exprRepresentation;
        protected ScriptLangSpec m_langSpec;
        protected ValueBridge<V> m_valueBridge;
        protected transient CompiledScript m_compiledScript;
        protected transient Bindings engineBindings;
        protected String m_utilPackage;
        
        /**
         * Prevent the instantiation of a ScriptExpression directly.
         * A ScriptExpressionFactory can be used to create expressions
         */
        protected ScriptExpressionImpl(
          String utilPackage,
          ScriptLangSpec langSpec,
          String exprRepresentation,
          ValueBridge<V> valueBridge)
        {
            m_langSpec = langSpec;
            m_exprRepresentation = exprRepresentation;
            m_valueBridge = valueBridge;
            m_utilPackage = utilPackage;
            
            initBindings();
            
        }
        
        /**
         * Utilities are bound under their registered names, and the DatatypeConstants class is
         * exposed as well. A utility registered under the name "DatatypeConstants" replaces that
         * entry because it is put later.
         */
        private void initBindings()
        {
            engineBindings = BindingsFactory.newLockableBindings();
            

            engineBindings.put("DatatypeConstants", DatatypeConstants.class);
            Map<String, Object> utilities = getUtilities();
            if (utilities != null) {
                for (Map.Entry<String, Object> entry : utilities.entrySet()) {
                    engineBindings.put(entry.getKey(), entry.getValue());
                }
            } else {
                // This branch runs only when getUtilities returns null, which the shown manager
                // never does; it then exposes just ScriptUtil.
                engineBindings.put("ScriptUtil", ScriptUtil.getInstance());
            }
        }
        
        /*
         * Returns a map of functions to expose to the script engine
         */
        protected Map<String, Object> getUtilities() {
            // The merged map is read once, when bindings are built, so utilities registered or
            // removed later are not seen by this expression until it is deserialized again.
            return ScriptExpressionManager.getInstance().getUtilities(m_utilPackage);
        }

        /**
         * Each call returns a new context with the shared engineBindings in the engine scope;
         * callers get no per-call copy of the utilities.
         */
        public ScriptExprContext getScriptContext() {
            ScriptExprContext scriptExprContext =
              ScriptExprContextFactory.newScriptContext('$');
            scriptExprContext.setBindings(engineBindings, ScriptExprContext.ENGINE_SCOPE);
            return scriptExprContext;
        }
        
        /**
         * Compiles with the engine cached for m_langSpec. Engines that are not
         * javax.script.Compilable are rejected rather than falling back to interpretation; the
         * expression still evaluates uncompiled if compile is never called.
         */
        public void compile() {
            ScriptEngine scriptEngine = 
              ScriptExpressionManager.getInstance().getScriptEngine(m_langSpec);
            if (scriptEngine instanceof javax.script.Compilable) {
              javax.script.Compilable compilable = 
                (javax.script.Compilable)scriptEngine;
              try {
                m_compiledScript = compilable.compile(m_exprRepresentation);
              }
              catch (ScriptException se) {
                throw new ExpressionEvalException(m_exprRepresentation, se);
              } 
            }
            else {
              throw new ExpressionEvalException(
                m_exprRepresentation, 
                "Compile Not Supported by ScriptEngine: "+
                 scriptEngine.getFactory().getEngineName());
            }
        }

        public Object eval(Scope<V> context) {
            ValueBridge bridge = wrapValueBridge(m_langSpec, m_valueBridge);
            
            // A fresh context is built on each call, so concurrent evals of one expression share
            // only engineBindings and the compiled script, not the per-call variable bindings.
            ScriptExprContext scriptExprContext = getScriptContext() ;
            Bindings bindings = 
              BindingsFactory.newBindings(context, bridge);
            // The expression scope is below the engine scope set by getScriptContext, so a utility
            // binding with the same name as a scope variable is looked up first; per-call variables
            // only fill names the utilities leave free.
            scriptExprContext.setBindings(bindings, ScriptExprContext.EXPR_SCOPE);

            try {
              Object result;
              if (m_compiledScript != null) {
                result = m_compiledScript.eval(
                  scriptExprContext);
              }
              else {
                result = 
                  ScriptExpressionManager.getInstance().
                    getScriptEngine(m_langSpec).eval(
                      m_exprRepresentation, scriptExprContext);
              }
              
              
              // A null result skips the engine bridge and is returned as is. A non-null result is
              // converted with the engine bridge only, not with m_valueBridge.
              if (result != null) {
                ValueBridge langBridge = 
                  ScriptExpressionManager.getScriptEngineBridge(m_langSpec);
                if (langBridge != null) {
                  result = langBridge.fromValue(null, result);
                }
              }
			   // evalComplete runs only on success. When the script throws, control goes to the
			   // catch block and it is skipped.
			   if (bindings instanceof EvalAware)
              	( (EvalAware) bindings) .evalComplete();
              return result;
            }
            catch (ScriptException ex) {
             throw new ExpressionEvalException(m_exprRepresentation, ex);
            }            
        }
        
        public String getExprRepresentation() {
            return m_exprRepresentation;
       }

       /**
        * The boolean flag lets a null package round-trip, since writeUTF cannot write null. Any
        * change to this layout must be matched in readObject.
        */
       private void writeObject(ObjectOutputStream out) 
         throws IOException, ClassNotFoundException {
         out.writeUTF(m_exprRepresentation);
         out.writeObject(m_langSpec);
         out.writeObject(m_valueBridge);
         if (m_utilPackage != null) {
             out.writeBoolean(true);
             out.writeUTF(m_utilPackage);
         }
         else {
             out.writeBoolean(false);
         }
       }

       /**
        * Restores fields in the order writeObject wrote them: UTF expression, lang spec, value
        * bridge, then a flag and the optional package name. The compiled script and bindings are
        * transient, so bindings are rebuilt here and the script stays uncompiled, so eval
        * interprets the source until compile() is called again.
        */
       private void readObject(java.io.ObjectInputStream stream) 
         throws IOException, ClassNotFoundException {
         m_exprRepresentation = stream.readUTF();
         m_langSpec = (ScriptLangSpec)stream.readObject();
         m_valueBridge = (ValueBridge<V>)stream.readObject();
         if (stream.readBoolean()) {
             m_utilPackage = stream.readUTF();
         }
         initBindings();
       }

    }

    /**Map of shared utils. Utils are added to this map via
     * {@link #registerUtility(String, String, Object)}. There are some default utils here
     * like ScriptUtil and DateTimeUtil added in {@link #registerSystemUtilities()}.
     */
    protected final Map<String, Object> SHARED_UTILS =
            new HashMap<String, Object>();

    /**Map of "package-specific" utilities. Registration of utils to this map
     * is done by passing a package name as the first argument to {@link #registerUtility(String, String, Object)}.
     */
    private final Map<String, Map<String, Object>> utilitiesByPackage =
            new HashMap<String, Map<String, Object>>();

    /**
     * Eager singleton: system utilities are registered once during class initialization, before
     * any caller can reach getInstance.
     */
    private static final ScriptExpressionManager INSTANCE =
      new ScriptExpressionManager();

    protected short m_managerType;

    public static ScriptExpressionManager getInstance() {
        return INSTANCE;
    }

    public String getName() {
        return "Script";
    }

    //******************************************************************
    //Constructor
    //******************************************************************

    protected ScriptExpressionManager() {
      super();
      registerSystemUtilities();
    }

    protected void registerSystemUtilities() {

      //register ScriptUtil instance
      SHARED_UTILS.put("ScriptUtil", ScriptUtil.getInstance());

  // DateTimeUtil
    SHARED_UTILS.put("DateTimeUtil", DateTimeUtil.newInstance());

  //log
    SHARED_UTILS.put("Log", LogUtil.getInstance());

    }
    
	/**
	 * Only "ScriptUtil" and "DateTimeUtil" are protected, compared ignoring case. "Log", which
	 * registerSystemUtilities adds, can still be unregistered.
	 */
	protected boolean isSystemUtil(String name) {
		if ("ScriptUtil".equalsIgnoreCase(name)) {
			return true;
		}
		if ("DateTimeUtil".equalsIgnoreCase(name)) {
			return true;
		}
		return false;
	}

    /**
     * Removes a utility object from the list of all registered utilities
	 * @throws IllegalArgumentException if a shared system utility is named
     */
    public synchronized void unregisterUtility(final String packageName,
                                               final String name) {
    	// A null package means the shared map. Removing a name that is not present is a no-op, as
    	// is naming an unknown package.
    	if (packageName == null) {
    		if (isSystemUtil(name)) {
    			throw new IllegalArgumentException("Can't unregister a system utility");
    		}
    		SHARED_UTILS.remove(name);
    		return;
    	}
    	final Map<String, Object> map = this.utilitiesByPackage.get(packageName);
    	if (map == null) {
    		return;
    	}
    	map.remove(name);
        
    }

    /**
     * Adds utility object to the list of all registered utilities
     */
    public synchronized void registerUtility(final String packageName, final String name,
                                             final Object utilityObject) {
    	Map<String, Object> map = null;
    	if (packageName == null) {
    		map = this.SHARED_UTILS;
    	} else {
    		map = this.utilitiesByPackage.get(packageName);
    		if (map == null) {
    			map = new HashMap<String, Object>();
    			this.utilitiesByPackage.put(packageName, map);
    		}
    	}
    	// Duplicates are rejected per map, so a package may reuse a shared name. In getUtilities
    	// the package entry then shadows the shared one.
    	if (map.containsKey(name)) {
    		throw new IllegalStateException("Utility already registered");
    	}
    	map.put(name, utilityObject);
    }

	public synchronized Object getUtility(final String packageName, final String name) {
		Object ret = null;
		if (packageName == null) {
			ret = this.SHARED_UTILS.get(name);
		} else {
			final Map<String, Object> map = this.utilitiesByPackage.get(packageName);
			if (map != null) {
				ret = map.get(name);
			}
		}
		return ret;
	}

    /**
     * Return map of utilities for a specific package name
     * @param packageName The name of the package or "null" to just return the shared utilities
     * @return the shared utilities merged with those of the package
     */
    public synchronized Map<String, Object> getUtilities(final String packageName) {
    	// Built under the lock the mutators hold. For null a copy of the shared map is returned.
    	// For a package a new map is built, with package entries overriding shared entries of the
    	// same name; e.g. a shared "Log" and a package "Log" yield the package object.
    	if (packageName == null) {
    		return new HashMap<String, Object>(this.SHARED_UTILS);
    	}
    	final Map<String, Object> map = new HashMap<String, Object>();
    	map.putAll(this.SHARED_UTILS);
		final Map<String, Object> packageUtilities = this.utilitiesByPackage.get(packageName);
		if (packageUtilities != null) {
			map.putAll(packageUtilities);
		}

        return map;
    }


    /**
     * This method should be used by other managers to register non-default
     * packages
     */
    public ScriptExpressionFactory<Object>
      newScriptExprFactory(
        ScriptLangSpec langSpec, String utilPackage) {

      return new ScriptExprFactoryImpl<Object>(utilPackage, langSpec, 
        ValueBridges.newObjectBridge());
    }

    public <V> ScriptExpressionFactory<V>
      newScriptExprFactory(
        ScriptLangSpec langSpec,
        ValueBridge<V> valueBridge, String utilPackage) {

      // Fails here rather than at the first eval through a null bridge.
      if (valueBridge == null) {
        throw new NullPointerException("Parameter 'valueBridge' cannot be null");
      }

      return new ScriptExprFactoryImpl<V>(utilPackage, langSpec, valueBridge);
    }
    
    /**
     * Creates a new ScriptExprFactory using the specified ScriptLangSpec and a
     * default ObjectValueBridge
     * @param langSpec the ScriptLangSpec
     * @return A new ScriptExprFactory for the ScriptLangSpec
     * @deprecated Use {@link #newScriptExprFactory(ScriptLangSpec, String)} instead.
     * @see ScriptExpressionManager#newScriptExprFactory(ScriptLangSpec, String)
     */
    @Deprecated
    public ScriptExpressionFactory<Object> newScriptExprFactory(ScriptLangSpec langSpec) {
      return new ScriptExprFactoryImpl<Object>(null, langSpec, ValueBridges.newObjectBridge());
    }

    /**
     * Creates a new ScriptExprFactory using the specified ScriptLangSpec and ValueBridge
     * @param langSpec the ScriptLangSpec
     * @param valueBridge the ValueBridge
     * @return A new ScriptExprFactory for the ScriptLangSpec
     * @deprecated Use {@link #newScriptExprFactory(ScriptLangSpec, ValueBridge, String)} instead.
     * @see ScriptExpressionManager#newScriptExprFactory(ScriptLangSpec, ValueBridge, String)
     */
    @Deprecated
    public <V> ScriptExpressionFactory<V> 
      newScriptExprFactory(ScriptLangSpec langSpec, ValueBridge<V> valueBridge) {

      if (valueBridge == null) {
        throw new NullPointerException("Parameter 'valueBridge' cannot be null");
      }

      return new ScriptExprFactoryImpl<V>(null, langSpec, valueBridge);
    }
    
    private static final Map<ScriptLangSpec, ScriptEngine> engineCache = new ConcurrentHashMap<ScriptLangSpec, ScriptEngine>();
    
    /**
     * Returns a compatible ScriptEngine for the specified ScriptLangSpec
     * @param langSpec the ScriptLangSpec for which to find a compatible ScriptEngine
     * @return a compatible ScriptEngine for the specified ScriptLangSpec
     * @throws RuntimeException if no compatible ScriptEngine is found
     */
     public ScriptEngine getScriptEngine(ScriptLangSpec langSpec) {
         // The check and the later put are not atomic, so two threads may both resolve an engine
         // for the same spec; the last put wins and both engines are returned to their callers.
         if(engineCache.containsKey(langSpec)) {
             return engineCache.get(langSpec);
         }

         // Lookup order is the OSGi manager, then every JDK factory whose spec matches, then the
         // engine for the spec's extension. The first engine found that also passes checkEngine is
         // used.
         ScriptEngine scriptEngine = 
        	 checkEngine(OSGiScriptEngineManager.getScriptEngineByLangSpec(langSpec));
         
         if(scriptEngine==null) {
	         ScriptEngineManager mgr = new ScriptEngineManager();
	         for(ScriptEngineFactory scriptEngineFactory : mgr.getEngineFactories()) {
	          if (ScriptSpecs.matchesSpec(scriptEngineFactory, langSpec)) {
	        	  scriptEngine = checkEngine(scriptEngineFactory.getScriptEngine());
				if (scriptEngine != null) {
					break;
				}
	          } 
	         }
	         if (scriptEngine == null) {
		         // Unlike the other paths, the extension fallback does not go through checkEngine,
		         // so the system-property filters do not apply to it. An exception from the match
		         // test leaves scriptEngine null.
		         ScriptEngine engineByExtension = mgr.getEngineByExtension(langSpec.getExtension());
		         if (engineByExtension != null) {
			         try {
			          if (ScriptSpecs.matchesSpec(
			                engineByExtension.getFactory(), langSpec)) 
			          {
			        	  scriptEngine = engineByExtension;
			          }
			         }
			         catch (Exception ex) {
		
			         }
		         }
	         }
         }

        if(scriptEngine == null) {
            throw new RuntimeException("Engine not found for Language: " + langSpec.getName() + ", Version:" + langSpec.getVersionRange());
        }
        // Only successful lookups are cached. A missing engine throws on every call, and a cached
        // engine is reused even if the system properties change later.
        engineCache.put(langSpec, scriptEngine);
        return scriptEngine;
    }

     /**
      * Each of the three system properties, when set, must equal the factory parameter of the same
      * name after trimming; any mismatch rejects the engine. Properties left unset do not filter.
      */
     private ScriptEngine checkEngine(final ScriptEngine engine) {
         if (engine != null) {
 			/*
 			 * Filter based on system properties
 			 */
 	    	String name = System.getProperty("javax.script.name"); //$NON-NLS-1$
 	    	if (name != null) {
 	    		name = name.trim();
 	    		if (!name.equals(engine.getFactory().getParameter("javax.script.name"))) { //$NON-NLS-1$
 	    			return null;
 	    		}
 	    	}

 	    	name = System.getProperty("javax.script.engine"); //$NON-NLS-1$
 	    	if (name != null) {
 	    		name = name.trim();
 	    		if (!name.equals(engine.getFactory().getParameter("javax.script.engine"))) { //$NON-NLS-1$
 	    			return null;
 	    		}
 	    	}

 	    	name = System.getProperty("javax.script.engine_version"); //$NON-NLS-1$
 	    	if (name != null) {
 	    		name = name.trim();
 	    		if (!name.equals(engine.getFactory().getParameter("javax.script.engine_version"))) { //$NON-NLS-1$
 	    			return null;
 	    		}
 	    	}
 	    }
 		return engine;
	}

   public XmlDataType getXmlDataType(DataType datatype) {
        return null;
    }
    //*******************************************************************
    //  Specialised Factory which exposes creation packages
    //*******************************************************************

    protected static class ScriptExprFactoryImpl<V>
      implements ScriptExpressionFactory<V>
    {

      protected final ScriptLangSpec m_langSpec;
      protected final ValueBridge<V> m_valueBridge;
      protected final String m_utilPackage;

      protected ScriptExprFactoryImpl(
        String utilPackage, ScriptLangSpec langSpec, ValueBridge<V> valueBridge)
      {
        m_utilPackage = utilPackage;
        m_langSpec = langSpec;
        m_valueBridge = valueBridge;
      }

      public  ScriptExpression<V> newExpression(String exprRepresentation) {
        return new ScriptExpressionImpl<V>( 
          m_utilPackage, m_langSpec, exprRepresentation, m_valueBridge);
      }

      public ScriptEngine getScriptEngine() {
        return ScriptExpressionManager.getInstance().getScriptEngine(m_langSpec);
      }	
    }


    /**
     * Wraps the specified ValueBridge in a delegating ValueBridge that will
     * also restore ScriptEngine-specific types before other conversion.
     * @param langSpec the ScriptLangSpec used to find the ScriptEngine bridge
     * @param valueBridge the ValueBridge to wrap
     * @return the ValueBridge, or the extended ValueBridge if a compatible
     * ScriptEngine bridge is found
     */
    public static <V> ValueBridge<V> wrapValueBridge(ScriptLangSpec langSpec,
    		                                        final ValueBridge<V> valueBridge) {
        final ValueBridge langBridge = getScriptEngineBridge(langSpec);
        if (langBridge != null) {
            return new ScriptEngineValueBridge<V>(valueBridge, langBridge);
        }
        return valueBridge;
    }

    public static ValueBridge<Object> getScriptEngineBridge(
      ScriptLangSpec langSpec) {
      // A match on either the name or the extension of JS_LANG_SPEC is enough to use the Rhino
      // bridge. Every other language gets null, and values pass through unconverted.
      if (ScriptSpecs.JS_LANG_SPEC.getName().equals(langSpec.getName()) ||
          ScriptSpecs.JS_LANG_SPEC.getExtension().equals(
            langSpec.getExtension())) {
        return RhinoObjectValueBridge.getInstance();
      }

            return null;
    }


    /**
     * An extended ValueBridge that will
     * also restore ScriptEngine-specific types before other conversion.
     */
	private static class ScriptEngineValueBridge<V> implements ValueBridge<V> {

		private final ValueBridge<V> primaryBridge;
		private final ValueBridge<Object> engineBridge;

		ScriptEngineValueBridge(final ValueBridge<V> primaryBridge, final ValueBridge<Object> engineBridge) {
			this.primaryBridge = primaryBridge;
			this.engineBridge = engineBridge;
		}
		

		/**
		 * The engine bridge is applied first, so primaryBridge receives plain Java values instead
		 * of engine-specific objects. toValue does not go through the engine bridge.
		 */
		@Override
		public V fromValue(String name, Object data) {
			return this.primaryBridge.fromValue(name,  this.engineBridge.fromValue(name, data));
		}

		@Override
		public Object toValue(V data) {
            return this.primaryBridge.toValue(data);
		}
		
	};



}
