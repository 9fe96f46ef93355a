package com.norletor.jnotebook.file;

import com.norletor.jnotebook.model.AnnotationObjectModel;
import com.norletor.jnotebook.model.EllipseObjectModel;
import com.norletor.jnotebook.model.FileAttachment;
import com.norletor.jnotebook.model.ImageObjectModel;
import com.norletor.jnotebook.model.LineObjectModel;
import com.norletor.jnotebook.model.NotebookGroupObjectModel;
import com.norletor.jnotebook.model.NotebookModel;
import com.norletor.jnotebook.model.NotebookObjectModel;
import com.norletor.jnotebook.model.PageModel;
import com.norletor.jnotebook.model.RectangleObjectModel;
import com.norletor.jnotebook.model.TextObjectModel;
import com.norletor.util.ResourceManager;
import com.norletor.util.SystemProperties;
import com.norletor.util.XML.XMLFileParser;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedDWORD;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;
import com.norletor.util.gui.StatusDialog;

import java.awt.Frame;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Loads a NotebookFile into a NotebookModel on a worker thread while a modal StatusDialog shows
 * progress. The constructor returns only after the dialog closes. On failure getNotebookModel()
 * returns null.
 */
public class NotebookFileReader
{
        /**
         * Counts annotations whose initFromNBK returned false. It is only incremented here.
         */
        private Integer m_intPoorlyFormed = new Integer(0);
        private NotebookModel m_nm = null;

    /**
     * @param file the NotebookFile to parse and read
     * @param parent the Frame to which to attach the StatusDialog used to
     * indicate progress
     */
    public NotebookFileReader(NotebookFile file, Frame parent) throws IOException
        {
                boolean err_flag = false;
                StringBuffer err_buf = null;
                String err_title = null;
                FileLoadThread load_thread = null;
                NBKFileLoadThread nbkLoader = null;
          String title = "";
          String dialog_text = "";
          StatusDialog sd = null;

           // Blocks until the parent frame is visible before the modal dialog is built on it. If
           // the parent is never shown, this loop does not end.
           if (SystemProperties.isSgi())
           {
                while (parent.isVisible() == false)
                {
                  try
                  {
                          Thread.sleep (250); //allow other threads to run
                  }
                  catch (java.lang.InterruptedException e)
                  {
                  }
                }
        }
        else
        {
                while (parent.isVisible() == false)
                {
                  Thread.yield();
                }
        }

          // The dialog is modal, so show() blocks until the worker disposes it. The error checks
          // below therefore run after loading has finished.
          sd=new StatusDialog (parent, title, true, dialog_text);
          sd.centerDialog();

                // File types 2 and 3 go through the binary NBK reader; every other type goes
                // through the XML parser.
                if(file.getFileType() == 2 ||
           file.getFileType() == 3)//nbk does not use the xml file parser
                {
               // The worker must start before show(), because show() blocks and only the worker
               // disposes the dialog.
               nbkLoader = new NBKFileLoadThread(this, file, sd);

               nbkLoader.start();

                    //show the dialog
               sd.show();

                    // handle errors here, if there are any
               if (nbkLoader.didErrorOccur())
               {
                 err_flag = true;
                 err_buf = new StringBuffer(nbkLoader.getErrorMessage());
                 err_title = nbkLoader.getErrorDialogTitle();
               }

                    if (err_flag)
                {
                        JOptionPane.showMessageDialog(parent, err_buf.toString(), err_title, JOptionPane.ERROR_MESSAGE);
                }
                }
                else
                {
               load_thread = new FileLoadThread(this, file, sd);

               load_thread.start();

                    //show the dialog
               sd.show();

                    // handle errors here, if there are any
               if (load_thread.didErrorOccur())
               {
                 err_flag = true;
                 err_buf = new StringBuffer(load_thread.getErrorMessage());
                 err_title = load_thread.getErrorDialogTitle();
               }

                    if (err_flag)
                {
                        JOptionPane.showMessageDialog(parent, err_buf.toString(), err_title, JOptionPane.ERROR_MESSAGE);
                }
          }
        }

    /**
     * Get the loaded notebook model
     * @return the loaded notebook
     */
    public NotebookModel getNotebookModel()
    {
        return m_nm;
    }

    /**
     * Increment the number of incorrectly formed nodes we've discovered
     * while reading the file.
     */
        private void incrementPoorlyFormed()
        {
                // Integer is immutable, so the count is replaced with a new box instead of being
                // changed in place.
                int val = m_intPoorlyFormed.intValue();
                val++;
                m_intPoorlyFormed = new Integer(val);
        }

    /**
     * Class to help in loading an .XBK file asynchronously
     */
    private static class FileLoadThread extends Thread
        {
                private NotebookFile m_file = null;
                private StatusDialog m_loadDialog = null;
                private ArrayList m_imageObjects = null;
                private String m_lastEncoding = null;
        private String m_errorMessage = null;
        private String m_errorDialogTitle = null;
        private boolean m_error = false;
        private final NotebookFileReader reader;

        public FileLoadThread(NotebookFileReader reader, NotebookFile file, StatusDialog loadDialog)
            {
                this.reader = reader;
                        m_imageObjects = new ArrayList();
                        m_file = file;
                        m_loadDialog = loadDialog;
                }
                
                //////////////////////////////////////////////
                //                                          //
                //          accessors / conditionals        //
                //                                          //
                //////////////////////////////////////////////
                
        /******
         * set the error dialog message and title and flag the error
         */
        private void setError(String message, String title)
        {
            m_error = true;
            m_errorMessage = message;
            m_errorDialogTitle = title;
        }

        /******
         * @returns whether an error occurred
         */
        public boolean didErrorOccur()
        {
            return m_error;
        }

        /******
         * get the error dialog message
         * @returns the error dialog message
         */
        private String getErrorMessage()
        {
            return m_errorMessage;
        }

        /******
         * get the error dialog title
         * @returns the error dialog title
         */
        private String getErrorDialogTitle()
        {
            return m_errorDialogTitle;
        }

        //////////////////////////////////////////////
        //                                          //
        //                 run                      //
        //                                          //
        //////////////////////////////////////////////
        
                public void run()
                {
                        // Whatever the load throws drops the partly read notebook and ends in the
                        // unsupported-file error, recorded before the dialog is disposed.
                        try
                        {
                                load();
                        }
                        catch (Throwable e)
                        {
                                System.err.println(e.toString());
                                reader.m_nm = null;
                                setError(ResourceManager.getInstance().getStringResource("FileOpenErrorUnsupportedDialogText") + " " + m_file.getAbsolutePath(),
                                        ResourceManager.getInstance().getStringResource("FileOpenErrorDialogTitle"));
                                if (m_loadDialog != null)
                                        m_loadDialog.dispose();
                        }
                }

                private void load()
                {
                        // A null file disposes the dialog and returns without setting an error, so
                        // no message is shown and the model stays null.
                        if (m_file == null)
                        {
                          if (m_loadDialog != null)
                           m_loadDialog.dispose();

                                return;
                        }

                        //check to see if a dialog should be used
                        if (m_loadDialog != null)
                            m_loadDialog.setLoadPercentage(5);

                //load file into XMLFileParser
                XMLFileParser fileParser = new XMLFileParser(m_file);

                boolean parseChk = fileParser.parse();
                if (!parseChk)
                {
                    // File type 1 gets the marker-import message; every other type names the file
                    // path in the error.
                    if(m_file.getFileType() == 1)
                        setError(ResourceManager.getInstance().getStringResource("MarkerImportErrorDialogText") + ":\n" + fileParser.getErrorMessage(),
                                        ResourceManager.getInstance().getStringResource("MarkerImportErrorDialogTitle"));
                    else
                        setError(m_file.getAbsolutePath() + ":\n" + fileParser.getErrorMessage(),
                                            ResourceManager.getInstance().getStringResource("LoadErrorDialogTitle"));

                    // The error is recorded before the dialog is disposed, because disposing
                    // unblocks the constructor, which reads it. The model was not created yet,
                    // so it stays null.
                    if (m_loadDialog != null)
                      m_loadDialog.dispose();

                    return;
                }

                  if (m_loadDialog != null)
                        m_loadDialog.setLoadPercentage(30);

                //create a new notebook object to store the information
                reader.m_nm = new NotebookModel();

                //establish connection with tree
                XMLNode rootNode = fileParser.getTree();

                //get pages:
                ArrayList pages = rootNode.getChildNodesByType ("svg");
                int intNumPages = pages.size();

                XMLNode curPageNode;
                PageModel curPageModel;

                //for each page in X.BK file
                for (int intPage = 0; intPage < intNumPages; intPage++)
                {
                         //get node handle for current page
                    curPageNode = ((XMLNode)pages.get(intPage));

                    //create Page model from node
                    curPageModel = new PageModel();
                    // A page that fails initFromXML only logs a warning and is still added to the
                    // notebook.
                    if (!curPageModel.initFromXML (curPageNode))
                        System.err.println (ResourceManager.getInstance().getStringResource("LoadFromXBKWarning"));

                    //store loaded page in notebook
                    reader.m_nm.addPageModel (curPageModel);
                } // for each page...

                if (m_loadDialog != null)
                        m_loadDialog.setLoadPercentage(40);

                //now load files
                ArrayList fileHandles = rootNode.getChildNodesByType ("files");
                int intNumFileHandleNodes = fileHandles.size();

                //for each file handle...
                for (int h = 0; h < intNumFileHandleNodes; h++)
                {
                    //get all attachments of this file handle
                    ArrayList fileAttachments = ((XMLNode)fileHandles.get(h)).getChildNodesByType ("att");

                    //process each attachment of this file handle
                    int intNumAttachmentNodes = fileAttachments.size();
                    for (int fa = 0; fa < intNumAttachmentNodes; fa++)
                    {
                        //get current attachment handle
                        XMLNode curFileAttachmentNode = (XMLNode)fileAttachments.get (fa);

                        //create working variables
                        FileAttachment curFileAttachmentStorage = new FileAttachment();
                        String nameToBeSet, dateToBeSet, fileDataToBeSet;

                        //get attachment name
                        nameToBeSet = curFileAttachmentNode.getAttribute ("Name");
                        // Missing attributes leave the FileAttachment's own defaults in place.
                        if (nameToBeSet != null)
                            curFileAttachmentStorage.setName (nameToBeSet);

                        //get attachment creation date
                        dateToBeSet = curFileAttachmentNode.getAttribute ("date");
                        if (dateToBeSet != null)
                            curFileAttachmentStorage.setDate (dateToBeSet);

                        //get attachment file data
                        fileDataToBeSet = curFileAttachmentNode.getAttribute ("data");
                        if (fileDataToBeSet != null)
                        {
                            //strip the data URI prefix
                            if (fileDataToBeSet.startsWith ("data:;base64,"))
                            {
                                // 13 is the length of "data:;base64,". Data without that prefix is
                                // stored unchanged.
                                fileDataToBeSet = fileDataToBeSet.substring (13);
                            }
                            curFileAttachmentStorage.setFileData (fileDataToBeSet);
                        }

                        //store this file attachment in the notebook
                        reader.m_nm.addFileAttachment (curFileAttachmentStorage);
                    } // for each file attachment...
                } // for each file handle...

                if (m_loadDialog != null)
                    m_loadDialog.setLoadPercentage(50);

                // Progress jumps straight from 50 to 100.
                if (m_loadDialog != null)
                        m_loadDialog.setLoadPercentage(100);

                try
                {
                        // Keeps the 100% state on screen for half a second before the dialog
                        // closes. An interrupt only shortens the wait.
                        sleep (500);
                }
                catch(Exception e)
                {
                }

                //now hide the dialog
                if (m_loadDialog != null)
                        m_loadDialog.dispose();
        }
    }

    /**
     * Class to help in loading an .NBK file asynchronously
     */
    private static class NBKFileLoadThread extends Thread
    {
      private NotebookFile m_file;
      private StatusDialog m_loadDialog;
      private Frame m_frame;
      private Boolean m_done;
      private ArrayList m_imageObjects;
      private String m_lastEncoding;
      private String m_errorMessage;
      private String m_errorDialogTitle;
      private boolean m_error;
      private final NotebookFileReader reader;

      public NBKFileLoadThread(NotebookFileReader reader, NotebookFile file, StatusDialog loadDialog)
      {
        this.reader = reader;
        //Initialization
        m_file = null;
        m_loadDialog = null;
        m_frame = null;
        m_lastEncoding = null;
        m_errorMessage = null;
        m_errorDialogTitle = null;
        m_error = false;
        m_imageObjects = new ArrayList();

        //Passed in parameters
        m_file = file;
        m_loadDialog = loadDialog;
      }

      //////////////////////////////////////////////
      //                                          //
      //          accessors / conditionals        //
      //                                          //
      //////////////////////////////////////////////

      /******
       * Set the error dialog message and title and flag the error
       */
      private void setError(String message, String title)
      {
        m_error = true;
        m_errorMessage = message;
        m_errorDialogTitle = title;
      }

      /******
       * @returns whether an error occurred
       */
      public boolean didErrorOccur()
      {
        return m_error;
      }

      /******
       * Get the error dialog message
       * @returns the error dialog message
       */
      private String getErrorMessage()
      {
        return m_errorMessage;
      }

      /******
       * Get the error dialog title
       * @returns the error dialog title
       */
      private String getErrorDialogTitle()
      {
        return m_errorDialogTitle;
      }

      //////////////////////////////////////////////
      //                                          //
      //                 run                      //
      //                                          //
      //////////////////////////////////////////////

      public void run()
      {
        if (m_file == null)
        {
          if (m_loadDialog != null)
            m_loadDialog.dispose();

          return;
        }

        Throwable exception = null;

        //check to see if a dialog should be used
        if (m_loadDialog != null)
          m_loadDialog.setLoadPercentage(2);

        //create a new notebook object to store the information
        reader.m_nm = new NotebookModel();

        CustomFileInputStream infile=null;
        try
        {
          infile=new CustomFileInputStream(m_file);

          //Open NBK File
          UnsignedDWORD dwTempCookie= new UnsignedDWORD();
          // The first DWORD must equal 977241568. Any other value stops loading with an error and
          // a null model.
          infile.readDWORD(dwTempCookie);

          if (!dwTempCookie.isEqual(977241568L))
          {
            System.err.println("Bad cookie, this is not a NBK file");
            stopLoading();
            return;
          }

          int intFileVersion=0;
          UnsignedWORD fileVersion =new UnsignedWORD();
          // Only version 3 is accepted; anything else stops loading.
          infile.readWORD(fileVersion);
          intFileVersion = fileVersion.getValue();

          //only version 3 is supported
          if (intFileVersion != 3)
          {
            System.err.println("Unsupported file version = " + intFileVersion);
            stopLoading();
            return;
          }

          UnsignedBYTE eightBooleans = new UnsignedBYTE();
          // The flags byte must be consumed so the page count is read from the right offset. Its
          // value is not used.
          infile.readBYTE(eightBooleans);
          eightBooleans.getBoolean();

          UnsignedWORD intPages = new UnsignedWORD();
          // The page count is an unsigned 16-bit word, so 0 to 65535 pages.
          infile.readWORD(intPages);
          int pages = intPages.getValue();

          int real_percentage = 0; //progress so far

          if (m_loadDialog != null)
          {
            m_loadDialog.setLoadPercentage(5);
            // Remembers the baseline (5) that progress falls back to once per-page increments
            // reach 100.
            real_percentage=m_loadDialog.getLoadPercentage ();
          }

          PageModel curModel = null;

          for (int iCount = 0; iCount < pages; iCount++) //read pages
          {
            curModel = new PageModel();
            // The page header is read before its annotations because they follow it in the stream.
            curModel.initFromNBK(infile);

            //Read into an arrayList
             readPageOfAnnotations (infile, curModel);

            reader.m_nm.addPageModelEnd( curModel);

            if (m_loadDialog != null)
            {
              // Progress moves by 1 per page and falls back to the baseline when it hits 100.
              // Starting at 5, page 95 reaches 100 and resets to 5, so long files cycle.
              m_loadDialog.setLoadPercentage(m_loadDialog.getLoadPercentage() + 1); //increment percentage per page
              if(m_loadDialog.getLoadPercentage() >= 100)
              {
                m_loadDialog.setLoadPercentage(real_percentage);
              }
            }
          }
        }
        catch (FileNotFoundException e)
        {
          System.err.println("** FileNotFoundException **");
          System.err.println(e.toString());
          exception=e;
        }
        catch (IOException ee)
        {
          System.err.println("** IOException **");
          System.err.println(ee.toString());
          exception=ee;
        }
        catch (Throwable theException)
        {
          System.err.println(theException.toString());
          exception=theException;
        }
        finally
        {
          try
          {
            if (infile != null)
              infile.close();
          }
          catch (IOException e)
          {
          }
        }

        // Any exception or error discards all pages read so far; stopLoading nulls the model and
        // reports a generic unsupported-file error.
        if (exception != null)
        {
          stopLoading();
          return;
        }

        if (m_loadDialog != null)
          m_loadDialog.setLoadPercentage(50);

        if (m_loadDialog != null)
          m_loadDialog.setLoadPercentage(100);

        try
        {
          sleep (500);
        }
        catch(Exception e)
        {
          System.err.println(e.toString());
        }

        if (m_loadDialog != null)
          m_loadDialog.dispose();
      }

      public void stopLoading()
      {
        // Nulling the model is how failure reaches getNotebookModel() callers.
        reader.m_nm = null;

        setError(ResourceManager.getInstance().getStringResource("FileOpenErrorUnsupportedDialogText") + " " + m_file.getAbsolutePath(),
        ResourceManager.getInstance().getStringResource("FileOpenErrorDialogTitle"));

        // Disposing releases the modal show() in the constructor, which then displays the error
        // set above.
        if(m_loadDialog != null)
          m_loadDialog.dispose();
       }

      private void readPageOfAnnotations(CustomFileInputStream inFile, PageModel pageModel) throws IOException
      {
        //Read the notes in from the file
        readGroupAnnotations(inFile, pageModel, false); //flag set to draw in notes layer
        readGroupAnnotations(inFile, pageModel, true); //flag set to allow to be used as "background" items
      }

      public void readGroupAnnotations(CustomFileInputStream inFile, PageModel pageModel, boolean bAllowToBeSetAsBackground) throws IOException
      {
        boolean state=true;
        NotebookObjectModel objectModel=null;

        //Get number of annotations
        int iNumberAnnotations = inFile.getNumberAnnotations();

        // Both the count and each object's type code are read from the stream, so reads per object
        // must consume exactly that object's data.
        for (int iCount = 0; iCount < iNumberAnnotations; iCount++)
        {
          int childType=inFile.getAnnotationType();

          switch(childType)
          {
            case 0: //rectangle
              objectModel=new RectangleObjectModel();
              break;
            case 1: //ellipse
              objectModel=new EllipseObjectModel();
              break;
            case 2: //line
              objectModel=new LineObjectModel();
              break;
            case 3: //path
              objectModel=new AnnotationObjectModel();
              break;
            case 4: //text
              objectModel=new TextObjectModel();
              break;
            case 6: //bitmap
              objectModel=new ImageObjectModel();
              break;
            case 7: //group
              objectModel=new NotebookGroupObjectModel();
              break;
            default:
              // The length of an unknown record is not known, so nothing after it can be read.
              throw new IOException("Unrecognized annotation type " + childType);
          }

          state=false;
          try
          {
            // Exceptions from initFromNBK are logged and not rethrown, and the loop goes on to the
            // next object; the half-read object is left out.
            state=objectModel.initFromNBK(inFile);
          }
          catch (IOException e)
          {
            System.err.println(e.toString());
          }
          catch (Exception e)
          {
            System.err.println("in ReadGroupAnnotations:" + e.toString());
            e.printStackTrace();
          }

          // Objects whose init returns false are not added to the page and are counted as poorly
          // formed.
          if(state==true)
          {
            if (bAllowToBeSetAsBackground==true)
            {
              // The layer comes from the group being read, not from the object's own data.
              objectModel.setBackground(true);
            }
            else
            {
              objectModel.setBackground(false);
            }

            //store notebook object into the page
            pageModel.addObjectModel(objectModel);

            //add any loose objects to the picture layer
            if(childType==3) //path object
            {
              AnnotationObjectModel tempObj=(AnnotationObjectModel)objectModel;
              ArrayList loose = tempObj.getLoose();

              if(loose!=null)
              {
                for(int i= 0 ; i< loose.size(); i++)
                {
                  NotebookObjectModel loose_obj = (NotebookObjectModel)loose.get(i);
                  // the same layer as their pen
                  loose_obj.setBackground(objectModel.isBackground());
                  pageModel.addObjectModel(loose_obj);
                }
              }
            }
          }
          else
            reader.incrementPoorlyFormed();
        }//for each object, of this type on this page...
      }//readGroupAnnotations
    }//class
}
