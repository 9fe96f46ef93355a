/*
 * Holds a page template: a size, a map of pattern models keyed by id, and five rectangles that
 * place the top-left, top, left, main and repeating patterns. initFromXML reads the size from a
 * template node, then walks its children: each "defs" child rebuilds the pattern map through
 * initPatternsFromXML, and each "rect" child fills one rectangle slot through
 * initPatternRectangleFromXML, chosen by its fill attribute. toXMLString writes the same structure
 * back as a protected group, so output can be read again into the same slots. Rectangles store a
 * percentage as a negated number and an empty attribute as INVALID, and the writer decodes both.
 * clone makes a deep copy of size, patterns and rectangles.
 */
package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLNode;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

/**
 * This is the simple Template model
 *
 */
public class TemplateModel implements Cloneable {
  /**
   * Marks a rectangle coordinate or dimension whose attribute was present but empty; toXMLString
   * writes it back as an empty attribute. Because it is also negative, every check for it must
   * come before the negative-means-percent test.
   */
  public static final int INVALID = Integer.MIN_VALUE;

  /**
   * After initFromXML a component of -1 means not specified, and toXMLString omits any negative
   * component; setSize(null) makes this null.
   */
  private Dimension m_size = new Dimension(0, 0);
  /**
   * Maps pattern id strings to TemplatePatternModel values; the map is shared by reference through
   * setPatterns and getPatterns, not copied.
   */
  private HashMap m_patterns = new HashMap();

  /**
   * The five slots use ids 0x00 to 0x04 in setPatternRectangle and getPatternRectangle; a null
   * slot produces no rect element on output.
   */
  private Rectangle m_topLeft = null;
  private Rectangle m_top = null;
  private Rectangle m_left = null;
  private Rectangle m_main = null;
  private Rectangle m_repeating = null;

  /**
   * A null argument clears the size instead of being ignored; otherwise the values go into a new
   * Dimension, so later changes to the caller's object do not reach this model.
   */
  public void setSize(Dimension size) {
    if (size != null)
      setSize(size.width, size.height);
    else
      m_size = null;
  }

  public void setSize(int width, int height) {
    m_size = new Dimension(width, height);
  }

  public Dimension getSize() {
    return m_size;
  }

  public void setPatterns(HashMap patternList) {
    m_patterns = patternList;
  }

  public HashMap getPatterns() {
    return m_patterns;
  }

  /**
   * Returns null both when the id is absent and when the stored value is not a
   * TemplatePatternModel.
   */
  public TemplatePatternModel getPattern(String id) {
    TemplatePatternModel patternModel = null;

    Object object = m_patterns.get(id);
    if (object instanceof TemplatePatternModel)
      patternModel = (TemplatePatternModel)object;

    return patternModel;
  }

  /**
   * Ids map as 0x00 top-left, 0x01 top, 0x02 left, 0x03 main, 0x04 repeating; any other id is
   * ignored without error, and the rectangle is stored by reference.
   */
  public void setPatternRectangle(int id, Rectangle rect) {
    switch (id) {
      case 0x00:
        m_topLeft = rect;
        break;
      case 0x01:
        m_top = rect;
        break;
      case 0x02:
        m_left = rect;
        break;
      case 0x03:
        m_main = rect;
        break;
      case 0x04:
        m_repeating = rect;
        break;
      default:
        break;
    }
  }

  /**
   * Uses the same id mapping as setPatternRectangle; an id outside 0x00 to 0x04 returns null, just
   * like an empty slot.
   */
  public Rectangle getPatternRectangle(int id) {
    Rectangle rect = null;

    switch (id) {
      case 0x00:
        rect = m_topLeft;
        break;
      case 0x01:
        rect = m_top;
        break;
      case 0x02:
        rect = m_left;
        break;
      case 0x03:
        rect = m_main;
        break;
      case 0x04:
        rect = m_repeating;
        break;
      default:
        rect = null;
        break;
    }

    return rect;
  }

  /**
   * For each of x, y, width and height, a missing attribute leaves 0, an empty one gives INVALID,
   * and a number is parsed as a float and truncated toward zero, so "12.7" becomes 12. A parse
   * failure leaves the value at 0, sets the result to false and goes on.
   */
  public boolean initPatternRectangleFromXML(XMLNode rectNode) {
    boolean success = true;

    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;

    String patternToken = null;
    String attributeToken = null;

    patternToken = rectNode.getAttribute("x");
    if (null != patternToken) {
      if (0 < patternToken.length()) {
        try {
          x = (new Float(patternToken)).intValue();

        } catch (Exception e) {
          success = false;
        }
      }
      else {
        x = INVALID;
      }
    }

    patternToken = rectNode.getAttribute("y");
    if (null != patternToken) {
      if (0 < patternToken.length()) {
        try {
          y = (new Float(patternToken)).intValue();

        } catch (Exception e) {
          success = false;
        }
      }
      else {
        y = INVALID;
      }
    }

    patternToken = rectNode.getAttribute("width");
    if (null != patternToken) {
      if (0 < patternToken.length()) {
        // A trailing percent sign is stripped and the number negated, so "50%" is stored as -50
        // and toXMLString writes it back as "50%".
        if (patternToken.endsWith("%")) {
          try {
            patternToken = patternToken.substring(0, patternToken.length() - 1);
            width = -((new Float(patternToken)).intValue());

          } catch (Exception e) {
            success = false;
          }
        }
        else {
          try {
            width = (new Float(patternToken)).intValue();

          } catch (Exception e) {
            success = false;
          }
        }
      }
      else {
        width = INVALID;
      }
    }

    patternToken = rectNode.getAttribute("height");
    if (null != patternToken) {
      if (0 < patternToken.length()) {
        if (patternToken.endsWith("%")) {
          try {
            patternToken = patternToken.substring(0, patternToken.length() - 1);
            height = -((new Float(patternToken)).intValue());

          } catch (Exception e) {
            success = false;
          }
        }
        else {
          try {
            height = (new Float(patternToken)).intValue();

          } catch (Exception e) {
            success = false;
          }
        }
      }
      else {
        height = INVALID;
      }
    }

    // The fill values match the exact strings toXMLString writes, so a written rect is read back
    // into the same slot; a later rect with the same fill replaces an earlier one, and a missing
    // or unknown fill stores nothing and returns false.
    attributeToken = rectNode.getAttribute("fill");
    if (null != attributeToken) {
      if (attributeToken.equals("url(#TopLeftPattern)")) {
        setPatternRectangle(0x00, new Rectangle(x, y, width, height));
      }
      else if (attributeToken.equals("url(#TopPattern)")) {
        setPatternRectangle(0x01, new Rectangle(x, y, width, height));
      }
      else if (attributeToken.equals("url(#LeftPattern)")) {
        setPatternRectangle(0x02, new Rectangle(x, y, width, height));
      }
      else if (attributeToken.equals("url(#MainPattern)")) {
        setPatternRectangle(0x03, new Rectangle(x, y, width, height));
      }
      else if (attributeToken.equals("url(#RepeatingPattern)")) {
        setPatternRectangle(0x04, new Rectangle(x, y, width, height));
      }
      else {
        success = false;
      }
    }
    else {
      success = false;
    }

    return success;
  }

  /**
   * Clearing the map first means each defs node replaces all patterns from any earlier one. A
   * pattern without an id is stored under "TopLeftPattern", so several such patterns overwrite
   * each other, and a pattern is kept even when its own initFromXML fails.
   */
  public boolean initPatternsFromXML(XMLNode patternsNode) {
    boolean success = true;

    String id = null;
    ListIterator i = null;

    i = patternsNode.getChildNodesByType("pattern").listIterator();

    // This clears the map in place, which any holder of the same map from getPatterns also sees.
    m_patterns.clear();
    while (i.hasNext()) {
      XMLNode node = (XMLNode)i.next();

      id = node.getAttribute("id");
      if (null == id)
        id = "TopLeftPattern";

      TemplatePatternModel pattern = new TemplatePatternModel();
      if (!pattern.initFromXML(node))
        success = false;

      m_patterns.put(id, pattern);
    }

    return success;
  }

  /**
   * Width and height are parsed as floats and truncated, so "210.5" gives 210; a missing, empty,
   * zero or unparsable value ends as -1, and only a parse failure makes the result false.
   */
  public boolean initFromXML(XMLNode templateNode) {
    boolean success = true;

    int width = 0;
    int height = 0;

    String dimensionToken = null;

    ListIterator i = null;

    dimensionToken = templateNode.getAttribute("width");
    if (null != dimensionToken) {
      if (0 < dimensionToken.length()) {
        try {
          width = (new Float(dimensionToken)).intValue();

        } catch (Exception e) {
          success = false;
        }
      }
      else {
        width = -1;
      }
    }

    dimensionToken = templateNode.getAttribute("height");
    if (null != dimensionToken) {
      if (0 < dimensionToken.length()) {
        try {
          height = (new Float(dimensionToken)).intValue();

        } catch (Exception e) {
          success = false;
        }
      }
      else {
        height = -1;
      }
    }

    // From here a size component is never 0, so toXMLString, which skips negatives, omits every
    // dimension that was not given as a nonzero number.
    if (0 == width)
      width = -1;

    if (0 == height)
      height = -1;

    setSize(width, height);

    // Children are handled in document order and tags other than defs and rect are ignored; a
    // failing child makes the result false but the rest are still read.
    i = templateNode.getChildNodes().listIterator();
    while (i.hasNext()) {
      XMLNode node = (XMLNode)i.next();

      String tag = node.getType();

      if (tag.equals("defs")) {
        if (!initPatternsFromXML(node))
          success = false;
      }
      else if (tag.equals("rect")) {
        if (!initPatternRectangleFromXML(node))
          success = false;
      }
    }

    return success;
  }

  /**
   * Width and height are written only when the size is non-null and the component is zero or more,
   * so -1 from initFromXML leaves the attribute out.
   */
  public void toXMLString(Writer writer) throws IOException {
    writer.write("<g class=\"protected\"");

    Dimension size = getSize();
    if (size != null) {
      if (size.width >= 0)
        writer.write(" width=\"" + size.width + "\"");
      if (size.height >= 0)
        writer.write(" height=\"" + size.height + "\"");
    }

    writer.write(">\n");

    // Only the five fixed ids are written, in this order; any other id in the map is kept in
    // memory but not written.
    writer.write("<defs>\n");
    TemplatePatternModel topLeftPattern = getPattern("TopLeftPattern");
    if (null != topLeftPattern)
      topLeftPattern.toXMLString(writer);

    TemplatePatternModel topPattern = getPattern("TopPattern");
    if (null != topPattern)
      topPattern.toXMLString(writer);

    TemplatePatternModel leftPattern = getPattern("LeftPattern");
    if (null != leftPattern)
      leftPattern.toXMLString(writer);

    TemplatePatternModel mainPattern = getPattern("MainPattern");
    if (null != mainPattern)
      mainPattern.toXMLString(writer);

    TemplatePatternModel repeatingPattern = getPattern("RepeatingPattern");
    if (null != repeatingPattern)
      repeatingPattern.toXMLString(writer);

    writer.write("</defs>\n");

    // Each attribute is decoded the same way: INVALID gives an empty value, and a negative width
    // or height gives the negated number with a percent sign, so -50 becomes "50%". x and y never
    // get a percent sign, so a negative x is written as is.
    if (null != m_topLeft) {
      writer.write("<rect fill=\"url(#TopLeftPattern)\" stroke=\"none\"");
      writer.write(" x=");
      if (m_topLeft.x == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_topLeft.x + "\"");
      writer.write(" y=");
      if (m_topLeft.y == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_topLeft.y + "\"");
      writer.write(" width=");
      // INVALID is tested before the negative case because it is itself negative, and negating
      // Integer.MIN_VALUE overflows back to Integer.MIN_VALUE.
      if (m_topLeft.width == INVALID)
        writer.write("\"\"");
      else if (m_topLeft.width < 0)
        writer.write("\"" + (-(m_topLeft.width)) + "%\"");
      else
        writer.write("\"" + m_topLeft.width + "\"");
      writer.write(" height=");
      if (m_topLeft.height == INVALID)
        writer.write("\"\"");
      else if (m_topLeft.height < 0)
        writer.write("\"" + (-(m_topLeft.height)) + "%\"");
      else
        writer.write("\"" + m_topLeft.height + "\"");
      writer.write("/>\n");
    }

    // Same encoding as the top-left rect, for slot 0x01 and TopPattern.
    if (null != m_top) {
      writer.write("<rect fill=\"url(#TopPattern)\" stroke=\"none\"");
      writer.write(" x=");
      if (m_top.x == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_top.x + "\"");
      writer.write(" y=");
      if (m_top.y == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_top.y + "\"");
      writer.write(" width=");
      if (m_top.width == INVALID)
        writer.write("\"\"");
      else if (m_top.width < 0)
        writer.write("\"" + (-(m_top.width)) + "%\"");
      else
        writer.write("\"" + m_top.width + "\"");
      writer.write(" height=");
      if (m_top.height == INVALID)
        writer.write("\"\"");
      else if (m_top.height < 0)
        writer.write("\"" + (-(m_top.height)) + "%\"");
      else
        writer.write("\"" + m_top.height + "\"");
      writer.write("/>\n");
    }

    // Same encoding as the top-left rect, for slot 0x02 and LeftPattern.
    if (null != m_left) {
      writer.write("<rect fill=\"url(#LeftPattern)\" stroke=\"none\"");
      writer.write(" x=");
      if (m_left.x == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_left.x + "\"");
      writer.write(" y=");
      if (m_left.y == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_left.y + "\"");
      writer.write(" width=");
      if (m_left.width == INVALID)
        writer.write("\"\"");
      else if (m_left.width < 0)
        writer.write("\"" + (-(m_left.width)) + "%\"");
      else
        writer.write("\"" + m_left.width + "\"");
      writer.write(" height=");
      if (m_left.height == INVALID)
        writer.write("\"\"");
      else if (m_left.height < 0)
        writer.write("\"" + (-(m_left.height)) + "%\"");
      else
        writer.write("\"" + m_left.height + "\"");
      writer.write("/>\n");
    }

    // Same encoding as the top-left rect, for slot 0x03 and MainPattern.
    if (null != m_main) {
      writer.write("<rect fill=\"url(#MainPattern)\" stroke=\"none\"");
      writer.write(" x=");
      if (m_main.x == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_main.x + "\"");
      writer.write(" y=");
      if (m_main.y == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_main.y + "\"");
      writer.write(" width=");
      if (m_main.width == INVALID)
        writer.write("\"\"");
      else if (m_main.width < 0)
        writer.write("\"" + (-(m_main.width)) + "%\"");
      else
        writer.write("\"" + m_main.width + "\"");
      writer.write(" height=");
      if (m_main.height == INVALID)
        writer.write("\"\"");
      else if (m_main.height < 0)
        writer.write("\"" + (-(m_main.height)) + "%\"");
      else
        writer.write("\"" + m_main.height + "\"");
      writer.write("/>\n");
    }

    // Same encoding as the top-left rect, for slot 0x04 and RepeatingPattern.
    if (null != m_repeating) {
      writer.write("<rect fill=\"url(#RepeatingPattern)\" stroke=\"none\"");
      writer.write(" x=");
      if (m_repeating.x == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_repeating.x + "\"");
      writer.write(" y=");
      if (m_repeating.y == INVALID)
        writer.write("\"\"");
      else
        writer.write("\"" + m_repeating.y + "\"");
      writer.write(" width=");
      if (m_repeating.width == INVALID)
        writer.write("\"\"");
      else if (m_repeating.width < 0)
        writer.write("\"" + (-(m_repeating.width)) + "%\"");
      else
        writer.write("\"" + m_repeating.width + "\"");
      writer.write(" height=");
      if (m_repeating.height == INVALID)
        writer.write("\"\"");
      else if (m_repeating.height < 0)
        writer.write("\"" + (-(m_repeating.height)) + "%\"");
      else
        writer.write("\"" + m_repeating.height + "\"");
      writer.write("/>\n");
    }

    writer.write("</g>\n");
  }

  /**
   * Any exception while writing is printed to standard error and an empty string is returned
   * instead of the text written so far.
   */
  public String toXMLString() {
    StringWriter writer = new StringWriter();

    try {
      toXMLString(writer);
    } catch (Exception e) {
      System.err.print("Error writing " + toString() + " to XML. " + e.toString() + "\n  ");
      e.printStackTrace(System.err);
      return "";
    }

    return writer.toString();
  }

  /**
   * Builds a new model rather than using super.clone, so every field must be copied here by hand.
   * A null size or null pattern map stays null in the copy.
   */
  public Object clone() {
    TemplateModel model = new TemplateModel();

    if (getSize() != null) {
      model.setSize(getSize());
    }
    else {
      model.setSize(null);
    }

    if (getPatterns() != null) {
      HashMap patterns = new HashMap();

      Iterator i = getPatterns().entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        // Each key is copied as a new String and each value is cloned, so the cast requires every
        // value in the map to be a TemplatePatternModel or a ClassCastException follows.
        patterns.put(new String((String)entry.getKey()), ((TemplatePatternModel)entry.getValue()).clone());
      }

      model.setPatterns(patterns);
    }
    else {
      model.setPatterns(null);
    }

    // The bound 0x05 covers the five slot ids; adding a slot means changing this loop and both
    // switch statements.
    for (int i = 0x00; i < 0x05; i++) {
      Rectangle rect = getPatternRectangle(i);

      if (null != rect)
        model.setPatternRectangle(i, (Rectangle)rect.clone());
      else
        model.setPatternRectangle(i, null);
    }

    return model;
  }
}
