package com.norletor.util.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This class basically contains an abstracted representation of a general XML node.
// It is designed and written to be totally agnostic to any application-specific
// node terminology or structure.
public class XMLNode
{
//---------------------------
//          Members
//---------------------------
    private XMLNode m_parent = null; // everything has a parent, but for the topmost node it's null
    private String m_type = null; // type of this node
    private HashMap<String, String> m_attributes = new HashMap<String, String>(); // attributes associated with this node and their values
    private String m_value = null; // value of this node
    private ArrayList<Object> m_childNodes = new ArrayList<Object>(); // child nodes associated with this node
    
//---------------------------
//        Construction
//---------------------------
    public XMLNode()
    {
    }

    public XMLNode(String inType)
    {
        setType( inType );
    }

//---------------------------
//         Accessor
//---------------------------
    // set this XMLNode's parent
    public void setParent(XMLNode inParent)
    {
        m_parent = inParent;
    }
    
    // get this XMLNode's parent
    public XMLNode getParent()
    {
        return m_parent;
    }
    
    // set the type of this XMLNode
    public void setType(String inType)
    {
        m_type = inType;
    }
    
    // get the type of this XMLNode
    public String getType() 
    { 
        return m_type; 
    }
    
     // add an attribute to this node
    public void setAttribute(String inName, String inValue)
    {
        m_attributes.put(inName, inValue);
    }
    
    // Returns the attribute of this XMLNode associated with the given name.
    // Returns <code>null</code> if no such attribute exists.
    public String getAttribute(String inKey)
    {
        String answer = null;
        // Only Strings are stored, so the instanceof test just turns a missing key into null.
        Object obj = m_attributes.get(inKey);
        if( obj instanceof String )
        {
            answer = (String)obj;
        }
        return answer;
    }
    
    // returns all the attributes for this node
    public HashMap<String, String> getAttributes()
    {  
        // The live map, so changes through it change this node.
        return ( m_attributes );
    }
    
    // set value of this XMLNode
    public void setValue( String inValue )
    {
        m_value = inValue;
    }
    
    public String getValue()
    { 
        return m_value; 
    }
    
    // Appends the given node to the set of children of this node.
    // If the given node is already a child of this node
    // then this doesn't do anything.
    public void addChild(XMLNode inNode)
    {
        // contains() and remove() use equals(), which this class does not override, so a child is
        // matched by identity; adding the same node twice leaves one entry.
        if( !m_childNodes.contains(inNode) )
        {
            m_childNodes.add(inNode);
            // This only repoints the parent link, so to move a node, call removeChild on its old
            // parent first or it stays listed there too.
            inNode.setParent( this );
        }
    }
    
    // Removes the given node from the set of children of this node.
    // If the given node is not a child of this node
    // then this doesn't do anything.
    public void removeChild(XMLNode inNode)
    {
        if( m_childNodes.contains(inNode) )
        {
            m_childNodes.remove(inNode);
            // A detached node reads as a topmost node from here on.
            inNode.setParent( null );
        }
    }
    
    // returns the child nodes of this node
    public ArrayList<Object> getChildNodes()
    { 
        // This is the live list, so edits through it skip the parent bookkeeping; each element
        // must be an XMLNode or the casts below throw ClassCastException.
        return m_childNodes; 
    }

    // Searchs through this node's hierarchy to find all descendent nodes whose type matches the given type string.
    // If no matching nodes are found then the returned ArrayList will have length 0.
    public ArrayList<Object> getChildNodesByType(String inNodeType)
    {
        // Depth-first pre-order, never including this node itself: if child A and A's child B both
        // have type "x", the result is [A, B]. A null type never matches.
        ArrayList<Object> result = new ArrayList<Object>();
        
        Iterator childNodeIter = getChildNodes().iterator();
        while( childNodeIter.hasNext() )
        {
            XMLNode currNode = (XMLNode)(childNodeIter.next());
            String currType = currNode.getType();
            if( (currType != null) && currType.equals(inNodeType) )
            {
                result.add( currNode );
            }
            
            // See if we have any descendents of the current type as well.
            Iterator recurseIter = currNode.getChildNodesByType(inNodeType).iterator();
            while( recurseIter.hasNext() )
            {
                result.add( (XMLNode)(recurseIter.next()) );
            }
        }
        
        return( result );
    }

    // dump out node contents to the system console for quick debugging
    public void print()
    {  
        String TAB = "    ";

        // print recurses through every child, so the tree must hold no cycles.
        System.out.println( "Node " + this + ":" );

        System.out.println( TAB + "Parent= " + getParent() );
        System.out.println( TAB + "Type= " + getType() );
        System.out.println( TAB + "Value= " + getValue() );
        System.out.println( TAB + "Attributes=" );
        Iterator aIter = getAttributes().entrySet().iterator();
        while( aIter.hasNext() )
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>)aIter.next();
            System.out.println( TAB+TAB + "key: " + entry.getKey() );
            System.out.println( TAB+TAB + "value: " + entry.getValue() );
        }
        System.out.println( TAB + "Child nodes=" );
        Iterator cIter = getChildNodes().iterator();
        while( cIter.hasNext() )
        {
            XMLNode node = (XMLNode)cIter.next();
            System.out.println( TAB+TAB + node );
        }

        // The second pass prints each child's full block after the short list of children.
        cIter = getChildNodes().iterator();
        while( cIter.hasNext() )
        {
            XMLNode node = (XMLNode)cIter.next();
            System.out.println();
            node.print();
        }
    }

    @Override
    public String toString()
    {
        // hashCode is not overridden, so the label is per instance, not per content.
        return( "XMLNode@" + hashCode() );
    }
}
