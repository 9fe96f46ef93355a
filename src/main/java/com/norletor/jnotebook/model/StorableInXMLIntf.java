package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLNode;

import java.io.IOException;
import java.io.Writer;

/**
 * A model that writes itself as XML and reads itself back from a parsed node.
 */
public interface StorableInXMLIntf
{
	public String toXMLString();

	public void toXMLString(Writer writer) throws IOException;

	public boolean initFromXML(XMLNode node);
}
