/*
 * Turns a <pattern> node and its children back into XML text when read, stores that text, and
 * writes it out unchanged. toXMLString writes nothing until initFromXML has run.
 */
package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLNode;
import com.norletor.util.XML.XMLStringCodec;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * One pattern of a template, a <pattern> element inside its <defs>. Its id and content are kept
 * as read and written back as they were.
 */
public class TemplatePatternModel implements Cloneable {
  /**
   * Stays null until initFromXML runs; a clone shares this string, and because strings are
   * immutable that is enough.
   */
  private String m_xml = null;

  public boolean initFromXML(XMLNode patternNode) {
    StringBuffer xml = new StringBuffer();
    appendNode(patternNode, xml);
    m_xml = xml.toString();
    return true;
  }

  /**
   * Recursive: attributes are written in the map's iteration order with escaped values, and each
   * child is written as a nested element.
   */
  private static void appendNode(XMLNode node, StringBuffer xml) {
    xml.append("<").append(node.getType());
    Iterator i = node.getAttributes().entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry attribute = (Map.Entry)i.next();
      xml.append(" ").append(attribute.getKey()).append("=\"")
         .append(XMLStringCodec.xmlifyString((String)attribute.getValue())).append("\"");
    }
    String value = node.getValue();
    // An element with no text and no children becomes self-closing, for example <rect width="5"/>.
    if ((value == null || value.length() == 0) && node.getChildNodes().isEmpty()) {
      xml.append("/>\n");
      return;
    }
    xml.append(">");
    // Any text is written before all children, so text that followed a child in the source ends up
    // in front of it.
    if (value != null)
      xml.append(XMLStringCodec.xmlifyString(value));
    i = node.getChildNodes().iterator();
    while (i.hasNext())
      appendNode((XMLNode)i.next(), xml);
    xml.append("</").append(node.getType()).append(">\n");
  }

  public void toXMLString(Writer writer) throws IOException {
    if (m_xml != null)
      writer.write(m_xml);
  }

  public Object clone() {
    TemplatePatternModel pattern = new TemplatePatternModel();
    pattern.m_xml = m_xml;
    return pattern;
  }
}
