/*
 * Parses a script descriptor XML string into an unmodifiable map from process ids and task library
 * ids to script configurations. Each script element found under the root yields one
 * EmfScriptConfig, filled from its factory and enum elements. That one instance is stored under
 * every processId and taskLibraryId inside the script element. Element lookups match local names
 * in any namespace and search all descendants, not just direct children. EmfScriptConfig is
 * serializable, so an expression holding it can be written and rebuilt.
 */
package com.tibco.expr.script.emf.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class ScriptDescriptorReader {

    /**
     * Namespace wildcard for getElementsByTagNameNS, so elements match by local name whatever
     * their namespace.
     */
    private static final String WILDCARD = "*";

    /**
     * Local names of the descriptor's elements.
     */
    private interface ElementNames {
        String SCRIPT = "script";

        String ENUM = "enum";
        String FACTORY = "factory";
        String PROCESS = "process";
        String PACKAGE_ID = "packageId";
        String PROCESS_ID = "processId";
        String TASK_LIBRARY_ID = "taskLibraryId";
        String SCRIPTING_NAME = "scriptingName";
        String NAMESPACE = "namespace";
        String CANONICAL_CLASS_NAME = "canonicalClassName";
    }

    private ScriptDescriptorReader() {
    }

    /**
     * Parses a descriptor.
     * 
     * @param    descriptor  the descriptor XML
     * @return     a map of {@link ScriptConfig} indexed by process id and task library id
     */
    public static Map<String, ScriptConfig> parseDescriptor(final String descriptor) {
        // Parser setup, syntax and read failures are all rethrown as unchecked RuntimeException.
        try {
            final InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(descriptor));
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for the namespace-aware lookups below; without it nodes have no local name
            // and the wildcard searches find nothing.
            factory.setNamespaceAware(true);
            try {
                // Keeps the parser from loading external entities or an external DTD; a parser
                // that rejects one of these features throws ParserConfigurationException, which is
                // ignored, so the remaining settings are skipped and parsing continues.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.parse(is);
            return parseDocument(document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static Map<String, ScriptConfig> parseDocument(final Document document) {
        final Map<String, ScriptConfig> map = new HashMap<String, ScriptConfig>();
        // Searches all descendants of the root in document order, so script elements at any depth
        // are read.
        final NodeList nodes = document.getDocumentElement().getElementsByTagNameNS(WILDCARD, ElementNames.SCRIPT);
        for (int i = 0; i < nodes.getLength(); i++) {
            readScript(map, (Element) nodes.item(i));
        }
        // Callers get a read-only view of a HashMap, so the order of ids is not kept.
        return Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("deprecation")
    private static void readScript(final Map<String, ScriptConfig> map, final Element element) {
        // One config per script element, shared by every id collected below.
        final EmfScriptConfig config = new EmfScriptConfig();
        List<String> processIds = new ArrayList<String>();
        List<String> taskLibraryIds = new ArrayList<String>();

        NodeList nodes = element.getElementsByTagNameNS(WILDCARD, ElementNames.PROCESS);
        Element subElement;
        for (int i = 0; i < nodes.getLength(); i++) {
            subElement = (Element) nodes.item(i);
            // Takes the first processId under each process element; a process without one leaves
            // item(0) null and getTextContent throws NullPointerException.
            subElement = (Element) subElement.getElementsByTagNameNS(WILDCARD, ElementNames.PROCESS_ID).item(0);
            processIds.add(subElement.getTextContent());
        }

        // taskLibraryId elements are collected from anywhere inside the script, with no wrapper
        // element needed.
        nodes = element.getElementsByTagNameNS(WILDCARD, ElementNames.TASK_LIBRARY_ID);
        for (int i = 0; i < nodes.getLength(); i++) {
            subElement = (Element) nodes.item(i);
            taskLibraryIds.add(subElement.getTextContent());
        }

        nodes = element.getElementsByTagNameNS(WILDCARD, ElementNames.FACTORY);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element fact = (Element) nodes.item(i);
            // Each factory needs scriptingName, namespace and canonicalClassName elements, and
            // only the first of each is used; a missing one gives a null element and a
            // NullPointerException.
            Element sub = (Element) fact.getElementsByTagNameNS(WILDCARD, ElementNames.SCRIPTING_NAME).item(0);
            String scriptingName = sub.getTextContent();
            sub = (Element) fact.getElementsByTagNameNS(WILDCARD, ElementNames.NAMESPACE).item(0);
            final String namespace = sub.getTextContent();
            sub = (Element) fact.getElementsByTagNameNS(WILDCARD, ElementNames.CANONICAL_CLASS_NAME).item(0);
            String canonicalClassName = sub.getTextContent();
            config.addFactory(scriptingName, canonicalClassName, namespace);
        }

        nodes = element.getElementsByTagNameNS(WILDCARD, ElementNames.ENUM);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element enu = (Element) nodes.item(i);
            Element sub = (Element) enu.getElementsByTagNameNS(WILDCARD, ElementNames.CANONICAL_CLASS_NAME).item(0);
            String canonicalClassName = sub.getTextContent();
            String scriptingName = null;
            // scriptingName is optional for enums, which are then added with a null scripting
            // name, while canonicalClassName is required.
            sub = (Element) enu.getElementsByTagNameNS(WILDCARD, ElementNames.SCRIPTING_NAME).item(0);
            if (sub != null) {
                scriptingName = sub.getTextContent();
            }
            config.addEnum(scriptingName, canonicalClassName);
        }

        for (String processId : processIds) {
            // An id repeated across script elements maps to the config of the last one read, since
            // put replaces the earlier entry.
            map.put(processId, config);
        }
        for (String taskLibraryId : taskLibraryIds) {
            map.put(taskLibraryId, config);
        }
    }

    /**
     * Script configuration data.
     */
    public static class EmfScriptConfig implements ScriptConfig, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Entries are kept in descriptor order; these two lists are the serialized state, and the
         * getters return them directly rather than copies.
         */
        private List<ScriptEnumInfo> m_enumList = new ArrayList<ScriptEnumInfo>();
        private List<ScriptFactoryInfo> m_factoryList = new ArrayList<ScriptFactoryInfo>();

        // transient cache of the enum class names, rebuilt on demand
        private transient List<String> enumClasses;

        /**
         * Default constructor
         */
        EmfScriptConfig() {
        }

        /**
         * Only the reader fills the config, through these package-private methods.
         */
        void addFactory(String scriptingName, String canonicalClassName, String namespace) {
            m_factoryList.add(new ScriptFactoryInfo(scriptingName, canonicalClassName, namespace));
        }

        void addEnum(String scriptingName, String canonicalClassName) {
            m_enumList.add(new ScriptEnumInfo(scriptingName, canonicalClassName));
        }

        @Deprecated
        public Map<String, String> getFactories() {
            // The map form is not supported here; callers use getScriptFactories instead.
            throw new UnsupportedOperationException();
        }

        @Deprecated
        public List<String> getEnums() {
            // Delegates to getEnumClasses, so both return the same cached list.
            return getEnumClasses();
        }

        public List<ScriptFactoryInfo> getScriptFactories() {
            return m_factoryList;
        }

        public List<ScriptEnumInfo> getScriptEnums() {
            return m_enumList;
        }

        public List<String> getEnumClasses() {
            // Built from m_enumList on the first call and then reused, so enums added after that
            // call are missing from it. After deserialization the transient field is null and the
            // list is rebuilt.
            if (enumClasses == null) {
                enumClasses = new ArrayList<String>(m_enumList.size());
                for (ScriptEnumInfo enu : m_enumList) {
                    enumClasses.add(enu.getCanonicalClassName());
                }
            }
            return enumClasses;
        }

        /**
         * Returns a factory with the given class package name.
         *
         * @param classPackageName
         * @return a factory with the given class package name
         */
        public ScriptFactoryInfo findFactoryByPackage(String classPackageName) {
            // Linear search in insertion order: the first factory with a matching class package
            // wins, and null means none. The expression manager uses this to choose the class
            // loader for an enum.
            for (ScriptFactoryInfo factory : getScriptFactories()) {
                if (factory.getClassPackageName().equals(classPackageName)) {
                    return factory;
                }
            }
            return null;
        }

        /**
         * Writes the enum list, then the factory list; readObject must read them in that same
         * order. The enum class cache is not written.
         */
        private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
            out.writeObject(m_enumList);
            out.writeObject(m_factoryList);
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Deserialization runs no field initialisers, so both lists are null until they are
            // assigned here.
            m_enumList = (List<ScriptEnumInfo>) in.readObject();
            m_factoryList = (List<ScriptFactoryInfo>) in.readObject();
        }

    }

    /**
     * Script configuration data.
     */
    @Deprecated
    private static class SerializableScriptConfig implements ScriptConfig, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The older form: enum class names plus a map of scripting names to namespaces, from which
         * the info lists are derived on demand.
         */
        private final List<String> m_enumList = new ArrayList<String>();
        private final Map<String, String> m_factoryMap = new HashMap<String, String>();

        // transient caches derived from the serialized fields
        private transient List<ScriptEnumInfo> enumInfos;
        /**
         * Derived lists are cached on first use; being transient, they are rebuilt after
         * deserialization.
         */
        private transient List<ScriptFactoryInfo> factoryInfos;

        /**
         * Default constructor
         */
        SerializableScriptConfig() {
        }

        public Map<String, String> getFactories() {
            return m_factoryMap;
        }

        public List<String> getEnums() {
            return m_enumList;
        }

        public List<ScriptFactoryInfo> getScriptFactories() {
            if (factoryInfos == null) {
                // Factory class names come from ScriptConfigUtil.getFactoryClass applied to each
                // scripting name.
                factoryInfos = ScriptConfigUtil.convertFactories(m_factoryMap);
            }
            return factoryInfos;
        }

        public List<ScriptEnumInfo> getScriptEnums() {
            if (enumInfos == null) {
                // Each enum info derived here has a null scripting name.
                enumInfos = ScriptConfigUtil.convertEnums(m_enumList);
            }
            return enumInfos;
        }

        public List<String> getEnumClasses() {
            return m_enumList;
        }

        /**
         * Returns a factory with the given class package name.
         *
         * @param classPackageName
         * @return a factory with the given class package name
         */
        public ScriptFactoryInfo findFactoryByPackage(String classPackageName) {
            // Same lookup as in EmfScriptConfig, over the derived factory list.
            for (ScriptFactoryInfo factory : getScriptFactories()) {
                if (factory.getClassPackageName().equals(classPackageName)) {
                    return factory;
                }
            }
            return null;
        }

    }

}
