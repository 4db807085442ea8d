package com.tibco.expr.script.emf.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * represent an Enumeration type in the script Ecore extension <br>
 * in general the name is extracted from the canonical class name.<br>
 * If the name is not null it would be used instead
 *
 */
@Deprecated
public class ScriptEnumInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String m_name;
	private String m_canonicalClassName;
	private String m_packageName;

	/**
	 * constructor
	 * @param name - alternate name to use
	 * @param canonicalClass - the canonical class name of the enumeration
	 */
	ScriptEnumInfo(String name,String canonicalClass)
	{
		// A null name falls back to the class part of the canonical class name.
		m_name=(name!=null)?name:ScriptConfigUtil.getClassName(canonicalClass);
		m_canonicalClassName=canonicalClass;
		// The package name is derived, not stored, so it always follows the canonical class name
		// and is rebuilt on deserialization.
		m_packageName=ScriptConfigUtil.getPackageName(m_canonicalClassName);
	}
	/**
	 * get the enumeration name
	 * @return the enumeration name
	 */
	public String getName()
	{
		return m_name;
	}
	/**
	 * get the associated enumeration class package name
	 * @return the associated enumeration class package name
	 */
	public String getClassPackageName()
	{
		return m_packageName;
	}
	public String getCanonicalClassName()
	{
		return m_canonicalClassName;
	}
	public String toString()
	{
		return String.format("ScriptEnumInfo[name: %s, canonicalClassName: %s]",m_name,m_canonicalClassName);
	}
	/**
	 * Custom form writes only the name and canonical class name, in this order; writeUTF fails on
	 * a null field.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException 
	{
		oos.writeUTF(m_name);
		oos.writeUTF(m_canonicalClassName);
	}
	/**
	 * Must read fields in the same order as writeObject, then recompute the package name, which
	 * was not written.
	 */
	private void readObject(ObjectInputStream ios) throws IOException, ClassNotFoundException 
	{
		m_name=ios.readUTF();
		m_canonicalClassName=ios.readUTF();
		m_packageName=ScriptConfigUtil.getPackageName(m_canonicalClassName);
	}
}
