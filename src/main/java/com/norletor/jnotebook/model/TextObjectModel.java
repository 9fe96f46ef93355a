package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLFileParser;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.XML.XMLStringCodec;
import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * This class models a text object of a notebook. It adds the
 * <code>Document</code>, font style and fixed size properties to the
 * members of NotebookObjectModel as well as saving itself as XML and
 * initializing itself from XML or from a legacy NBK file.
 *
 * @see com.norletor.jnotebook.model.NotebookObjectModel
 */
public class TextObjectModel extends NotebookObjectModel
{
  /** Bound property identifier for font style. */
  public static final String PROPERTY_FONT_STYLE = "font style";
  /** Bound property identifier for document. */
  public static final String PROPERTY_DOCUMENT = "document";
  /** Bound property identifier for fixed size. */
  public static final String PROPERTY_FIXED_SIZE = "fixed size";

  /**
   * Internal font sizes are the XML font-size times this ratio, and XML output divides by it
   * again. For example, "12pt" is read as 16, and 16 is written back as "12.0pt". Sizes between
   * steps are written unrounded, so 18 is written as "13.5pt" and read back as 18.
   */
  private static final float FONT_SCALE = 4f/3f;
  private static final float INV_FONT_SCALE = 1f/FONT_SCALE;


  /**
   * The <code>DefaultStyledDocument</code> from which the text of the
   * object's image is drawn.
   */
  private DefaultStyledDocument m_document = null;


  /** The size (local coordinates) when the text area is a fixed size. */
  private Point2D.Float m_fixedSize = null;



  /**
   * Sets the font style of all the text in the object.
   *
   * @param fontStyle
   *        The <code>AttributeSet</code> of the font style to be applied
   *        across the entire text.
   */
  public void setFontStyle(AttributeSet fontStyle)
  {
    setFontStyle(fontStyle,false);
  }

  /**
   * Sets the font style of all the text in an object.
   *
   * @param fontStyle
   *        The <code>AttributeSet</code> of the font style to be applied
   *        across the entire text.
   * @param overwrite
   *        Indicates whether attributes specified in <code>fontStyle</code>
   *        should be removed from the text where not defined in
   *        <code>fontStyle</code>.
   */
  public void setFontStyle(AttributeSet fontStyle, boolean overwrite)
  {
    // A document must be set first, because m_document starts out null. An empty document skips
    // the attribute call, but the event still fires; with a null old value, listeners always
    // receive it.
    if(m_document.getLength() > 0)
      m_document.setCharacterAttributes(0,m_document.getLength(),fontStyle,
                                        overwrite);
    firePropertyChange(PROPERTY_FONT_STYLE,null,fontStyle);
  }


  /**
   * Sets the font style of a specific set of characters in the
   * object's text.
   *
   * @param fontStyle
   *        The <code>AttributeSet</code> of the font style to be applied.
   * @param offset
   *        The offset from the beginning of the text to the first character.
   * @param length
   *        The number of characters to which <code>fontStyle</code> will be
   *        applied.
   */
  public void setFontStyle(AttributeSet fontStyle, int offset, int length)
  {
    setFontStyle(fontStyle,offset,length,false);
  }

  /**
   * Sets the font style of a specific set of characters in the
   * object's text.
   *
   * @param fontStyle       The font style to be applied
   * @param offset
   *        The offset from the beginning of the text to the first character.
   * @param length
   *        The number of characters to which <code>fontStyle</code> will be
   *        applied.
   * @param overwrite
   *        Indicates whether attributes specified in <code>fontStyle</code>
   *        should be removed from the text where not defined in
   *        <code>fontStyle</code>.
   */
  public void setFontStyle(AttributeSet fontStyle, int offset, int length,
                           boolean overwrite)
  {
    // A zero or negative length changes nothing, but listeners are still notified.
    if(length > 0)
    {
      m_document.setCharacterAttributes(offset,length,fontStyle,overwrite);
    }
    firePropertyChange(PROPERTY_FONT_STYLE,null,fontStyle);
  }


  /**
   * Returns the general font style of an object.
   *
   * @return
   *        The "default" <code>Style</code> of the document.
   */
  public Style getFontStyle()
  {
    // setFontStyle changes characters, not this named style. It therefore keeps the values the
    // document was built with.
    return m_document.getStyle("default");
  }

  /**
  * Gets the logical style of the paragraph at the given position.
  *
  * @param pos
  *        The index into the document of the character.
  * @return
  *        The logical <code>Style</code> of the paragraph.
  */
  public Style getFontStyle(int pos)
  {
    // This is the paragraph's logical style, so it does not show character attributes set over a
    // range.
    return m_document.getLogicalStyle(pos);
  }



  /**
   * Sets the paint for the object.
   *
   * @param paint
   *        The new <code>Paint</code> to apply to the object.
   */
  public void setPaint(Paint paint)
  {
    if(paint instanceof Color)
    {
      // Each colour adds a document style named by its toString(). Any other Paint, including
      // null, goes to the superclass and is not applied to the text.
      Style style = m_document.addStyle(paint.toString(),null);
      StyleConstants.setForeground(style,(Color)paint);
      if(m_document.getLength() > 0)
        m_document.setCharacterAttributes(0,m_document.getLength(),style,false);
      firePropertyChange("paint",null,style);
    }
    else
      super.setPaint(paint);
  }

  /**
   * Sets the paint of a set of characters in the object's document.
   *
   * @param paint
   *        The new <code>Paint</code> to apply to the text.
   * @param offset
   *        The offset from the beginning of the text to the first character.
   * @param length
   *        The number of characters to which <code>paint</code> will be
   *        applied.
   */
  public void setPaint(Paint paint, int offset, int length)
  {
    if(paint instanceof Color)
    {
      Style style = m_document.addStyle(paint.toString(),null);
      StyleConstants.setForeground(style,(Color)paint);
      if(length > 0)
        m_document.setCharacterAttributes(offset,length,style,false);
      firePropertyChange("paint",null,style);
    }
    else
      super.setPaint(paint);
  }


  /**
   * Sets the text for the object by using the chacteristics of the font
   * that is being passed.
   *
   * @param documentText
   *        The text that is contained in the object.
   * @param font
   *        The font of the object's text.
   * @param color
   *        The color of the object's text.
   */
  public void setDocument(String documentText, Font font, Color color)
  {
    DefaultStyledDocument oldDocument = m_document;
    // A new document is always built, so listeners get both the old and the new one. The old one
    // is null the first time.
    m_document = new DefaultStyledDocument();

    // Set up the predefined style attributes.
    m_document.addStyle("null",null);

    // These named styles are what changePropertyValue finds when it is given a style name as a
    // String, such as "bold" or "notitalic". Every document built in this class sets up the same
    // names.
    javax.swing.text.Style boldStyle = m_document.addStyle("bold",null);
    javax.swing.text.Style notBoldStyle = m_document.addStyle("notbold",null);
    StyleConstants.setBold(boldStyle,true);
    StyleConstants.setBold(notBoldStyle,false);

    javax.swing.text.Style underlineStyle =
                                     m_document.addStyle("underline",null);
    javax.swing.text.Style notUnderlineStyle =
                                     m_document.addStyle("notunderline",null);
    StyleConstants.setUnderline(underlineStyle,true);
    StyleConstants.setUnderline(notUnderlineStyle,false);

    javax.swing.text.Style italicStyle = m_document.addStyle("italic",null);
    javax.swing.text.Style notItalicStyle = m_document.addStyle("notitalic",null);
    StyleConstants.setItalic(italicStyle,true);
    StyleConstants.setItalic(notItalicStyle,false);

    javax.swing.text.Style defaultStyle = m_document.addStyle("default",null);
    Map fontAttributes = font.getAttributes();
    if(fontAttributes.containsKey(TextAttribute.STRIKETHROUGH))
      StyleConstants.setStrikeThrough(defaultStyle,
                                      ((Boolean)fontAttributes.get(
                                            TextAttribute.STRIKETHROUGH)
                                      ).booleanValue());
    else
      StyleConstants.setStrikeThrough(defaultStyle,false);
    if(fontAttributes.containsKey(TextAttribute.UNDERLINE))
      StyleConstants.setUnderline(defaultStyle,
                                  ((Boolean)fontAttributes.get(
                                        TextAttribute.UNDERLINE)
                                  ).booleanValue());
    else
      StyleConstants.setUnderline(defaultStyle,false);
    // SUPERSCRIPT is an Integer: 1 or more maps to superscript, -1 or less to subscript, and 0 to
    // neither.
    if(fontAttributes.get(TextAttribute.SUPERSCRIPT) != null)
    {
      int superscriptValue = ((Integer)fontAttributes.get(
                                                TextAttribute.SUPERSCRIPT)
                             ).intValue();
      if(superscriptValue >= 1)
      {
        StyleConstants.setSuperscript(defaultStyle,true);
      }
      else if(superscriptValue <= -1)
      {
        StyleConstants.setSubscript(defaultStyle,true);
      }
      else
      {
        StyleConstants.setSuperscript(defaultStyle,false);
        StyleConstants.setSubscript(defaultStyle,false);
      }
    }
    else
    {
      StyleConstants.setSuperscript(defaultStyle,false);
      StyleConstants.setSubscript(defaultStyle,false);
    }
    StyleConstants.setFontFamily(defaultStyle,font.getFamily());
    StyleConstants.setFontSize(defaultStyle,font.getSize());
    StyleConstants.setBold(defaultStyle,font.isBold());
    StyleConstants.setItalic(defaultStyle,font.isItalic());
    StyleConstants.setForeground(defaultStyle,color);

    try
    {
      m_document.insertString(0,documentText,defaultStyle);
    }
    catch (BadLocationException e1)
    {
      System.err.println("ERROR: Problem inserting text into document");
      e1.printStackTrace();
    }

    // The default style is also applied to the paragraphs, over the same range as the text.
    // documentText must not be null, because its length is taken here.
    m_document.setParagraphAttributes(0,documentText.length(),defaultStyle,false);
    firePropertyChange(PROPERTY_DOCUMENT,oldDocument,m_document);
  }

  /**
   * Sets the text for the object by using the chacteristics of the font
   * that is being passed.
   *
   * @param text
   *        The text that is in the object.
   * @param style
   *        The font of the object's text, represented by an
   *        <code>AttributeSet</code>.
   * @param color
   *        The color of the object's text.
   */
  public void setDocument(String text, Style style, Color color)
  {
    DefaultStyledDocument oldDocument = m_document;
    m_document = new DefaultStyledDocument();

    // Set up the predefined style attributes.
    m_document.addStyle("null",null);

    javax.swing.text.Style boldStyle = m_document.addStyle("bold",null);
    javax.swing.text.Style notBoldStyle = m_document.addStyle("notbold",null);
    StyleConstants.setBold(boldStyle,true);
    StyleConstants.setBold(notBoldStyle,false);

    javax.swing.text.Style underlineStyle =
                                     m_document.addStyle("underline",null);
    javax.swing.text.Style notUnderlineStyle =
                                     m_document.addStyle("notunderline",null);
    StyleConstants.setUnderline(underlineStyle,true);
    StyleConstants.setUnderline(notUnderlineStyle,false);

    javax.swing.text.Style italicStyle = m_document.addStyle("italic",null);
    javax.swing.text.Style notItalicStyle = m_document.addStyle("notitalic",null);
    StyleConstants.setItalic(italicStyle,true);
    StyleConstants.setItalic(notItalicStyle,false);


    javax.swing.text.Style defaultStyle = m_document.addStyle("default",null);
    StyleConstants.setStrikeThrough(defaultStyle,StyleConstants.isStrikeThrough(style));
    StyleConstants.setUnderline(defaultStyle,StyleConstants.isUnderline(style));
    StyleConstants.setSuperscript(defaultStyle,StyleConstants.isSuperscript(style));
    StyleConstants.setSubscript(defaultStyle,StyleConstants.isSubscript(style));
    StyleConstants.setFontFamily(defaultStyle,StyleConstants.getFontFamily(style));
    StyleConstants.setFontSize(defaultStyle,StyleConstants.getFontSize(style));
    StyleConstants.setBold(defaultStyle,StyleConstants.isBold(style));
    StyleConstants.setItalic(defaultStyle,StyleConstants.isItalic(style));
    StyleConstants.setForeground(defaultStyle,color);

    try
    {
      m_document.insertString(0,text,defaultStyle);
    }
    catch (BadLocationException e1)
    {
      System.err.println("ERROR: Problem inserting text into document");
      e1.printStackTrace();
    }

    m_document.setParagraphAttributes(0,text.length(),defaultStyle,false);
    firePropertyChange(PROPERTY_DOCUMENT,oldDocument,m_document);
  }

  /**
   * Set the specified <code>DefaultStyledDocument</code> as the document
   * for the text object.
   *
   * @param document the <code>DefaultStyledDocument</code> for the text
   *                 object.
   */
  public void setDocument(DefaultStyledDocument document)
  {
    // An event fires only when the document changes. Setting null over null, or the same document
    // again, fires nothing.
    DefaultStyledDocument oldDocument = m_document;
    m_document = document;
    if(oldDocument != null)
    {
      if(!oldDocument.equals(document))
        firePropertyChange(PROPERTY_DOCUMENT,oldDocument,document);
    }
    else if(document != null)
      firePropertyChange(PROPERTY_DOCUMENT,oldDocument,document);
  }


  /**
   * Gets the document that has been created for the object.
   *
   * @return The <code>DefaultStyledDocument</code> that specifies the text
   *         that will be displayed and the style of that text.
   */
  public DefaultStyledDocument getDocument()
  {
    return m_document;
  }


  /**
   * Sets the fixed height of the document.
   *
   * @param height
   *        The fixed height of the composing <code>JTextPane</code>.
   */
  public void setFixedHeight(float height)
  {
    // -1 marks a dimension that has not been fixed; a first call here gives (-1, height).
    if(m_fixedSize == null)
    {
      m_fixedSize = new Point2D.Float(-1,height);
      firePropertyChange(PROPERTY_FIXED_SIZE,null,m_fixedSize);
    }
    else if(m_fixedSize.y != height)
    {
      // The old value is copied before the point is changed in place. Otherwise old and new would
      // be the same object, and the change would be dropped as equal.
      Point2D.Float oldSize = new
                              Point2D.Float(m_fixedSize.x,m_fixedSize.y);
      m_fixedSize.setLocation(m_fixedSize.x,height);
      firePropertyChange(PROPERTY_FIXED_SIZE,oldSize,m_fixedSize);
    }
  }


  /**
   * Sets the fixed width of the document.
   *
   * @param width
   *        The fixed width of the composing <code>JTextPane</code>.
   */
  public void setFixedWidth(float width)
  {
    if(m_fixedSize == null)
    {
      m_fixedSize = new Point2D.Float(width,-1);
      firePropertyChange(PROPERTY_FIXED_SIZE,null,m_fixedSize);
    }
    else if(m_fixedSize.x != width)
    {
      Point2D.Float oldSize = new
                              Point2D.Float(m_fixedSize.x,m_fixedSize.y);
      m_fixedSize.setLocation(width,m_fixedSize.y);
      firePropertyChange(PROPERTY_FIXED_SIZE,oldSize,m_fixedSize);
    }
  }


  /**
   * Sets the fixed size of the object's text area.
   *
   * @param width
   *        The width of the fixed size rectangle.
   * @param height
   *        The height of the fixed size rectangle.
   */
  public void setFixedSize(float width, float height)
  {
    setFixedSize(new Point2D.Float(width,height));
  }

  /**
   * Sets the fixed size of the object's text area.
   *
   * @param size
   *        The <code>Point2D</code> specifies the size of the fixed size
   *        rectangle.
   */
  public void setFixedSize(Point2D.Float size)
  {
    Point2D.Float oldSize = m_fixedSize;
    // The caller's point is stored as given. Later setFixedWidth or setFixedHeight calls change
    // that same object, as do changes made through getFixedSize, and those direct changes fire no
    // event.
    m_fixedSize = size;
    if(oldSize != null)
    {
      if(!oldSize.equals(size))
        firePropertyChange(PROPERTY_FIXED_SIZE,oldSize,size);
    }
    else if(size != null)
      firePropertyChange(PROPERTY_FIXED_SIZE,oldSize,size);
  }


  /**
   * Returns the size of the fixed size rectangle of the object's text area.
   *
   * @return The <code>Point2D</code> that specifies the size of the fixed
   *         size rectangle.
   */
  public Point2D.Float getFixedSize()
  {
    return m_fixedSize;
  }


    /**
     * Returns a clone of this <code>TextObjectModel</code>.
     *
     * @return     a clone of this <code>TextObjectModel</code>.
     */
    public Object clone()
    {
      // The clone is a fresh instance filled by copyPropertiesInto, so subclasses that override it
      // decide what is copied.
      TextObjectModel clone = new TextObjectModel();
      copyPropertiesInto(clone);
      return clone;
    }


    /**
     * Copies properties into another text object model to create a clone.
     *
     * @param obj
     *        The <code>TextObjectModel</code> to copy properties into.
     */
    public void copyPropertiesInto(NotebookObjectModel obj)
    {
      super.copyPropertiesInto(obj);

      if(obj instanceof TextObjectModel)
      {
        TextObjectModel object = (TextObjectModel)obj;

        if(getDocument() != null)
        {
          // The document is copied by writing this object to XML and parsing it back. The clone
          // therefore gets its own document, but only with what the XML carries per run. The first
          // child of the parsed tree is taken as the text element.
          XMLFileParser parser = new XMLFileParser(toXMLString());
          parser.parse();
          object.initFromXML((XMLNode)
                             parser.getTree().getChildNodes().get(0));
        }

        // The fixed size is copied into a new point after the XML step. It replaces any fixed
        // width that initFromXML derived, and the two objects do not share it.
        if(getFixedSize() != null)
          object.setFixedSize(new Point2D.Float(getFixedSize().x,
                                                getFixedSize().y));
      }
    }


  /**
   * Returns the specified property's value.
   *
   * @param name
   *        A string containing the name of the property.
   * @return
   *        The specified property's value.
   */
  public Object getPropertyValue(String name)
  {
    // A null name returns null without asking the superclass.
    if(name != null)
    {
      if(name.equals(PROPERTY_DOCUMENT))
        return getDocument();
      else if(name.equals(PROPERTY_FONT_STYLE))
        return getFontStyle();
      else
        return super.getPropertyValue(name);
    }
    else
      return null;
  }


  /**
   * Returns the specified property's value at a position in the text.
   *
   * @param name
   *        A string containing the name of the property.
   * @param pos
   *        The position in the text.
   * @return
   *        The specified property's value.
   */
    public Object getPropertyValue(String name, int pos)
    {
      if(name != null)
      {
        if(name.equals(PROPERTY_DOCUMENT))
          return getDocument();
        else if(name.equals(PROPERTY_FONT_STYLE))
          return getFontStyle(pos);
        else
          return super.getPropertyValue(name);
      }
      else
        return null;
    }


    /**
     * Modifies the value of a specified property.
     * This method notifies all listeners of the property value change.
     *
     * @param name
     *        A string containing the name of the property that will be modified.
     * @param value
     *        The new value of the property.
     */
    public void changePropertyValue(String name, Object value)
    {
      changePropertyValue(name,value,false);
    }


  /**
   * Modifies the value of a specified property.
   * This method notifies all listeners of the property value change.
   *
   * @param name
   *        A string containing the name of the property that will be
   *        modified.
   * @param value
   *        The new value of the property.
   * @param overwrite
   *        Whether values defined by <code>value</code> should overwrite
   *        values not defined by <code>value</code>.  Defaults to
   *        <code>false</code>.
   */
  public void changePropertyValue(String name, Object value, boolean overwrite)
  {
    if(name != null)
    {
      // "paint" accepts a Paint, an AttributeSet (its foreground), a style name looked up in the
      // document, or null. An unknown name passes null on, which reaches the superclass. Other
      // value types are ignored.
      if(name.equals("paint"))
      {
        if(value instanceof Paint)
          setPaint((Paint)value);
        else if(value instanceof javax.swing.text.AttributeSet)
          setPaint(StyleContext.getDefaultStyleContext().getForeground((javax.swing.text.AttributeSet)value));
        else if(value instanceof String)
        {
          Style style = getDocument().getStyle((String)value);
          if(style != null)
            setPaint(StyleContext.getDefaultStyleContext().getForeground(style));
          else
            setPaint(null);
        }
        else if(value == null)
          setPaint(null);
      }
      else if(name.equals(PROPERTY_DOCUMENT))
      {
        if(value instanceof DefaultStyledDocument)
          setDocument((DefaultStyledDocument)value);
      }
      else if(name.equals(PROPERTY_FONT_STYLE))
      {
        // An unknown style name is ignored here, unlike for paint.
        if(value instanceof javax.swing.text.AttributeSet)
          setFontStyle((javax.swing.text.AttributeSet)value,overwrite);
        else if(value instanceof String)
        {
          Style style = getDocument().getStyle((String)value);
          if(style != null)
            setFontStyle(style,overwrite);
        }
      }
      else
        super.changePropertyValue(name,value);
    }
  }


  /**
   * Modifies the value of a specified property.
   * This method notifies all listeners of the property value change.
   *
   * @param name
   *        A string containing the name of the property that will be
   *        modified.
   * @param value
   *        The new value of the property.
   * @param offset
   *        The offset of the range of text within a document that will be
   *        modified.
   * @param length
   *        The length of the range of text that will be modified.
   */
  public void changePropertyValue(String name, Object value, int offset, int
                                  length)
  {
    changePropertyValue(name,value,offset,length,false);
  }


  /**
   * Modifies the value of a specified property.
   * This method notifies all listeners of the property value change.
   *
   * @param name
   *        A string containing the name of the property that will be
   *        modified.
   * @param value
   *        The new value of the property.
   * @param offset
   *        The offset of the range of text within a document that will be
   *        modified.
   * @param length
   *        The length of the range of text that will be modified.
   * @param overwrite
   *        Whether values defined by <code>value</code> should overwrite
   *        values not defined by <code>value</code>.  Defaults to
   *        <code>false</code>.
   */
  public void changePropertyValue(String name, Object value, int offset, int
                                  length, boolean overwrite)
  {
    if(name != null)
    {
      // Names other than paint and font style, including the document, go to the superclass
      // without the range or the overwrite flag.
      if(name.equals("paint"))
      {
        if(value instanceof Paint)
          setPaint((Paint)value,offset,length);
        else if(value instanceof javax.swing.text.AttributeSet)
          setPaint(StyleContext.getDefaultStyleContext().getForeground((javax.swing.text.AttributeSet)value),offset,length);
        else if(value instanceof String)
        {
          Style style = getDocument().getStyle((String)value);
          if(style != null)
            setPaint(StyleContext.getDefaultStyleContext().getForeground(style),offset,length);
          else
            setPaint(null,offset,length);
        }
        else if(value == null)
          setPaint(null,offset,length);
      }
      else if(name.equals(PROPERTY_FONT_STYLE))
      {
        if(value instanceof javax.swing.text.AttributeSet)
          setFontStyle((javax.swing.text.AttributeSet)value,offset,length,overwrite);
        else if(value instanceof String)
        {
          Style style = getDocument().getStyle((String)value);
          if(style != null)
            setFontStyle(style,offset,length,overwrite);
        }
      }
      else
        super.changePropertyValue(name,value);
    }
  }


  /**
   * Converts the <code>DefaultStyledDocument</code> into an XML
   * representation and returns the string that represents that XML.
   *
   * @param document
   *        The <code>DefaultStyledDocument</code> to be converted.
   * @param element
   *        The <code>Element</code> to be converted to XML.
   * @param loc
   *        The location at which to draw text.  On the return, the Point
   *        will be set to the location at the right end of the last line
   *        of text.  Note in particular that a linebreak is signified by
   *        the fact that the point's x coordinate is zero.
   * @param bounds
   *        The bounds whose width the lines are wrapped to, or
   *        <code>null</code>.
   * @return
   *        The XML representation of the document's text.
   */
  private String
  elementToXML(DefaultStyledDocument document, Element
               element, Point loc, Rectangle2D.Float bounds)
  {
    String xml = "";

    if(element != null)
    {
      // we loop around thru all of the leaf elements and write
      // them one by one with the correct attributes
      if(element.isLeaf())
      {
        int from = element.getStartOffset();
        // A DefaultStyledDocument always ends with an implicit newline that getLength() does not
        // count, so the last leaf ends one past the length. Trimming that offset keeps the extra
        // newline out of the XML. A leaf holding only that newline then has length 0 and yields
        // nothing.
        int to = element.getEndOffset();

        // trim extra chars off end of document
        if(to == document.getLength()+1)
          to--;
        int length = to-from;

        if(length <= 0)
        {
          return xml;
        }

        javax.swing.text.AttributeSet atts = element.getAttributes();
        String elementStr = "";
        try
        {
          elementStr = document.getText(from,length);
        }
        catch(BadLocationException e)
        {
          System.err.println("ERROR: Problem retrieving "+
                             "text from document");
          e.printStackTrace();
          return xml;
        }

        // make the font
        Font font = document.getFont(atts);

        // create a FontRenderContext
        Color color = document.getForeground(atts);
        // Antialiasing and fractional metrics are on for every measurement here and in
        // getSingleLine, so wrap decisions agree with the widths written out.
        FontRenderContext frc = new FontRenderContext(font.getTransform(),
                                                      true, true);

        Rectangle2D bounds2D = font.getStringBounds(elementStr,frc);
        bounds2D.setFrame(loc.x+bounds2D.getX(),
                          loc.y+bounds2D.getY(),
                          bounds2D.getWidth(),
                          bounds2D.getHeight());

        // construct the xml result
        String xmlFontStyle = null;
        String xmlFontWeight = null;
        String xmlFontSize = null;
        String xmlFontFamily = null;
        String xmlTextDecoration = null;

        // Only fill, family, size, italic, bold and underline are written per run. Strikethrough,
        // superscript and subscript are not carried into the XML.
        String xmlFill = "fill=\"#"+ColorUtil.colorToWeb(color)+"\"";

        if(font.isItalic()) xmlFontStyle = "font-style=\"italic\"";
        if(font.isBold()) xmlFontWeight = "font-weight=\"bold\"";
        // Converts the internal size back to points; for example, 16 becomes "12.0pt".
        xmlFontSize = "font-size=\""+font.getSize()*INV_FONT_SCALE+"pt\"";
        xmlFontFamily = "font-family=\""+font.getFamily()+"\"";

        Object underlineObject = atts.getAttribute(StyleConstants.Underline);
        if(underlineObject instanceof Boolean &&
           ((Boolean)underlineObject).booleanValue() == true)
          xmlTextDecoration = "text-decoration=\"underline\"";

        // A leaf is written as one tspan when there are no usable bounds, or when its right edge,
        // measured from the current x, stays within the bounds width. Otherwise it is split into
        // lines with getSingleLine, which needs a positive width.
        if(bounds == null || bounds.width <= 0 ||
           bounds2D.getX()+bounds2D.getWidth() <= bounds.width)
        {
          // There is no specified bounds/width for this text, or the
          // text fits, so it will just be one line.  If it ends with a
          // newline, then it is a hardbreak.
          LineMetrics lm = font.getLineMetrics(elementStr,frc);

          // Point holds ints, so the compound assignment truncates the float ascent. y becomes the
          // baseline of this text; for example, y 0 with ascent 12.8 gives 12.
          loc.y += lm.getAscent();
          xml += "<tspan x=\""+loc.x+"\" y=\""+loc.y+"\"";

          // Without a trailing newline, x advances by the rounded-up width, for example 37.2 to
          // 38, so the next leaf starts right after this one.
          if(elementStr.endsWith("\n"))
          {
            // The line ends with a hardbreak.  Add hard class and
            // adjust location to start of next line.
            elementStr = elementStr.substring(0,elementStr.length()-1);
            xml += " class=\"hardbreak\"";
            // After a hard break x restarts at 0 and y moves past the descent and leading, so the
            // next ascent puts the following baseline one line lower.
            loc.x = 0;
            loc.y += lm.getDescent()+lm.getLeading();
          }
          else
          {
            // The line does not have a hardbreak.  Increment location
            // from this string.
            loc.x += (int)Math.ceil(bounds2D.getWidth());
          }

          // Add style
          xml += " "+xmlFontFamily+" "+xmlFontSize;
          if(xmlFontStyle != null)
            xml += " "+xmlFontStyle;
          if(xmlFontWeight != null)
            xml += " "+xmlFontWeight;
          if(xmlTextDecoration != null)
            xml += " "+xmlTextDecoration;
          xml += " "+xmlFill+">";
          xml += XMLStringCodec.xmlifyString(elementStr)+"</tspan>\n";
        }
        else
        {
          // The text has a specified bounds/width, and it can't fit
          // in that width.  So let's break it into lines and increment
          // the location information for those lines..
          int lineStart = 0;
          int length2 = elementStr.length();
          // lineStart advances by the length of each returned line. getSingleLine never returns an
          // empty string here, and that is what lets this loop end.
          while(lineStart < length2)
          {
            String lineStr = getSingleLine(font,elementStr,lineStart,bounds);
            Rectangle2D sBounds = font.getStringBounds(lineStr,frc);
            sBounds.setFrame(loc.x+sBounds.getX(),
                             loc.y+sBounds.getY(),
                             sBounds.getWidth(),
                             sBounds.getHeight());
            lineStart += lineStr.length();

            LineMetrics lm = font.getLineMetrics(lineStr,frc);

            loc.y += lm.getAscent();

            // A hard-break line loses its newline in the output and is marked "hardbreak".
            // getTextFromXML appends the newline again when it reads that class, so the text
            // survives a write and read.
            if(lineStr.endsWith("\n"))
            {
              // The line ends with a hardbreak.  Add hard class and
              // adjust location to start of next line.
              lineStr = lineStr.substring(0,lineStr.length()-1);
              xml += "<tspan class=\"hardbreak\"";
              xml += " x=\""+loc.x+"\" y=\""+loc.y+"\"";
              loc.x = 0;
              loc.y += lm.getDescent()+lm.getLeading();
            }
            else if(lineStart < length2)
            {
              // The line is wrapped.  Add soft class and
              // adjust location to start of next line.
              xml += "<tspan class=\"softbreak\"";
              // A "softbreak" line ends only because of wrapping. No newline is stored, so reading
              // it back joins the lines into one run of text again.
              xml += " x=\""+loc.x+"\" y=\""+loc.y+"\"";
              loc.x = 0;
              loc.y += lm.getDescent()+lm.getLeading();
            }
            else
            {
              // The last piece of the leaf has no break, so x moves past it and the next leaf
              // continues on the same line.
              xml += "<tspan";
              xml += " x=\""+loc.x+"\" y=\""+loc.y+"\"";
              loc.x += (int)Math.ceil(sBounds.getWidth());
            }

            // Add style
            xml += " "+xmlFontFamily+" "+xmlFontSize;
            if(xmlFontStyle != null)
              xml += " "+xmlFontStyle;
            if(xmlFontWeight != null)
              xml += " "+xmlFontWeight;
            if(xmlTextDecoration != null)
              xml += " "+xmlTextDecoration;
            xml += " "+xmlFill+">";
            xml += XMLStringCodec.xmlifyString(lineStr)+"</tspan>\n";
          }
        }
      }
      else
      {
        // call getElementCount() to decide how many sub elements this has
        // and getElement() to get different elements
        int nextEl = 0;
        int elCount = element.getElementCount();
        // Children are visited in document order and share one loc, so each leaf starts where the
        // previous one left off.
        for(nextEl = 0;nextEl<elCount;nextEl++)
        {
          xml += elementToXML(document,element.getElement(nextEl),loc,bounds);
        }
      }
    }
    return xml;
  }



//===========================================================================
// Extensions to NotebookObjectModel
//===========================================================================

  /**
   * Outputs a representation of the object into an XML output stream.
   *
   * @param out
   *        The <code>Writer</code> into which the XML will be placed.
   */
  public void toXMLString(Writer out)
                                        throws IOException
  {
    toXMLString(true, out);
  }


  /**
   * Outputs a representation of the object into an XML output stream.
   *
   * @param includeRotation
   *        Whether to include the rotation in the XML.
   * @param out
   *        The <code>Writer</code> into which the XML will be placed.
   */
  public void toXMLString(boolean includeRotation, Writer out)
                                        throws IOException
  {
    // write out text element
    out.write("<text");

    Rectangle2D.Float bounds = getBounds();

    // comment
    if(getComment() != null)
      out.write(" comment=\""+XMLStringCodec.xmlifyString(getComment()).replace("\"", "&quot;")+"\"");

    // bounds
    if(bounds != null)
    {
      // transformation
      if(includeRotation &&
         getParent() != null && getParent().getRotation() != 0.0f &&
         getParent().getRotationPoint() != null)
      {
        float rotate = getParent().getRotation(); // in radians
        float dx = bounds.width/2;
        float dy = bounds.height/2;
        Point2D.Float rp = getParent().getRotationPoint();

        // The object's centre is rotated about the parent's rotation point. The translate then
        // places the unrotated box so its centre lands there, and the box turns about its own
        // centre. Example: with a parent rotated 90 degrees about (0,0) and bounds (10,0,20,10),
        // centre (20,5) maps to (-5,20), which writes translate(-15,15) rotate(90,10,5).
        Point2D.Float p = new Point2D.Float(bounds.x+dx,bounds.y+dy);
        AffineTransform at = new AffineTransform();
        at.translate(rp.getX(),rp.getY());
        at.rotate(rotate);
        at.translate(-rp.getX(),-rp.getY());
        at.transform(p,p);
        dx = p.x-dx;
        dy = p.y-dy;
        // Bounds x and y are overwritten with the rotated position, and the link icon written
        // below uses them as well.
        bounds.x = dx;
        bounds.y = dy;

        // Converts radians to degrees; pi/2 gives 90, and the output is rounded to whole degrees.
        rotate = rotate*360.0f/(2.0f*(float)Math.PI);
        out.write(" transform=\"translate(");
        out.write(Math.round(bounds.x)+","+Math.round(bounds.y)+")");
        out.write(" rotate("+Math.round(rotate));
        out.write(","+Math.round(bounds.width/2));
        out.write(","+Math.round(bounds.height/2)+")\"");
      }
      else if(includeRotation && getRotation() != 0.0f &&
              getRotationPoint() != null)
      {
        float rotate = getRotation(); // in radians
        rotate = rotate*360.0f/(2.0f*(float)Math.PI);

        out.write(" transform=\"translate(");
        out.write(Math.round(bounds.x)+","+Math.round(bounds.y)+")");

        out.write(" rotate("+Math.round(rotate));
        // The rotation point is written relative to the translated origin. For example, point
        // (110,60) with bounds at (100,50) writes rotate(deg,10,10).
        out.write(","+Math.round((float)getRotationPoint().getX()-bounds.x));
        out.write(","+Math.round((float)getRotationPoint().getY()-bounds.y)+")\"");
      }
      else
      {
        out.write(" transform=\"translate(");
        out.write(Math.round(bounds.x)+","+Math.round(bounds.y)+")\"");
      }

      // xml:space
      out.write(" xml:space=\"preserve\"");
  
      // width and height
      out.write(" width=\""+bounds.width+"\""+" height=\""+bounds.height+"\"");
    }

    // Transform, xml:space and size attributes appear only when bounds exist. Text is wrapped to
    // the bounds width.
    out.write(">\n");

    // characters
    if(getDocument() != null)
      out.write(elementToXML(getDocument(),getDocument().getDefaultRootElement(),
                             new Point(0,0),bounds));
    out.write("</text>\n");
    // A link is written as a separate element after the text element. It holds a 16 by 16 embedded
    // image.
    if(isLink())
    {
      out.write("<a xlink:href=\""+XMLStringCodec.xmlifyString(getLink()).replace("\"", "&quot;")+"\">\n");
      if(bounds != null)
      {
        String href = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==";
        // The icon's bottom edge sits on the bottom of the bounds; for example, bounds y 50 and
        // height 30 give an icon y of 64.
        out.write("<image x=\""+bounds.x+"\" y=\""+(bounds.y+bounds.height-16)+"\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+href+"\"/>\n");
      }
      else
      {
        String href = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==";
        // Without bounds the icon is placed at the origin.
        out.write("<image x=\"0\" y=\"0\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+href+"\"/>\n");
      }
      out.write("</a>\n");
    }
  }


  /**
   * Converts the <code>NotebookObjectModel</code> into an XML
   * representation and returns the string that represents it.
   *
   * @return
   *        The XML representation of the shape.
   */
  public String toXMLString()
  {
    return toXMLString(true);
  }

  /**
   * Converts the <code>NotebookObjectModel</code> into an XML
   * representation and returns the string that represents it.
   *
   * @param includeRotation
   *        Whether to include the rotation in the XML.
   * @return
   *        The XML representation of the shape.
   */
  public String toXMLString(boolean includeRotation)
  {
    StringWriter out = new StringWriter();
    try
    {
      toXMLString(includeRotation,out);
      return out.toString();
    }
    catch(Exception e)
    {
      System.err.print("Error writing "+toString()+" to XML. "+e.toString()+"\n  ");
      e.printStackTrace(System.err);
    }
    // Any failure while writing is printed and turned into an empty string rather than an
    // exception.
    return "";
  }




  /**
   * Creates a single line that fits bounds from a longer string.
   *
   * @param fnt      Font
   * @param text     String
   * @param start  Index of starting character in string
   * @param bounds   Rectangle2D.Float
   * @return         String  The substring used to create line.
   */
  private String getSingleLine(Font fnt, String text, int start, Rectangle2D.Float bounds)
  {
    if(bounds.width <= 0)
      throw new IllegalArgumentException("Bounds width must be greater than zero.");

    FontRenderContext frc = new FontRenderContext(fnt.getTransform(),true,true);
    StringBuffer buf = new StringBuffer();
    double width = 0;
    int i;
    // Characters are appended until the measured width reaches the bounds width or the text runs
    // out. The loop always runs at least once, because width starts at 0 and the bounds width is
    // positive. So the result is never empty while start lies inside the text, and the wrapping
    // loop in elementToXML depends on that to move forward.
    for(i=0;i<text.length()-start && width < bounds.width;i++)
    {
      try
      {
        char c = text.charAt(start+i);
        buf.append(c);
        // A newline ends the line early and is returned with it, so the caller can tell a hard
        // break from a wrap.
        if(c == '\n')
          return buf.toString();
        width = fnt.getStringBounds(buf.toString(),frc).getWidth();
      }
      catch(Exception e)
      {
        break;
      }
    }
    // The last character pushed the line past the width, so it is dropped, unless it is the only
    // one. A single character wider than the bounds is kept so that wrapping still advances.
    // Example: with width 50, and widths of 48 after "abcd" and 55 after "abcde", the result is
    // "abcd".
    if(width > bounds.width && i > 1)
      buf = buf.deleteCharAt(i-1);
    String newText = buf.toString();
    // break the line after the last space, unless this is the last line
    int idx = newText.lastIndexOf(" ");
    int len = newText.length();
    // Break after the last space so words stay whole; the space stays at the end of this line. The
    // break is skipped when the space is already the last character, or when the line holds all
    // the remaining text, so the final line is returned as measured.
    if(idx != -1 && idx < len-1 && len < text.length()-start)
      newText = newText.substring(0,idx+1);
    return newText;
  }


//===========================================================================
// Extensions to NotebookObjectModel
//===========================================================================

  /**
   * Initializes properties from an XML node tree.
   *
   * @param tree
   *        XMLNode to use as the initialization source.
   * @param dx
   *        Horizontal offset passed on to the superclass.
   * @param dy
   *        Vertical offset passed on to the superclass.
   * @param ignoreErrors
   *        Whether to ignore errors when initializing from XML.
   *
   * @return <code>true</code> if the XML was parsed successfully,
   *         <code>false</code> otherwise.
   */
  public boolean
  initFromXML(XMLNode tree, float dx, float dy, boolean ignoreErrors)
  {
    // Superclass properties are read first. Its result is the starting value of the return flag,
    // so a failure there already makes this method return false.
    boolean successfullyParsed = super.initFromXML(tree, dx, dy, ignoreErrors);

    String attribute = null;

    // get the default style
    Style defaultStyle = null;
    // Styles start from the notebook defaults, not from the current document. Anything the XML
    // does not state reverts to those defaults.
    Font defaultFont = NotebookDefaults.DEFAULT_FONT;
    Color defaultColor = NotebookDefaults.DEFAULT_COLOR;

    // X, y, width, height
    float x = 0.0f;
    float y = 0.0f;
    float width = -1.0f;
    float height = -1.0f;
    boolean hasWidth = false;

    // get the main documents style for modification
    DefaultStyledDocument defaultDocument = new DefaultStyledDocument();

    // Set up the predefined style attributes.
    defaultDocument.addStyle("null", null);

    Style boldStyle = defaultDocument.addStyle("bold", null);
    Style notBoldStyle = defaultDocument.addStyle("notbold", null);
    StyleConstants.setBold(boldStyle, true);
    StyleConstants.setBold(notBoldStyle, false);

    Style underlineStyle = defaultDocument.addStyle("underline", null);
    Style notUnderlineStyle = defaultDocument.addStyle("notunderline", null);
    StyleConstants.setUnderline(underlineStyle, true);
    StyleConstants.setUnderline(notUnderlineStyle, false);

    Style italicStyle = defaultDocument.addStyle("italic", null);
    Style notItalicStyle = defaultDocument.addStyle("notitalic", null);
    StyleConstants.setItalic(italicStyle, true);
    StyleConstants.setItalic(notItalicStyle, false);

    defaultStyle = defaultDocument.addStyle("default", null);
    Map fontAttributes = defaultFont.getAttributes();
    if(fontAttributes.containsKey(TextAttribute.STRIKETHROUGH))
      StyleConstants.setStrikeThrough(defaultStyle,
                                      ((Boolean)fontAttributes.get(
                                            TextAttribute.STRIKETHROUGH)
                                      ).booleanValue());
    else
      StyleConstants.setStrikeThrough(defaultStyle,false);
    if(fontAttributes.containsKey(TextAttribute.UNDERLINE))
      StyleConstants.setUnderline(defaultStyle,
                                  ((Boolean)fontAttributes.get(
                                        TextAttribute.UNDERLINE)
                                  ).booleanValue());
    else
      StyleConstants.setUnderline(defaultStyle,false);
    if(fontAttributes.get(TextAttribute.SUPERSCRIPT) != null)
    {
      int superscriptValue = ((Integer)fontAttributes.get(
                                                TextAttribute.SUPERSCRIPT)
                             ).intValue();
      if(superscriptValue >= 1)
        StyleConstants.setSuperscript(defaultStyle,true);
      else if(superscriptValue <= -1)
        StyleConstants.setSubscript(defaultStyle,true);
      else
      {
        StyleConstants.setSuperscript(defaultStyle,false);
        StyleConstants.setSubscript(defaultStyle,false);
      }
    }
    else
    {
      StyleConstants.setSuperscript(defaultStyle,false);
      StyleConstants.setSubscript(defaultStyle,false);
    }
    StyleConstants.setFontFamily(defaultStyle,defaultFont.getFamily());
    StyleConstants.setFontSize(defaultStyle,defaultFont.getSize());
    StyleConstants.setBold(defaultStyle,defaultFont.isBold());
    StyleConstants.setItalic(defaultStyle,defaultFont.isItalic());
    StyleConstants.setForeground(defaultStyle,defaultColor);


    // font attributes
    String fontFamily = null;
    String fontSize = null;
    String fontWeight = null;
    String fontStyle = null;
    String textDecoration = null;
    String fill = null;

    Style elementStyle = null;

    fontFamily = tree.getAttribute("font-family");
    fontStyle = tree.getAttribute("font-style");
    fontWeight = tree.getAttribute("font-weight");
    fontSize = tree.getAttribute("font-size");
    fill = tree.getAttribute("fill");
    textDecoration = tree.getAttribute("text-decoration");

    // Font attributes on the text element become one style derived from the defaults. Its tspans
    // derive from that style in turn, so each level overrides only what it states.
    if(fontFamily != null || fontStyle != null || fontWeight != null ||
       fontSize != null || fill != null || textDecoration != null)
    {
      // The name joins all six raw attribute values, with absent ones as "null". Elements with
      // identical attributes therefore get the same name.
      String styleName = "-"+fontFamily+"-"+fontStyle+"-"+fontWeight+
                         "-"+fontSize+"-"+textDecoration+"-"+fill+"-";
      elementStyle = defaultDocument.addStyle(styleName,defaultStyle);

      if(fontFamily != null)
        StyleConstants.setFontFamily(elementStyle,fontFamily);
      if(fontSize != null)
      {
        if(fontSize.endsWith("px"))
        {
          fontSize = fontSize.substring(0,fontSize.length()-2);
        }
        else if(fontSize.endsWith("pt"))
        {
          // this entry is in "points"
          fontSize = fontSize.substring(0,fontSize.length()-2);
        }
        try
        {
          // "px" and "pt" suffixes are stripped alike and both are scaled by FONT_SCALE. A value
          // that does not parse leaves the inherited size and marks the parse as failed.
          StyleConstants.setFontSize(elementStyle,Math.round(
                                     new Float(fontSize).floatValue()*FONT_SCALE
                                     ));
        }
        catch(Exception e)
        {
          successfullyParsed = false;
        }
      }
      if(fontWeight != null)
      {
        if(fontWeight.equalsIgnoreCase("bold"))
          StyleConstants.setBold(elementStyle,true);
      }
      if(fontStyle != null)
      {
        if(fontStyle.equalsIgnoreCase("italic"))
          StyleConstants.setItalic(elementStyle,true);
      }
      if(textDecoration != null)
      {
        if(textDecoration.equalsIgnoreCase("underline"))
          StyleConstants.setUnderline(elementStyle,true);
      }
      if(fill != null)
      {
        Color color = ColorUtil.getColor(fill);
        if(color != null)
          StyleConstants.setForeground(elementStyle,color);
      }
    }


    // X, y, width, height
    attribute = tree.getAttribute("x");
    // A value that fails to parse keeps its default (0 for x and y, -1 for width and height) and
    // makes the method return false; the rest still loads.
    if(attribute != null)
    {
      if(attribute.endsWith("px"))
        attribute = attribute.substring(0,attribute.length()-2);
      try
      {
        x = (new Float(attribute)).floatValue();
      }
      catch(Exception e)
      {
        successfullyParsed = false;
      }
    }

    attribute = tree.getAttribute("y");
    if(attribute != null)
    {
      if(attribute.endsWith("px"))
        attribute = attribute.substring(0,attribute.length()-2);
      try
      {
        y = (new Float(attribute)).floatValue();
      }
      catch(Exception e)
      {
        successfullyParsed = false;
      }
    }

    attribute = tree.getAttribute("width");
    if(attribute != null)
    {
      if(attribute.endsWith("px"))
        attribute = attribute.substring(0,attribute.length()-2);
      try
      {
        width = (new Float(attribute)).floatValue();
        hasWidth = true;
      }
      catch(Exception e)
      {
        successfullyParsed = false;
      }
    }

    attribute = tree.getAttribute("height");
    if(attribute != null)
    {
      if(attribute.endsWith("px"))
        attribute = attribute.substring(0,attribute.length()-2);
      try
      {
        height = (new Float(attribute)).floatValue();
      }
      catch(Exception e)
      {
        successfullyParsed = false;
      }
    }

    Rectangle2D bounds = null;
    if(elementStyle != null)
      bounds = getTextFromXML(tree,defaultDocument,elementStyle,successfullyParsed);
    else
      bounds = getTextFromXML(tree,defaultDocument,defaultStyle,successfullyParsed);

    setDocument(defaultDocument);

    // The initial translation is rounded before it is added, and x and y are truncated to int when
    // set. For example, x 10.7 plus a translation of 2.4 gives 12.7, which is set as 12.
    if(m_initialTranslation != null)
    {
      x += (int)Math.round(m_initialTranslation.getX());
      y += (int)Math.round(m_initialTranslation.getY());
    }
    if(bounds != null)
    {
      boolean recalc = false;
      // A missing width or height (-1) always gives way to the text bounds. A stated size is only
      // ever enlarged to fit the text, never shrunk. For example, width 100 with text 120.3 wide
      // becomes 120.3, which is set as 121.
      if(bounds.getWidth() > width)
      {
        width = (float)bounds.getWidth();
        recalc = true;
      }
      if(bounds.getHeight() > height)
      {
        height = (float)bounds.getHeight();
        recalc = true;
      }
      setBounds((int)x,(int)y,(int)Math.ceil(width),(int)Math.ceil(height));
      // When the size grew, an existing rotation point is moved to the centre of the new size.
      // None is created if there was none.
      if(recalc && getRotationPoint() != null)
      {
        setRotationPoint(
          (float)Math.ceil(width)/2.0f,
          (float)Math.ceil(height)/2.0f
        );
      }
    }
    else if(width > 0 && height > 0)
      setBounds((int)x,(int)y,(int)Math.ceil(width),(int)Math.ceil(height));
    else
      setLocation((int)x,(int)y);

    // The fixed width is taken from the size after the bounds were set, so it is the possibly
    // enlarged width, not the raw attribute.
    if(hasWidth)
      setFixedWidth(getSize().x);

    return successfullyParsed;
  }


  /**
   * Inserts the text of the tspan children of the node into the document
   * and returns the combined bounds of that text.
   */
  private Rectangle2D
  getTextFromXML(XMLNode tree,
                 DefaultStyledDocument doc,
                 Style defaultStyle,
                 boolean successfullyParsed)
  {
    // get the list of all of the inner tspans
    ArrayList childObs = tree.getChildNodes();
    XMLNode node = null;
    Style style = null;
    Rectangle2D lineBounds = null;
    Rectangle2D bounds = null;
    int nodeSize = 0;
    int childIndex = 0;
    int startOffset = 0;

    // handle each tspan
    nodeSize = childObs.size();
    for(childIndex = 0;childIndex < nodeSize;childIndex++)
    {
      node = (XMLNode)childObs.get(childIndex);
      // Only tspan children carry text, matched ignoring case; other children are skipped.
      if(node.getType().equalsIgnoreCase("tspan"))
      {
        // get font info
        String family = node.getAttribute("font-family");
        String size = node.getAttribute("font-size");
        String weight = node.getAttribute("font-weight");
        String italic = node.getAttribute("font-style");
        String fill = node.getAttribute("fill");
        String decoration = node.getAttribute("text-decoration");

        style = null;
        if(family != null || italic != null || weight != null ||
           size != null || fill != null || decoration != null)
        {
          String styleName = "-"+family+"-"+italic+"-"+weight+
                             "-"+size+"-"+decoration+"-"+fill+"-";
          style = doc.addStyle(styleName,defaultStyle);

          if(family != null)
            StyleConstants.setFontFamily(style,family);
          if(size != null)
          {
            if(size.endsWith("px"))
            {
              size = size.substring(0,size.length()-2);
            }
            else if(size.endsWith("pt"))
            {
              // this entry is in "points"
              size = size.substring(0,size.length()-2);
            }
            try
            {
              StyleConstants.setFontSize(style,Math.round(
                                         new Float(size).floatValue()*FONT_SCALE
                                         ));
            }
            catch(Exception e)
            {
              successfullyParsed = false;
            }
          }
          if(weight != null)
          {
            if(weight.equalsIgnoreCase("bold"))
              StyleConstants.setBold(style,true);
          }
          if(italic != null)
          {
            if(italic.equalsIgnoreCase("italic"))
              StyleConstants.setItalic(style,true);
          }
          if(decoration != null)
          {
            if(decoration.equalsIgnoreCase("underline"))
              StyleConstants.setUnderline(style,true);
          }
          if(fill != null)
          {
            Color color = ColorUtil.getColor(fill);
            if(color != null)
              StyleConstants.setForeground(style,color);
          }
        }

        // get the (x,y) position from the text node
        double x = 0;
        // Without a y attribute, y falls back to the height gathered so far.
        double y = (bounds != null) ? bounds.getHeight() : 0.0;
        String attribute = tree.getAttribute("x");
        if(attribute != null)
        {
          if(attribute.endsWith("px"))
            attribute = attribute.substring(0,attribute.length()-2);
          try
          {
            x = (new Double(attribute)).doubleValue();
          }
          catch(Exception e)
          {
            successfullyParsed = false;
          }
        }
        attribute = tree.getAttribute("y");
        if(attribute != null)
        {
          if(attribute.endsWith("px"))
            attribute = attribute.substring(0,attribute.length()-2);
          try
          {
            y = (new Double(attribute)).doubleValue();
          }
          catch(Exception e)
          {
            successfullyParsed = false;
          }
        }

        // get the font and text for part of the text
        if(style == null)
          style = defaultStyle;
        Font nodeFont = doc.getFont(style);
        FontRenderContext frc = new FontRenderContext(nodeFont.getTransform(),
                                                      true, true);

        String nodeValue = node.getValue();
        if(nodeValue == null)
          nodeValue = "";

        // a "hard" or "hardbreak" class ends the line with a newline
        String hardsoftAttr = node.getAttribute("class");
        // Both "hard" and "hardbreak" restore the newline that elementToXML strips. A "softbreak"
        // adds nothing, so wrapped lines join again.
        if(hardsoftAttr != null && (
           hardsoftAttr.equals("hard") || hardsoftAttr.equals("hardbreak")))
        {
          nodeValue += "\n";
        }

        // Get the new combined bounds.
        lineBounds = nodeFont.getStringBounds(nodeValue,frc);
        // The string bounds sit at the origin, with negative y above the baseline. Adding (x,y)
        // stretches the rectangle to reach that point; it does not move it. The union over all
        // tspans becomes the size used by initFromXML.
        lineBounds.add(x,y);
        if(bounds == null)
          bounds = lineBounds;
        else
          bounds.add(lineBounds);

        // append the new text
        try
        {
          // startOffset tracks the end of the inserted text, so tspans are appended in file order.
          doc.insertString(startOffset,nodeValue,style);
          startOffset += nodeValue.length();
        }
        catch(BadLocationException e)
        {
          System.err.println("ERROR: Problem inserting text into document");
          e.printStackTrace();
        }
      }
    }

    return bounds;
  }


  /**
   * Initializes properties from an NBK file.
   *
   * @param in the stream from which the NBK file is read.
   *
   * @return <code>true</code> if the NBK file was parsed successfully,
   *         <code>false</code> otherwise.
   */
  public boolean initFromNBK(CustomFileInputStream in) throws IOException
  {
    Font defaultFont = NotebookDefaults.DEFAULT_FONT;
    Color defaultColor = NotebookDefaults.DEFAULT_COLOR;

    // The reads below follow the fixed NBK record layout and must stay in this order. The layout
    // is: common fields, colour, bold byte, italic byte, family, a byte and a word, the text, then
    // two words, the last being the font size.
    commonInitFromNBK(in);

    // get the color for the defaultStyle
    defaultColor = in.getColor();

    // The following attributes are stored in one byte of data each

    // bold flag
    UnsignedBYTE byt = new UnsignedBYTE();
    in.readBYTE(byt);
    boolean isBold = byt.getBoolean();

    // italic flag
    byt = new UnsignedBYTE();
    in.readBYTE(byt);
    boolean isItalic = byt.getBoolean();
    // Each flag is applied with deriveFont while keeping the other flag, so applying italic before
    // bold gives the same font as the reverse order.
    if(true == isItalic)
    {
        if(!defaultFont.isItalic())
        {
          if(defaultFont.isBold())
            defaultFont = defaultFont.deriveFont(Font.BOLD+Font.ITALIC);
          else
            defaultFont = defaultFont.deriveFont(Font.ITALIC);
        }
    }
    else
    {
        if(defaultFont.isItalic())
        {
          if(defaultFont.isBold())
            defaultFont = defaultFont.deriveFont(Font.BOLD);
          else
            defaultFont = defaultFont.deriveFont(Font.PLAIN);
        }
    }
    if(true == isBold)
    {
        if(!defaultFont.isBold())
        {
          if(defaultFont.isItalic())
            defaultFont = defaultFont.deriveFont(Font.BOLD+Font.ITALIC);
          else
            defaultFont = defaultFont.deriveFont(Font.BOLD);
      }
    }
    else
    {
        if(defaultFont.isBold())
        {
          if(defaultFont.isItalic())
            defaultFont = defaultFont.deriveFont(Font.ITALIC);
          else
            defaultFont = defaultFont.deriveFont(Font.PLAIN);
      }
    }

    // font family name, followed by a byte and a word that are skipped
    String fontFamily = in.getString();
    UnsignedBYTE unknownByte = new UnsignedBYTE();
    in.readBYTE(unknownByte);
    UnsignedWORD unknownWord = new UnsignedWORD();
    in.readWORD(unknownWord);

    String text = in.getString();

    unknownWord = new UnsignedWORD();
    in.readWORD(unknownWord);
    unknownWord.getValue();

    unknownWord = new UnsignedWORD();
    in.readWORD(unknownWord);
    int fontSize = unknownWord.getValue();
    if (fontSize != defaultFont.getSize())
      defaultFont = defaultFont.deriveFont((float)fontSize);

    // The family is compared ignoring case. A different family builds a new Font with the style
    // and size chosen above.
    if (!fontFamily.equalsIgnoreCase(defaultFont.getFamily())) {
      int style = defaultFont.getStyle();
      fontSize = defaultFont.getSize();
      defaultFont = new Font(fontFamily,style,fontSize);
    }

    DefaultStyledDocument document = new DefaultStyledDocument();

    // Set up the predefined style attributes.
    document.addStyle("null",null);

    javax.swing.text.Style boldStyle = document.addStyle("bold",null);
    javax.swing.text.Style notBoldStyle = document.addStyle("notbold",null);
    StyleConstants.setBold(boldStyle,true);
    StyleConstants.setBold(notBoldStyle,false);

    javax.swing.text.Style underlineStyle =
                                     document.addStyle("underline",null);
    javax.swing.text.Style notUnderlineStyle =
                                     document.addStyle("notunderline",null);
    StyleConstants.setUnderline(underlineStyle,true);
    StyleConstants.setUnderline(notUnderlineStyle,false);

    javax.swing.text.Style italicStyle = document.addStyle("italic",null);
    javax.swing.text.Style notItalicStyle = document.addStyle("notitalic",null);
    StyleConstants.setItalic(italicStyle,true);
    StyleConstants.setItalic(notItalicStyle,false);

    javax.swing.text.Style defaultStyle = document.addStyle("default",null);
    Map fontAttributes = defaultFont.getAttributes();
    if(fontAttributes.containsKey(TextAttribute.STRIKETHROUGH))
      StyleConstants.setStrikeThrough(defaultStyle,
                                      ((Boolean)fontAttributes.get(
                                            TextAttribute.STRIKETHROUGH)
                                      ).booleanValue());
    else
      StyleConstants.setStrikeThrough(defaultStyle,false);
    if(fontAttributes.containsKey(TextAttribute.UNDERLINE))
      StyleConstants.setUnderline(defaultStyle,
                                  ((Boolean)fontAttributes.get(
                                        TextAttribute.UNDERLINE)
                                  ).booleanValue());
    else
      StyleConstants.setUnderline(defaultStyle,false);
    if(fontAttributes.get(TextAttribute.SUPERSCRIPT) != null)
    {
      int superscriptValue = ((Integer)fontAttributes.get(
                                                TextAttribute.SUPERSCRIPT)
                             ).intValue();
      if(superscriptValue >= 1)
      {
        StyleConstants.setSuperscript(defaultStyle,true);
      }
      else if(superscriptValue <= -1)
      {
        StyleConstants.setSubscript(defaultStyle,true);
      }
      else
      {
        StyleConstants.setSuperscript(defaultStyle,false);
        StyleConstants.setSubscript(defaultStyle,false);
      }
    }
    else
    {
      StyleConstants.setSuperscript(defaultStyle,false);
      StyleConstants.setSubscript(defaultStyle,false);
    }
    StyleConstants.setFontFamily(defaultStyle,defaultFont.getFamily());
    StyleConstants.setFontSize(defaultStyle,defaultFont.getSize());
    StyleConstants.setBold(defaultStyle,defaultFont.isBold());
    StyleConstants.setItalic(defaultStyle,defaultFont.isItalic());
    StyleConstants.setForeground(defaultStyle,defaultColor);

    try
    {
      document.insertString(0,text,defaultStyle);
    }
    catch (BadLocationException e1)
    {
      System.err.println("ERROR: Problem inserting text into document");
      e1.printStackTrace();
    }

    setDocument(document);

      // reapply the location from the current bounds
      Rectangle2D.Float bounds = getBounds();
      // The location must be set after the new document is installed, because setDocument comes
      // first.
      setLocation(bounds.x,bounds.y);

    // This always returns true; read failures arrive as IOException from the stream.
    return true;
  }


  /**
   * Creates and returns a string representation of this object.
   *
   * @return the string representation of this object.
   */
  public String toString()
  {
    return("TextObjectModel@"+hashCode());
  }
}
