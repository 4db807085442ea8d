package com.tibco.expr.script.emf.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *
 *represent a factory type in the script Ecore extension <br>
 */
@Deprecated
public class ScriptFactoryInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String m_name;
	private String m_canonicalClassName;
	private String m_namespace;
	private String m_packageName;
	
	/**
	 * constructor
	 * @param name - the factory name
	 * @param canonicalClassName - the factory canonical class name
	 * @param ns - the class namespace
	 */
	ScriptFactoryInfo(String name,String canonicalClassName,String ns)
	{
		m_name=name;
		m_canonicalClassName=canonicalClassName;
		m_namespace=ns;
		// Derived from the canonical class name so readObject can rebuild it the same way.
		m_packageName=ScriptConfigUtil.getPackageName(m_canonicalClassName);
	}
	/**
	 * get the factory name
	 * @return the factory name
	 */
	public String getName()
	{
		return m_name;
	}
	/**
	 * get the associated factory class package name
	 * @return the associated factory class package name
	 * 
	 */
	public String getClassPackageName()
	{
		return m_packageName;
	}
	/**
	 * The canonical class name.
	 * @return this factory canonical class name
	 * 
	 */
	public String getCanonicalClassName()
	{
		return m_canonicalClassName;
	}
	/**
	 * Namespace as given to the constructor, with no default.
	 */
	public String getNamespace()
	{
		return m_namespace;
	}
	public String toString()
	{
		return String.format("ScriptFactoryInfo[name: %s, canonicalClassName: %s, namespace: %s]",m_name,m_canonicalClassName,m_namespace);
	}
	/**
	 * Writes name, canonical class name and namespace in this order; writeUTF fails if any is
	 * null, so all three must be set before serializing.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException 
	{
		oos.writeUTF(m_name);
		oos.writeUTF(m_canonicalClassName);
		oos.writeUTF(m_namespace);
	}
	/**
	 * Reads in the order writeObject wrote; the package name is not in the stream and is rebuilt
	 * from the canonical class name.
	 */
	private void readObject(ObjectInputStream ios) throws IOException, ClassNotFoundException 
	{
		m_name=ios.readUTF();
		m_canonicalClassName=ios.readUTF();
		m_namespace=ios.readUTF();
		m_packageName=ScriptConfigUtil.getPackageName(m_canonicalClassName);
	}
}
