package com.norletor.util.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a generic XML document tree node.
 */

public class XMLNode 
{
	private XMLNode m_parent = null;
	private String m_type = null;
	private HashMap m_attributes = new HashMap();
	private String m_value = null;
	private ArrayList m_childNodes = new ArrayList();

	public XMLNode() 
	{}

	public XMLNode(String type) 
	{
		setType(type);
	}

	public void setParent(XMLNode parentNode) 
	{
		m_parent = parentNode;
	}

	public XMLNode getParent() 
	{
		return m_parent;
	}

	public void setType(String typeString) 
	{
		m_type = typeString;
	}

	public String getType() 
	{
		return m_type;
	}

	/**
	 * A repeated key overwrites the earlier value, so the last duplicate attribute wins.
	 */
	public void setAttribute(String key, String value) 
	{
		m_attributes.put(key, value);
	}

	public String getAttribute(String key) 
	{
		Object value = m_attributes.get(key);

		if (value instanceof String) 
			return (String)value;

		return null;
	}

	/**
	 * Returns the live map; changes to it change this node.
	 */
	public HashMap getAttributes() 
	{
		return m_attributes;
	}

	public void setValue(String valueString) 
	{
		m_value = valueString;
	}

	public String getValue() 
	{
		return m_value;
	}

	/**
	 * A child already in the list is ignored. A child taken from another node stays in that node's
	 * list; only its parent link changes.
	 */
	public void addChild(XMLNode child) 
	{
		if (!m_childNodes.contains(child)) 
		{
			m_childNodes.add(child);
			child.setParent(this);
		}
	}

	public void removeChild(XMLNode child) 
	{
		if (m_childNodes.contains(child)) 
		{
			m_childNodes.remove(child);
			child.setParent(null);
		}
	}

	public ArrayList getChildNodes() 
	{
		return m_childNodes;
	}

	/**
	 * Searches all descendants depth-first, not only direct children, and excludes this node. The
	 * result is never null.
	 */
	public ArrayList getChildNodesByType(String type) 
	{
		ArrayList nodes = new ArrayList();

		for (XMLNode node : (ArrayList<XMLNode>)getChildNodes()) 
		{
			String nodeType = node.getType();

			if (nodeType != null && nodeType.equals(type)) 
				nodes.add(node);

			ArrayList subnodes = node.getChildNodesByType(type);

			if (subnodes != null) 
				nodes.addAll(subnodes);
		}

		return nodes;
	}

	/**
	 * Prints this node and then its whole subtree.
	 */
	public void print() 
	{
		System.out.println("Node "+this+":");
		System.out.println("    Parent= "+getParent());
		System.out.println("    Type= "+getType());
		System.out.println("    Value= "+getValue());
		System.out.println("    Attributes=");

		for (Map.Entry entry : (Set<Map.Entry>)getAttributes().entrySet()) 
		{
			System.out.println("        key: "+entry.getKey());
			System.out.println("        value: "+entry.getValue());
		}

		System.out.println("    Child nodes=");
		for (XMLNode node : (ArrayList<XMLNode>)getChildNodes()) 
		{
			System.out.println("        "+node);
		}
		for (XMLNode childNode : (ArrayList<XMLNode>)getChildNodes()) 
		{
			System.out.println();
			childNode.print();
		}
	}

	/**
	 * Identifies a node by its hash code, which lets print output link parents and children.
	 */
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("XMLNode@");
		buffer.append(hashCode());

		return buffer.toString();
	}
}
