/*
 * Wraps an XML fragment in a foreground group element unless it already holds that group's opening
 * tag or an svg tag, so a wrapped result is not wrapped a second time.
 */
package com.norletor.util.XML;

/**
 * Makes an exchangeable XML string out of the given string. 
 * 
 */

public class ExchangeableXMLStringFactory 
{
	public static String makeExchangeable(String XMLString) 
	{
		if (!isExchangeable(XMLString)) 
		{
			XMLString = (new StringBuffer("<g class=\"foreground\">\n").append(XMLString)).toString();
			XMLString = (new StringBuffer(XMLString).append("</g>\n")).toString();
		}
		
		return XMLString;
	}

	public static boolean isExchangeable(String XMLString) 
	{
		boolean exchangeable = false;

		// Either marker counts wherever it occurs, including inside text or attribute values.
		if ((XMLString.indexOf("<g class=\"foreground\">") != -1) || (XMLString.indexOf("<svg") != -1))
			exchangeable = true;

		return exchangeable;
	}
}
