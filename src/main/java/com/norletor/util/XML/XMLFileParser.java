/*
 * Reads an XML document from a file or a string and builds a tree of XMLNode objects with a
 * hand-written recursive parser. For a file, parse first has obtainFileString pick a charset:
 * charsets from a fixed list are tried in order until one reveals an encoding declaration, and the
 * whole file is read with it. A FileSource element holding one of two known values then forces a
 * reread in a fixed charset. One StringTokenizer, kept in a field, is consumed by
 * parseGenericToken, parseAttributes and getStringValue in turn, so each call continues where the
 * previous one stopped. File-reading failures leave a resource message for getErrorMessage.
 */
package com.norletor.util.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Generic XML file parser
 */

public class XMLFileParser 
{
	/**
	 * Order matters: determineEncoding(File) starts at the entry matching the first reader's
	 * charset and only moves forward, and createInputStreamReader skips names the runtime does not
	 * support.
	 */
	private static final String[] ENCODINGS = 
	{
		"UTF-8",
		"UTF-16",
		"MacRoman",
		"Cp1252",
		"US-ASCII",
		"ISO-8859-1"
	};

	private String m_errorMessage = null;
	private File m_file = null;
	/**
	 * Given to the constructor or filled by obtainFileString; once set, parse tokenizes it and
	 * does not read the file again.
	 */
	private String m_fileString = null;
	/**
	 * Charset name reported by the reader in the last readFile call, used when the file declares
	 * no encoding.
	 */
	private String m_lastEncoding = null;
	private StringTokenizer m_stringTokenizer = null;
	private XMLNode m_tree = null;

	public XMLFileParser(File file) 
	{
		m_file = file;
	}

	public XMLFileParser(String fileString) 
	{
		m_fileString = fileString;
	}

	/**
	 * Returns a reader for the first supported name at or after curEncoding, or null when none
	 * remains, for example when curEncoding is already past the end of the list.
	 */
	private InputStreamReader createInputStreamReader(FileInputStream fis, int curEncoding) 
	{
		InputStreamReader inputStreamReader = null;
		boolean finished = false;

		for (int i = curEncoding; !finished && i < ENCODINGS.length; i++) 
		{
			try 
			{
				inputStreamReader = new InputStreamReader(fis, ENCODINGS[i]);
				finished = true;
			} 
			catch (UnsupportedEncodingException e) 
			{
				inputStreamReader = null;
			}
		}

		return inputStreamReader;
	}

	private InputStreamReader createInputStreamReader(FileInputStream fis) 
	{
		return createInputStreamReader(fis, 0);
	}

	/**
	 * Takes the value after the first "encoding=" (9 characters skipped), but only if "<?xml"
	 * occurs somewhere; one opening double quote is skipped and the value ends at the closing
	 * quote or a space, tab or newline. For version="1.0" encoding="UTF-8"?> the result is UTF-8.
	 * Null means no declaration or an empty value.
	 */
	public String determineEncoding(String string) 
	{
		String encoding = null;
		int index = string.indexOf("<?xml");

		if (index >= 0) 
		{
			int stringLength = string.length();

			int encIndex = string.indexOf("encoding=");

			if (encIndex >= 0) 
			{
				boolean foundFirstQuote = false;

				for (int i = encIndex+9; i < stringLength; i++) 
				{
					char nextChar = string.charAt(i);

					if (nextChar == '\"') 
					{
						if (!foundFirstQuote) 
							foundFirstQuote = true;
						else 
							break;
					} 
					else if (nextChar == ' ' || nextChar == '\t' || nextChar == '\n') 
					{
						break;
					}
					else 
					{
						if (encoding == null) 
							encoding = new String();

						encoding = (new StringBuffer(encoding).append(nextChar)).toString();
					}
				}
			}
		}

		return encoding;
	}

	/**
	 * A read error or an empty stream gives null. The read consumes the reader, which is why
	 * determineEncoding(File) reopens the file before trying another charset.
	 */
	public String determineEncoding(InputStreamReader inputStreamReader) 
	{
		StringBuffer buffer = new StringBuffer();
		String encoding = null;
		char[] charArray = new char[4096];

		// Only the first block is examined for the encoding declaration
		try 
		{
			int charsRead = inputStreamReader.read(charArray, 0, 4096);

			if (charsRead != -1) 
			{
				buffer.append(charArray, 0, charsRead);

				encoding = determineEncoding(buffer.toString());
			} 
		} 
		catch (IOException e) 
		{}

		return encoding;
	}

	/**
	 * Decodes the start of the file with one charset after another until a declaration turns up.
	 * ASCII text stored as UTF-16 decodes in UTF-8 with zero characters between letters, so
	 * "<?xml" is only found on the UTF-16 attempt. Returns null if no attempt finds one. A missing
	 * file throws.
	 */
	public String determineEncoding(File file) throws FileNotFoundException
	{
		String encoding = null;
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader inputStreamReader = createInputStreamReader(fis);

		if (inputStreamReader != null) 
		{
			String inputEncoding = inputStreamReader.getEncoding();
			int curEncoding = -1;

			if (inputEncoding != null) 
			{
				// The reader reports historical names such as UTF8, so they are mapped to the
				// list's spellings for the lookup below.
				if (inputEncoding.equals("UTF8")) 
					inputEncoding = "UTF-8";
				else if (inputEncoding.equals("UTF16")) 
					inputEncoding = "UTF-16";

				// If the name is not in the list, curEncoding stays -1 and the first retry uses
				// index 0.
				for (int i = 0; i < ENCODINGS.length; i++) 
				{
					if (ENCODINGS[i].equalsIgnoreCase(inputEncoding)) 
					{
						curEncoding = i;
						break;
					}
				}

				while (encoding == null) 
				{
					encoding = determineEncoding(inputStreamReader);

					// The index advances only when nothing was found; past the last entry the loop
					// ends with null.
					if (encoding != null || ++curEncoding >= ENCODINGS.length) 
					{
						break;
					} 
					else 
					{
						try 
						{
							fis.close();
							inputStreamReader.close();
						} 
						catch (IOException ioe) 
						{}

						// The previous reader has consumed the start of the stream, so the file is
						// reopened before the next charset is tried.
						fis = new FileInputStream(file);
						inputStreamReader = createInputStreamReader(fis, curEncoding);
					}
				}
			}

			try 
			{
				fis.close();
				inputStreamReader.close();
			} 
			catch (IOException ioe) 
			{}
		}

		return encoding;
	}

	/**
	 * A null encoding means the platform default charset. The whole file is read in 4096-character
	 * chunks, and the reader's charset name is recorded in m_lastEncoding first.
	 */
	public String readFile(File file, String encoding) throws FileNotFoundException, UnsupportedEncodingException, IOException 
	{
		InputStreamReader inputStreamReader = null;
		FileInputStream fileInputStream = new FileInputStream(file);

		if (encoding != null) 
		{
			inputStreamReader = new InputStreamReader(fileInputStream, encoding);
		} 
		else 
		{
			inputStreamReader = new InputStreamReader(fileInputStream);
		}

		m_lastEncoding = inputStreamReader.getEncoding();

		StringBuffer buffer = new StringBuffer();
		char[] charArray = new char[4096];
		int charsRead = 0;

		while (charsRead != -1) 
		{
			charsRead = inputStreamReader.read(charArray, 0, 4096);

			if (charsRead != -1) 
				buffer.append(charArray, 0, charsRead);
		}

		inputStreamReader.close();

		return buffer.toString();
	}

	/**
	 * Fills m_fileString and returns true, or sets m_errorMessage and returns false. The declared
	 * encoding is used if one was found, the default charset otherwise.
	 */
	private boolean obtainFileString() 
	{
		InputStreamReader inputStreamReader = null;
		String encoding = null;

		try 
		{
			encoding = determineEncoding(m_file);
		} 
		catch (FileNotFoundException fnfe) 
		{
			m_errorMessage = XMLResourceManager.getInstance().getStringResource("FileNotFoundErrorMessage");
			return false;
		}

		String fileSourceString = null;

		if (encoding != null) 
		{
			try 
			{
				m_fileString = readFile(m_file, encoding);
			} 
			catch (Exception e) 
			{
				m_errorMessage = XMLResourceManager.getInstance().getStringResource("UnsupportedFileFormatErrorMessage");
				return false;
			}
		} 
		else 
		{
			try 
			{
				m_fileString = readFile(m_file, null);

				// Keeps the default charset's name so the comparisons below never see null.
				encoding = m_lastEncoding;
			} 
			catch (Exception e) 
			{
				m_errorMessage = XMLResourceManager.getInstance().getStringResource("UnsupportedFileFormatErrorMessage");
				return false;
			}
		}

		int foundIndex = -1;

		if ((foundIndex = m_fileString.indexOf("<FileSource>")) != -1) 
		{
			// Skips the 12 characters of the opening tag; for <FileSource>X</FileSource> the
			// substring is X. A missing closing tag is an error.
			int startIndex = foundIndex+12;

			if ((foundIndex = m_fileString.indexOf("</FileSource>")) != -1) 
			{
				fileSourceString = m_fileString.substring(startIndex, foundIndex);
			} 
			else 
			{
				m_errorMessage = XMLResourceManager.getInstance().getStringResource("UnsupportedFileFormatErrorMessage");
				return false;
			}

			// Each known value forces a reread in a fixed charset unless the file was already read
			// in it; if that reread throws, the text from the first read is kept.
			if (fileSourceString.equalsIgnoreCase("SMART Notebook")) 
			{
				if (!encoding.equalsIgnoreCase("Cp1252")) 
				{
					try 
					{
						m_fileString = readFile(m_file, "Cp1252");
					} 
					catch (Exception e) 
					{
						inputStreamReader = null;
					}
				}
			} 
			else if (fileSourceString.equalsIgnoreCase("SMART Notebook 1.0")) 
			{
				if (!encoding.equalsIgnoreCase("MacRoman")) 
				{
					try 
					{
						m_fileString = readFile(m_file, "MacRoman");
					} 
					catch (Exception e) 
					{
						inputStreamReader = null;
					}
				}
			}
		} 
		else 
		{
			// Without a FileSource element the text must contain an XML declaration.
			if (m_fileString.indexOf("<?xml") == -1) 
			{
				m_errorMessage = XMLResourceManager.getInstance().getStringResource("UnsupportedFileFormatErrorMessage");
				return false;
			}
		}

		return true;
	}

	/**
	 * Collects tokens into a value decoded by XMLStringCodec.deXMLifyString. With valueString
	 * false (attribute values), a first double quote opens a run that keeps spaces until the next
	 * quote, and an unquoted value ends at whitespace. With true (element text), quotes and
	 * whitespace are kept and only < or > ends it. The ending token is consumed. A token ending in
	 * a backslash makes the next delimiter literal. Empty results and exhausted input give null.
	 * Example: the tokens of "a b" give a b.
	 */
	private String getStringValue(boolean valueString) 
	{
		String stringValue = new String();
		boolean appendMode = false;
		boolean preserveWhitespace = false;

		while (m_stringTokenizer.hasMoreTokens()) 
		{
			String nextToken = m_stringTokenizer.nextToken();

			if (!nextToken.equals(">") && !nextToken.equals("<")) 
			{
				if (nextToken.equals("\"")) 
				{
					if (!appendMode && !valueString) 
					{
						if (!preserveWhitespace) 
						{
							preserveWhitespace = true;
						} 
						else 
						{
							if (stringValue.length() > 0) 
								return XMLStringCodec.deXMLifyString(stringValue);
							else 
								return null;
						}
					} 
					else 
					{
						stringValue = (new StringBuffer(stringValue).append(nextToken)).toString();
						appendMode = false;
					}
				} 
				else if (nextToken.equals(" ") || nextToken.equals("\t") || nextToken.equals("\n") || nextToken.equals("\r")) 
				{
					if (!appendMode && !preserveWhitespace && !valueString) 
					{
						if (stringValue.length() > 0) 
							return XMLStringCodec.deXMLifyString(stringValue);
						else 
							continue;
					} 
					else 
					{
						stringValue = (new StringBuffer(stringValue).append(nextToken)).toString();
						appendMode = false;
					}
				} 
				else if (nextToken.endsWith("\\")) 
				{
					stringValue = (new StringBuffer(stringValue).append(nextToken)).toString();
					appendMode = true;
				} 
				else 
				{
					stringValue = (new StringBuffer(stringValue).append(nextToken)).toString();
					appendMode = false;
				}
			} 
			else 
			{
				if (!appendMode && !preserveWhitespace) 
				{
					if (stringValue.length() > 0) 
						return XMLStringCodec.deXMLifyString(stringValue);
					else 
						return null;
				} 
				else 
				{
					stringValue = (new StringBuffer(stringValue).append(nextToken)).toString();
					appendMode = false;
				}
			}
		}

		return null;
	}

	/**
	 * Consumes tokens through the tag's >, joining name tokens and, at each =, storing the value
	 * from getStringValue(false) under that name; a null value stores nothing. Returns true only
	 * if the text just before > is a lone /, as in <a x="1"/>, meaning the element has no body.
	 * Running out of tokens gives false.
	 */
	private boolean parseAttributes(XMLNode node) 
	{
		String nodeAttribute = new String();
		String attributeValue = null;
		boolean appendMode = false;
		boolean preserveWhitespace = false;
		boolean endOfTag = false;

		while (m_stringTokenizer.hasMoreTokens() && !endOfTag) 
		{
			String nextToken = m_stringTokenizer.nextToken();

			if (nextToken.equals(">")) 
			{
				if (!appendMode && !preserveWhitespace) 
				{
					// End of tag
					endOfTag = true;
					if (nodeAttribute.equals("/")) 
						return true;
				} 
				else 
				{
					nodeAttribute = (new StringBuffer(nodeAttribute).append(nextToken)).toString();
					appendMode = false;
				}
			} 
			else if (nextToken.equals("\"")) 
			{
				if (!appendMode) 
				{
					if (!preserveWhitespace) 
					{
						preserveWhitespace = true;
					} 
					else 
					{
						preserveWhitespace = false;
					}
				} 
				else 
				{
					nodeAttribute = (new StringBuffer(nodeAttribute).append(nextToken)).toString();
					appendMode = false;
				}
			} 
			else if (nextToken.equals(" ") || nextToken.equals("\t") || nextToken.equals("\n") || nextToken.equals("\r")) 
			{
				if (appendMode || preserveWhitespace) 
				{
					nodeAttribute = (new StringBuffer(nodeAttribute).append(nextToken)).toString();
					appendMode = false;
				}
			} 
			else if (nextToken.equals("=")) 
			{
				if (nodeAttribute.length() > 0) 
				{
					attributeValue = getStringValue(false);

					if (attributeValue != null) 
						node.setAttribute(nodeAttribute, attributeValue);

					nodeAttribute = new String();
				}
			} 
			else 
			{
				if (nextToken.endsWith("\\")) 
				{
					nodeAttribute = (new StringBuffer(nodeAttribute).append(nextToken)).toString();
					appendMode = true;
				} 
				else 
				{
					nodeAttribute = (new StringBuffer(nodeAttribute).append(nextToken)).toString();
					appendMode = false;
				}
			}
		}

		return false;
	}

	/**
	 * Header nodes take only attributes; the result of parseAttributes is ignored because a header
	 * has no body or closing tag.
	 */
	private XMLNode parseXMLHeader() 
	{
		XMLNode node = new XMLNode("?xml");

		parseAttributes(node);

		return node;
	}

	private XMLNode parseDoctypeHeader() 
	{
		XMLNode node = new XMLNode("!DOCTYPE");

		parseAttributes(node);

		return node;
	}

	/**
	 * Builds the element named by baseType: attributes, then, unless self-closing, its text and
	 * children until the close tag. For <p>hi<b>x</b></p>, p gets the text hi. The token b
	 * recurses to a child with text x that stops at /b. The stray > and < are dropped, and /p ends
	 * p.
	 */
	private XMLNode parseGenericToken(String baseType) 
	{
		baseType = baseType.trim();

		int baseTypeLength = baseType.length();

		if (baseTypeLength == 0) 
			return null;

		// Delimiters arrive as tokens, so the < before each name and whitespace between elements
		// reach this method and yield no node.
		if (baseTypeLength == 1 && (baseType.equals("<") || baseType.equals(">") || baseType.equals("=") || baseType.equals("\""))) 
			return null;

		// Discards tokens up to one ending in "--", unless the comment's first token already ends
		// it, as in <!--x-->. The following ">" is later dropped as a lone delimiter.
		if (baseType.startsWith("!--")) 
		{
			if (baseType.length() < 5 || !baseType.endsWith("--"))
				while (m_stringTokenizer.hasMoreTokens() && !m_stringTokenizer.nextToken().endsWith("--")) 
				{}

			return null;
		}

		XMLNode thisNode = new XMLNode(baseType);

		if (parseAttributes(thisNode)) 
			return thisNode;

		// Get the string value of the node
		String nodeString = getStringValue(true);

		if (nodeString != null) 
		{
			thisNode.setValue(nodeString);
		}

		while (m_stringTokenizer.hasMoreTokens()) 
		{
			String nextToken = m_stringTokenizer.nextToken();

			// The closing name keeps its slash, as in /p; the > after it is left to the caller,
			// which drops it as a lone delimiter.
			if (nextToken.equals(new StringBuffer("/").append(baseType).toString()) || nextToken.equals("/")) 
			{
				break;
			} 
			else 
			{
				// A token such as br/ from <br/> becomes an empty child named br, with no
				// attributes read.
				if (nextToken.endsWith("/")) 
				{
					thisNode.addChild(new XMLNode(nextToken.substring(0, nextToken.length()-1)));
				} 
				else 
				{
					XMLNode newNode = parseGenericToken(nextToken);

					if (newNode != null) 
						thisNode.addChild(newNode);
				}
			}
		}

		return thisNode;
	}

	private XMLNode parseBaseToken(String baseType) 
	{
		if (baseType.equals("?xml")) 
			return parseXMLHeader();
		else if (baseType.equals("!DOCTYPE")) 
			return parseDoctypeHeader();
		else 
			return parseGenericToken(baseType);
	}

	/**
	 * Returns false only when there is neither a string nor a file, or the file could not be read.
	 * Malformed markup still gives true with whatever tree the tokens produced. Each call replaces
	 * the tree.
	 */
	public boolean parse() 
	{
		if (m_fileString == null) 
		{
			if (m_file == null) 
			{
				return false;
			} 
			else 
			{
				if (!obtainFileString()) 
				{
					return false;
				}
			}
		}

		m_tree = new XMLNode();

		// The true flag returns delimiters as tokens, so <a x="1"> yields <, a, space, x, =,
		// quote, 1, quote, >.
		m_stringTokenizer = new StringTokenizer(m_fileString, "<>= \"\t\r\n", true);

		while (m_stringTokenizer.hasMoreTokens()) 
		{
			String baseType = m_stringTokenizer.nextToken();

			XMLNode parsedToken = parseBaseToken(baseType);

			if (parsedToken != null) 
				m_tree.addChild(parsedToken);
		}

		return true;
	}

	/**
	 * Null unless reading the file failed.
	 */
	public String getErrorMessage() 
	{
		return m_errorMessage;
	}

	/**
	 * Null before parse; afterwards the root whose children are the top-level nodes.
	 */
	public XMLNode getTree() 
	{
		return m_tree;
	}

	public void printTree() 
	{
		if (m_tree != null) 
			m_tree.print();
	}

	/**
	 * Parses the named file and prints its tree, exiting with -1 on a missing argument or a failed
	 * parse.
	 */
	public static void main(String args[]) 
	{
		String fileName = null;

		if (args.length < 1) 
		{
			System.out.println("Usage: XMLFileParser <filename>");
			System.exit(-1);
		} 
		else 
		{
			fileName = args[0];
		}

		XMLFileParser parser = new XMLFileParser(new File(fileName));

		if (!parser.parse()) 
		{
			System.out.println("Error reading "+fileName+":\n"+parser.getErrorMessage());
			System.exit(-1);
		}

		parser.printTree();

		System.exit(0);
	}
}
