package com.norletor.util.XML;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the XML parser's texts from XMLResourceBundle, picked for the default locale.
 */
public class XMLResourceManager 
{
	private static XMLResourceManager m_instance = null;

	private ResourceBundle m_bundle = null;

	private XMLResourceManager() 
	{
		m_bundle = ResourceBundle.getBundle("com.norletor.util.XML.XMLResourceBundle");
	}

	public static synchronized XMLResourceManager getInstance() 
	{
		if (m_instance == null) 
			m_instance = new XMLResourceManager();
		return m_instance;
	}

	/**
	 * Returns the text for the key, or the key itself when there is none.
	 */
	public String getStringResource(String key) 
	{
		try 
		{
			return m_bundle.getString(key);
		} 
		catch (MissingResourceException e) 
		{
			return key;
		}
	}
}
