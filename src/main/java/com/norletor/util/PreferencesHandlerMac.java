package com.norletor.util;

import java.io.File;

public class PreferencesHandlerMac implements PreferencesHandler {
	/**
	 * Constructor
	 * 
	 * @param nodeName   the preferences node to use
	 */
	public PreferencesHandlerMac(String nodeName) {
		// Turns a node path into a plist file name. Leading slashes are dropped and the remaining
		// slashes become dots, so /com/norletor/app maps to
		// ~/Library/Preferences/com.norletor.app.plist. A null nodeName throws
		// NullPointerException.
		m_nodeName = nodeName;
		while(m_nodeName.startsWith("/")) {
			m_nodeName = m_nodeName.substring(1);
		}
		m_nodeName = m_nodeName.replace('/','.');
	}
		
	/**
	 * Sets the value in the user preferences
	 * 
	 * @param key  the key to set
	 * @param value  the value to be set
	 * @return void
	 */
	public void put(String key, String value) {
		String fileSep = System.getProperty("file.separator");
		
		String prefPath = System.getProperty("user.home")+fileSep+"Library"+fileSep+"Preferences"+fileSep+m_nodeName+".plist";
		// Values are always stored as string elements.
		OSXPlistUtil.setPropertyValue(new File(prefPath),key,value);
	}
	
	/**
	 * Retrieves the value in the user preferences
	 * 
	 * @param key  the key to retrieve
	 * @return String	the retrieved value, null if no match is found
	 */
	public String get(String key) {
		String fileSep = System.getProperty("file.separator");
		
		String prefPath = System.getProperty("user.home")+fileSep+"Library"+fileSep+"Preferences"+fileSep+m_nodeName+".plist";
		// Returns null when the file or key is missing.
		return OSXPlistUtil.getStringPropertyValue(new File(prefPath),key);
	}
	
	/**
	 * Removes a value in the user preferences
	 * 
	 * @param key  the key to remove	 
	 * @return void
	 */
	public void remove(String key) {
		String fileSep = System.getProperty("file.separator");
		
		String prefPath = System.getProperty("user.home")+fileSep+"Library"+fileSep+"Preferences"+fileSep+m_nodeName+".plist";
		OSXPlistUtil.removeProperty(new File(prefPath),key);
	}
	
	private String m_nodeName = null;
}
