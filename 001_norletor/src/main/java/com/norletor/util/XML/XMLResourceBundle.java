package com.norletor.util.XML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Default bundle for the parser's error messages, keyed by names such as FileNotFoundErrorMessage.
 */
public class XMLResourceBundle extends ResourceBundle 
{
	private static final String[][] LOCALIZED_STRINGS = 
	{
		{"UnsupportedFileFormatErrorMessage", "Notebook software is unable to open this file because its format isn't supported."},
		{"FileNotFoundErrorMessage", "Notebook software was unable to find the file."}
	};

	private Hashtable m_resourceTable;

	public XMLResourceBundle() 
	{
		constructResourceTable();
	}

	private void constructResourceTable() 
	{
		ClassLoader loader = getClass().getClassLoader();
		m_resourceTable = new Hashtable();

		for (int i = 0; i < LOCALIZED_STRINGS.length; i++) 
		{
			m_resourceTable.put(LOCALIZED_STRINGS[i][0], LOCALIZED_STRINGS[i][1]);
		}
	}

	public Enumeration getKeys() 
	{
		return m_resourceTable.keys();
	}

	/**
	 * Null for an unknown key lets ResourceBundle fall back to a parent bundle.
	 */
	public Object handleGetObject(String key) 
	{
		return m_resourceTable.get(key);
	}

}
