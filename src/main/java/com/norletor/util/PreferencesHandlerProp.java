package com.norletor.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Keeps all preferences in memory and rewrites the whole properties file on every put and remove.
 */
public class PreferencesHandlerProp implements PreferencesHandler {
	/**
	 * Constructor
	 * 
	 * @param props the properties file used to save prefs
	 */
	public PreferencesHandlerProp(String props) {
		m_path = new String(props);
		
		appProperties = new Properties();
		// A missing or unreadable file is not an error; preferences then start empty.
		loadPreferences(m_path);
	}
	
	/**
	 * Loads the saved requested preferences
	 * 
	 * @param path the path of the properties file to be loaded
	 */
    protected void loadPreferences (String path) {
        try {
            FileInputStream inStream = new FileInputStream(path);            
            appProperties.load(inStream);
            inStream.close();
        }
        catch (Exception e) {
            System.out.println("Warning: Could not load properties.  Using defaults...");
        }
    }
    
    /**
     * Saves the preferences to the requested properties file
     * 
     * @param path : the location where the properties file should be saved
     */
    protected void savePreferences(String path) {
		// A failed save is only printed. The in-memory change remains, so get still returns it
		// until the object is discarded.
		try {
			FileOutputStream outStream = new FileOutputStream(path);
			appProperties.store(outStream, "--- " + path + " properties file ---");
			outStream.close();
		} 
		catch (Exception e) {
			System.out.println("Error saving to properties file: " + e);
		}
	}
    
	/**
	 * Sets the value in the user preferences
	 * 
	 * @param key  the key to set
	 * @param value  the value to be set
	 * @return void
	 */
	public void put(String key, String value) {
		// Properties rejects a null key or value with NullPointerException, before anything is
		// saved.
		appProperties.setProperty(key,value);
		savePreferences(m_path);
	}
	
    /**
     * Retrieves the value in the user preferences
     * 
     * @param key  the key to retrieve
     * @return String	the retrieved value, null if no match is found
     */
	public String get(String key) {
		return appProperties.getProperty(key);
	}
	
    /**
     * Removes a value in the user preferences
     * 
     * @param key  the key to remove    
     * @return void
     */
	public void remove(String key) {
		appProperties.remove(key);
		savePreferences(m_path);
	}
    
    private Properties appProperties = null;
    private String m_path = null;
}
