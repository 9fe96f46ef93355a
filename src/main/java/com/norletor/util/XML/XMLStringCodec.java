/*
 * Converts between plain text and XML-escaped text with two static methods. One escapes &, < and
 * >; the other turns the standard entities and the numeric apostrophe back into characters. Both
 * walk the input once, jumping between the next occurrences of the characters they look for and
 * copying the text between them. Because & is always escaped, decoding an encoded string gives
 * back the original. The parser decodes attribute values and element text this way.
 */
package com.norletor.util.XML;

/**
 * XML string encoding/decoding class.
 */

public class XMLStringCodec 
{
	public static final String AMPERSAND_ENCODING = "&amp;";
	public static final String LESS_THAN_ENCODING = "&lt;";
	public static final String GREATER_THAN_ENCODING = "&gt;";
	public static final String DOUBLE_QUOTE_ENCODING = "&quot;";
	/**
	 * The numeric form of the apostrophe. deXMLifyString accepts it and &apos; alike, and
	 * xmlifyString emits neither quote entity.
	 */
	public static final String QUOTE_ENCODING = "&#39;";
	public static final String APOSTROPHE_ENCODING = "&apos;";

	/**
	 * Escapes &, < and > in one left-to-right pass and leaves quotes alone. For example, "a<b&c"
	 * becomes "a&lt;b&amp;c". Null gives null, and a string with none of the three is returned
	 * unchanged.
	 */
	public static String xmlifyString(String stringToProcess) 
	{
		String newString = null;

		if (stringToProcess != null) 
		{
			int startIndex = 0;
			int stringLength = stringToProcess.length();
			// Each index is the next position of its character at or after startIndex, or -1 once
			// none is left.
			int foundIndex1 = stringToProcess.indexOf('&'); // ampersand
			int foundIndex2 = stringToProcess.indexOf('<'); // less than
			int foundIndex3 = stringToProcess.indexOf('>'); // greater than

			if (foundIndex1 == -1 && foundIndex2 == -1 && foundIndex3 == -1) 
			{
				return stringToProcess;
			} 
			else 
			{
				int foundIndex;
				String replaceString;

				newString = new String();

				while (startIndex < stringLength) 
				{

					if (foundIndex1 == -1 && foundIndex2 == -1 && foundIndex3 == -1) 
					{
						return newString.concat(stringToProcess.substring(startIndex, stringLength));
					} 
					else 
					{
						// Note: cheesy, but it works
						if (foundIndex1 != -1) 
						{
							replaceString = AMPERSAND_ENCODING;
							foundIndex = foundIndex1;

							if (foundIndex2 != -1 && foundIndex2 < foundIndex) 
							{
								replaceString = LESS_THAN_ENCODING;
								foundIndex = foundIndex2;
							}

							if (foundIndex3 != -1 && foundIndex3 < foundIndex) 
							{
								replaceString = GREATER_THAN_ENCODING;
								foundIndex = foundIndex3;
							}
						} 
						else if (foundIndex2 != -1) 
						{
							replaceString = LESS_THAN_ENCODING;
							foundIndex = foundIndex2;

							if (foundIndex3 != -1 && foundIndex3 < foundIndex) 
							{
								replaceString = GREATER_THAN_ENCODING;
								foundIndex = foundIndex3;
							}
						} 
						else 
						{
							replaceString = GREATER_THAN_ENCODING;
							foundIndex = foundIndex3;
						}
					}

					// Copies the text before the chosen character, then its entity. For "a<b&c": <
					// at 1 gives "a&lt;", & at 3 gives "b&amp;", and the tail "c" is appended.
					newString = newString.concat((new StringBuffer(stringToProcess.substring(startIndex, foundIndex))).append(replaceString).toString());
					startIndex = foundIndex+1;

					// Only the index just used is refreshed; the others still point ahead. If the
					// special character was last, the loop ends and the string built so far is
					// returned below.
					if (startIndex < stringLength) 
					{
						if (foundIndex == foundIndex1) 
						{
							foundIndex1 = stringToProcess.indexOf('&', startIndex);
						} 
						else if (foundIndex == foundIndex2) 
						{
							foundIndex2 = stringToProcess.indexOf('<', startIndex);
						} 
						else 
						{
							foundIndex3 = stringToProcess.indexOf('>', startIndex);
						}
					}
				}
			}
		}

		return newString;
	}

	/**
	 * Reverses the entities above in one pass, so "&amp;lt;" becomes "&lt;", not "<". Unknown
	 * sequences such as "&nbsp;" and stray ampersands are copied unchanged. Null gives null.
	 */
	public static String deXMLifyString(String stringToProcess) 
	{
		String newString = null;

		if (stringToProcess != null) 
		{
			int startIndex = 0;
			int foundIndex = -1;
			int stringLength = stringToProcess.length();
			int ampIndex = stringToProcess.indexOf('&');
			// The semicolon is searched from the ampersand, so in "x;&y" none is found and the
			// input comes back unchanged.
			int semicolonIndex = stringToProcess.indexOf(';', ampIndex);

			if (ampIndex == -1 || semicolonIndex == -1) 
			{
				// No escape sequences - just return the input string as it was.
				return stringToProcess;
			} 
			else 
			{
				newString = new String();

				while (startIndex < stringLength) 
				{

					if (ampIndex == -1 || semicolonIndex == -1) 
					{
						return newString.concat(stringToProcess.substring(startIndex, stringLength));
					} 
					else 
					{
						// The candidate entity runs from the ampersand through the first semicolon
						// after it. For "1 &lt; 2" that is "&lt;" at 2 to 5, giving "1 <", and the
						// scan resumes at 6.
						String replaceSourceString = stringToProcess.substring(ampIndex, semicolonIndex+1);
						String tempString = new StringBuffer(newString).append(stringToProcess.substring(startIndex, ampIndex)).toString();
						foundIndex = ampIndex;

						if (replaceSourceString.equals(AMPERSAND_ENCODING)) 
						{
							newString = tempString.concat("&");
							startIndex = semicolonIndex+1;
						}else if (replaceSourceString.equals(LESS_THAN_ENCODING)) 
						{
							newString = tempString.concat("<");
							startIndex = semicolonIndex+1;
						}else if (replaceSourceString.equals(GREATER_THAN_ENCODING)) 
						{
							newString = tempString.concat(">");
							startIndex = semicolonIndex+1;
						}else if (replaceSourceString.equals(DOUBLE_QUOTE_ENCODING)) 
						{
							newString = tempString.concat("\"");
							startIndex = semicolonIndex+1;
						}else if (replaceSourceString.equals(QUOTE_ENCODING) || replaceSourceString.equals(APOSTROPHE_ENCODING)) 
						{
							newString = tempString.concat("'");
							startIndex = semicolonIndex+1;
						} 
						else 
						{
							// For an unknown sequence, a later & before the ; restarts the scan
							// there. In "a & b &lt;", the scan restarts at index 6, so "&lt;" is
							// still decoded.
							int nextAmpIndex = stringToProcess.indexOf('&', ampIndex+1);

							// With no later ampersand, the rest is copied verbatim, the unknown
							// sequence included.
							if (nextAmpIndex == -1) 
							{
								return tempString.concat(stringToProcess.substring(foundIndex, stringLength));
							} 
							else if (nextAmpIndex < semicolonIndex) 
							{
								newString = tempString.concat(stringToProcess.substring(foundIndex, nextAmpIndex));
								startIndex = nextAmpIndex;
							} 
							else 
							{
								// An unknown sequence with no ampersand inside is copied as is,
								// and scanning resumes after its semicolon.
								newString = tempString.concat(replaceSourceString);
								startIndex = semicolonIndex+1;
							}
						}
					}

					// When an entity ends the string, startIndex equals its length, the loop stops
					// and the built string is returned.
					if (startIndex < stringLength) 
					{
						ampIndex = stringToProcess.indexOf('&', startIndex);
						semicolonIndex = stringToProcess.indexOf(';', ampIndex);
					}
				}
			}
		}

		return newString;
	}
}
