/*
 * Turns XML text into lists of notebook object models. nomListFromExchangeableXMLString parses the
 * text and expects exactly one top-level g element whose class attribute picks background or
 * foreground. It passes that element's children to initListOfAnnotationsFromXML, which calls
 * createAndInitNOMFromXML once per child, in order. The per-node factory picks a model class from
 * the element name, lets the model fill itself from the node and then sets the background flag. An
 * a element instead puts its href on the model built just before it, so the list builder hands
 * each call the previous result.
 */
package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLFileParser;
import com.norletor.util.XML.XMLNode;

import java.util.ArrayList;

/**
* NotebookObjectModelFactory builds NotebookObjectModels from XML
 */
public class NotebookObjectModelFactory 
{
    /**
     * Returns null if parsing fails or the class is protected. newModels also stays null when the
     * single node is not g, has no class attribute, or has any other class. Example: a lone child
     * g with class="Foreground" matches ignoring case, and its children are built with the
     * background flag false.
     */
    public static ArrayList nomListFromExchangeableXMLString(String notebookSVGContent) 
    {
        ArrayList xmlNodes                 = null;
        XMLFileParser parser               = new XMLFileParser(notebookSVGContent);
        boolean success                    = parser.parse();
        if (success)
        {
            // The parse tree's direct children are the top-level elements; anything other than
            // exactly one of them is reported and yields null.
            xmlNodes                       = parser.getTree().getChildNodes();
            XMLNode grpNode                = null;
            ArrayList baseNodes            = null;
            ArrayList newModels            = null;
            if (xmlNodes.size() == 1) 
            {
                grpNode                    = (XMLNode)xmlNodes.get(0);
                grpNode.getType();
                if (grpNode.getType().equalsIgnoreCase("g"))
                {
                    String foreOrBack      = grpNode.getAttribute("class"); 
                    if (foreOrBack != null)
                    {
                        baseNodes          = grpNode.getChildNodes();
                        if (foreOrBack.equalsIgnoreCase("background"))
                        {
                            // true marks every model built from this group as background; the
                            // counter starts from zero for each call.
                            newModels          = initListOfAnnotationsFromXML(baseNodes, new Integer(0), true);
                        } 
                        else 
                           if (foreOrBack.equalsIgnoreCase("foreground"))
                           {
                               newModels          = initListOfAnnotationsFromXML(baseNodes, new Integer(0), false);
                           } 
                           else 
                              if(foreOrBack.equalsIgnoreCase("protected"))
                              {
                                  return null;
                              }
                    }
                }
            } 
            else
            {
                System.err.println("NOMFactory: Error did not find only a single base node as expected");
            }
            // An empty list here means a recognised group with no children or no usable ones,
            // which is distinct from the null cases above.
            return newModels;
        }
        return null;
    }
    
    /**
     * Passes no previous model, so an a element given to this overload is dropped and returns null
     * without setting any link.
     */
    public static NotebookObjectModel createAndInitNOMFromXML(XMLNode xmlNode, boolean foreOrBackgroundCreationFlag) {
        return createAndInitNOMFromXML(xmlNode, foreOrBackgroundCreationFlag, null);
    }
    
    /**
     * Factory method which will return a rect, ellipse, line, image, text, 
     * group, polyline or path object model depending on the node type.
     * @return NotebookObjectModel depending on the node type, or null if the node is an anchor or could not be parsed
     * @param node containing the xml specification for this model
     */
    public static NotebookObjectModel createAndInitNOMFromXML (XMLNode node, boolean foreOrBackgroundCreationFlag, NotebookObjectModel prevLink) 
    {
        NotebookObjectModel myModel      = null;
        // Element names are compared ignoring case. polyline builds an AnnotationObjectModel, and
        // both polygon and path build a PathObjectModel.
        String type                      = node.getType();
        
        if (type.equalsIgnoreCase("rect"))
        {
            myModel                          = new RectangleObjectModel();
        } 
        else 
           if (type.equalsIgnoreCase("ellipse"))
           {
               myModel                          = new EllipseObjectModel();
           } 
           else 
              if (type.equalsIgnoreCase("line")) 
              {
                  myModel                          = new LineObjectModel();
              }
              else 
                 if(type.equalsIgnoreCase("image")) 
                 {
                     myModel                          = new ImageObjectModel();
                 } 
                 else
                    if(type.equalsIgnoreCase("text")) 
                    {
                        myModel                          = new TextObjectModel();
                    } 
                    else
                       if(type.equalsIgnoreCase("g"))
                       {
                           String classMappedType           = node.getAttribute("class");
                           // The element type is matched ignoring case, but the class of a g
                           // element must be exactly group or metafile; a g without one is skipped.
                           if("group".equals(classMappedType))
                           {
                               myModel                          = new NotebookGroupObjectModel();
                           } 
                           else 
                              if ("metafile".equals(classMappedType))
                              {
                                  myModel                          = new MetafileGroupObjectModel();
                              } 
                              else 
                              {
                                  System.err.print("Unexpected NotebookObjectModel group class: " + classMappedType + "\n");

                                  return null;
                              }
                        
                       } 
                       else 
                          if(type.equalsIgnoreCase("polyline"))
                          {
                              myModel                          = new AnnotationObjectModel();
                          } 
                          else 
                             if (type.equalsIgnoreCase("polygon")) 
                             {
                                 myModel                          = new PathObjectModel();
                             } 
                             else
                                if (type.equalsIgnoreCase("path")) 
                                {
                                    myModel                          = new PathObjectModel();
                                } 
                                else
                                   //If an anchor is found then place link on NotebookObjectModel (end of previous group) and return null (this tag is then thrown out)
                                   if(type.equalsIgnoreCase("a"))  
                                   {
                                          // prevLink is the model returned for the preceding
                                          // sibling. If that sibling failed or was itself an
                                          // anchor, it is null and the href is discarded.
                                          if(prevLink != null)
                                          {
                                              String href = node.getAttribute("xlink:href");
                                              if(href != null) {
                                                  prevLink.setLink(href);
                                              }
                                          }
                                          return null;
                                   }
                                   else   
                                   {
                                       System.err.print("Unexpected NotebookObjectModel type: " + type + "\n");
                                
                                       return null;
                                   }
       
       // A model whose initFromXML returns false is discarded, and the background flag is only set
       // on models that initialised successfully.
       if(myModel.initFromXML(node) == true) {
        myModel.setBackground(foreOrBackgroundCreationFlag);
        return myModel;
       } else 
       {
          return null;  
       }
    }
    
    /**
     * Keeps only non-null results, so the returned list can be shorter than baseNodes and is never
     * null. Each null result, whether from an unknown tag, a failed init or an anchor, bumps the
     * local error count. An empty baseNodes yields an empty list.
     */
    public static ArrayList initListOfAnnotationsFromXML(ArrayList baseNodes, Integer errorsParsedCountObject, boolean foreOrBackgroundCreationFlag) 
    {
        ArrayList newModels                = new ArrayList();
        int loop                           = 0;
        NotebookObjectModel currentModel   = null;
        NotebookObjectModel prevModel      = null;
        
        while(loop < baseNodes.size())
        {
            XMLNode node          = (XMLNode)baseNodes.get(loop);
            currentModel          = createAndInitNOMFromXML(node, foreOrBackgroundCreationFlag, prevModel);
            if (currentModel != null)
            {
                newModels.add(currentModel);
            } 
            else 
            {
              int problemsFound = errorsParsedCountObject.intValue() + 1;
              errorsParsedCountObject = new Integer(problemsFound);
            }
            // Assigned even when currentModel is null, so an anchor can only attach to the sibling
            // directly before it. Example: for [rect, a, a], the first a links the rect and the
            // second a finds null and is dropped. The result is a one-element list.
            prevModel = currentModel;
          
            loop += 1;
        }
        return newModels;
    }
    
    

}
