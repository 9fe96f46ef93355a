package com.norletor.jnotebook.model;

import java.io.IOException;
import java.io.Writer;

/**
 * Holds one attached file. Every field may be null, and null fields are left out of the XML.
 */
public class FileAttachment 
{
	// The name of the file that's attached to the object.
	private String m_name = null;
	
	// Attachement date
	private String m_date = null;
	
	// The base64 encoded binary data for the file.
	private String m_fileData = null;
	
	/** Just using defaults. */
	public FileAttachment()
	{
	}
	
	/** Build us with a name. */
	public FileAttachment(String name)
	{
		setName(name);
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public void setDate(String date)
	{
		m_date = date;
	}
	
	public String getDate()
	{
		return m_date;
	}
	
	public void setFileData(String fileData)
	{
		m_fileData = fileData;
	}
	
	public String getFileData()
	{
		return m_fileData;
	}
	
	
	/** Get an XML representation of this FileAttachment. */
	public void toXMLString(Writer writer)
		throws IOException
	{
		// Must produce the same text as toXMLString(). Attribute names, including the capitalised
		// Name, are written as they stand.
		writer.write("<att");
		if( getName() != null )
			writer.write(" Name=\"" + escapeXMLAttribute(getName()) + "\"");
		if( getDate() != null )
			writer.write(" date=\"" + escapeXMLAttribute(getDate()) + "\"");
		// The data is written as a data URI with an empty media type, followed by the escaped
		// base64 payload.
		if( getFileData() != null )
			writer.write(" data=\"data:;base64," + escapeXMLAttribute(getFileData()) + "\"");
		writer.write("/>\n");
	}
	
	/** Get an XML representation of this FileAttachment. */
	public String toXMLString()
	{
		String result = new String("<att");
		if( getName() != null )
			result += " Name=\"" + escapeXMLAttribute(getName()) + "\"";
		if( getDate() != null )
			result += " date=\"" + escapeXMLAttribute(getDate()) + "\"";
		if( getFileData() != null )
			result += " data=\"data:;base64," + escapeXMLAttribute(getFileData()) + "\"";
		result +=  "/>\n";
		return result;
	}
	
	/** Encode a value for use inside a double-quoted XML attribute. */
	private static String escapeXMLAttribute(String value)
	{
		// Escapes all five XML special characters for a double-quoted attribute. A null value
		// throws NullPointerException.
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
