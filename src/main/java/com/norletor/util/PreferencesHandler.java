package com.norletor.util;

/**
 * Keeps user preferences as string values under string keys.
 */
public interface PreferencesHandler {
	/**
	 * Sets the value in the user preferences
	 */
	public void put(String key, String value);

	/**
	 * Retrieves the value in the user preferences, null if no match is found
	 */
	public String get(String key);

	/**
	 * Removes a value in the user preferences
	 */
	public void remove(String key);
}
