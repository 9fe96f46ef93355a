package com.norletor.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the program's texts, kept in com/norletor/util/Resources.properties.
 */
public class ResourceManager {
	private static ResourceManager m_instance = null;

	private ResourceBundle m_bundle = null;

	private ResourceManager() {
		m_bundle = ResourceBundle.getBundle("com.norletor.util.Resources");
	}

	public static synchronized ResourceManager getInstance() {
		if (m_instance == null)
			m_instance = new ResourceManager();
		return m_instance;
	}

	/**
	 * Returns the text for the key, or the key itself when there is none.
	 */
	public String getStringResource(String key) {
		try {
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}
}
