package com.norletor.util.XML;

/**
 * Base64 for binary data held in XML attributes.
 */
public class Base64Util 
{
	/**
	 * Encodes the bytes on one line, without line breaks.
	 */
	public static String encode(byte[] data) 
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes the text, passing over whitespace and line breaks.
	 */
	public static byte[] decode(String text) 
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
