/*
 * Loads an image file on a background ImageLoadThread and returns it either as a decoded AWT Image
 * or as a NotebookImage wrapping the file's raw bytes. A file whose first bytes match neither the
 * PNG nor the JPEG signature is first re-encoded by JAI into a temporary PNG, and that file is
 * read instead. Each public load method starts a thread and then either joins it or shows a
 * StatusDialog that the thread updates and disposes on each return path of run(). After that, the
 * method reads the result and error fields from the thread. Static helpers test file signatures
 * and convert NotebookImage bytes to PNG.
 */
package com.norletor.util;

import com.norletor.jnotebook.display.NotebookImage;
import com.norletor.util.gui.StatusDialog;
import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JOptionPane;

public class ImageLoader
{
	/**
	 * Largest number of bytes requested per read call in run(), so the progress bar advances at
	 * least once every 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 4096;
  
  public NotebookImage loadNotebookImage(String file)
  {
    return loadNotebookImage(null, file);
  }

  public NotebookImage loadNotebookImage(Component component, String file)
  {
    // A null dialog means the thread reports no progress.
    ImageLoader.ImageLoadThread thread = new ImageLoader.ImageLoadThread(file, component, null, ImageLoader.ImageLoadThread.LOAD_TYPE_NOTEBOOK_IMAGE);
    thread.start();
    
    boolean endThread = false;
		  
    // wait until thread terminates
    while(!endThread)
    {
      try
      {
        // join is retried after each interrupt and the interrupt is swallowed, so the method
        // returns only once the thread has ended.
        thread.join();
        endThread = true;
      }
      catch(InterruptedException ie)
      {
      } 
    }
    
    // Failures are only printed to stderr, and the caller receives a null image.
    if (thread.didErrorOccur() == true)
		  System.err.println(thread.getErrorMessage());

    return thread.getNotebookImage();
  }

  public NotebookImage loadNotebookImageWithProgress(Frame parent, String file)
  {
	    StatusDialog loadDialog = new StatusDialog(parent, ResourceManager.getInstance().getStringResource("ImageLoadDialogTitle"), true, ResourceManager.getInstance().getStringResource("ImageLoadDialogText"));
	    loadDialog.centerDialog();
    
	    // The thread is started before show(), and the results are read only after show() returns.
	    ImageLoader.ImageLoadThread thread = new ImageLoader.ImageLoadThread(file, parent, loadDialog, ImageLoader.ImageLoadThread.LOAD_TYPE_NOTEBOOK_IMAGE);
	    thread.start();
    
	    loadDialog.show();
    
      if (thread.didErrorOccur() == true)
      {
        JOptionPane.showMessageDialog(parent,thread.getErrorMessage(),thread.getErrorDialogTitle(),JOptionPane.ERROR_MESSAGE);
      }   
    
	    return thread.getNotebookImage();
  }  
  
	public Image loadImage(Component parent, String file)
	{
      // Passing parent as the component lets the thread wait on a MediaTracker until decoding
      // completes. A null parent skips that wait.
      ImageLoader.ImageLoadThread thread = new ImageLoader.ImageLoadThread(file, parent, null, ImageLoader.ImageLoadThread.LOAD_TYPE_IMAGE);
      thread.start();
    
      boolean endThread = false;
		  
      // wait until thread terminates
      while(!endThread)
      {
        try
        {
          thread.join();
          endThread = true;
        }
        catch(InterruptedException ie){} 
      }
    
      if (thread.didErrorOccur() == true)
		    System.err.println(thread.getErrorMessage());
    
      return thread.getImage();
  }

	public Image loadImageWithProgress(Frame parent, String file)
	{
			StatusDialog loadDialog = new StatusDialog(parent, ResourceManager.getInstance().getStringResource("ImageLoadDialogTitle"), true, ResourceManager.getInstance().getStringResource("ImageLoadDialogText"));
			loadDialog.centerDialog();
  
			ImageLoader.ImageLoadThread thread = new ImageLoader.ImageLoadThread(file, parent, loadDialog, ImageLoader.ImageLoadThread.LOAD_TYPE_IMAGE);
			thread.start();
  
			loadDialog.show();
  
			if (thread.didErrorOccur() == true)
			{
        JOptionPane.showMessageDialog(parent,thread.getErrorMessage(),thread.getErrorDialogTitle(),JOptionPane.ERROR_MESSAGE);
			 }   
  
			return thread.getImage();
  }

  public static boolean isPNG(String imgFilename)
  {
    try
    {
      FileInputStream in = new FileInputStream(imgFilename);
      // The 8-byte PNG signature. read() returns -1 at end of file, so a file shorter than 8 bytes
      // fails the comparison.
      int[] checkbyte = {137,80,78,71,13,10,26,10};
      for (int i=0;i<8;i++)
      {
        int b = in.read();
        if (b != checkbyte[i])
        {
          in.close();
          return false;
        } // if
      } // for (i)
      in.close();
      return true;
    } // try
    catch(Exception e)
    {
      // Any exception, including a missing file, gives false. The stream is not closed on this
      // path.
      return false;
    } // catch
  } // isPNG()
  
  public static boolean isJPEG(String imgFilename)
  {
    try
    {
      FileInputStream in = new FileInputStream(imgFilename);
      // The JPEG start-of-image marker, 0xFF 0xD8.
      int[] checkbyte = {255, 216};
      for (int i=0; i<=1;i++)
      {
        int b = in.read();
        if (b != checkbyte[i])
        {
          in.close();
          return false;
        } // if
      } // for (i)
      in.close();
      return true;
    } // try
    catch(Exception e)
    {
      return false;
    } // catch
  } // isJPEG()
  
  public static boolean isPNGorJPEG(String imgFilename)
  {
    try
    {
      // Tests both signatures in one pass and returns false as soon as both have been ruled out.
      // For example, a file starting FF D8 clears isPNG at i=0 (255 is not 137). The JPEG check
      // ends after i=1, so later bytes, even -1 at end of file, cannot clear isJPG, and the method
      // returns true.
      FileInputStream in = new FileInputStream(imgFilename);
      int[] checkbytePNG = {137,80,78,71,13,10,26,10};
      int[] checkbyteJPG = {255, 216};
      boolean isPNG = true;
      boolean isJPG = true;

      for (int i=0; i < 8; i++)
      {
        int b = in.read();
        if (i < 8 && isPNG)
        {
          if (b != checkbytePNG[i])
            isPNG = false;
        }
        if (i < 2 && isJPG)
        {
          if (b != checkbyteJPG[i])
            isJPG = false;
        }
        if (!(isPNG || isJPG))
        {
          in.close();
          return false;
        }
      } // for
      in.close();
      return true;
    } // try
    catch(Exception e)
    {
      return false;
    } // catch
  } // isPNGorJPEG()

  /**
   * Re-encodes NotebookImage bytes to PNG through JAI's stream decoder and PNG encoder, returning
   * a new NotebookImage. It returns null for null data, for data that is already PNG, and on
   * IOException, so null alone does not mean failure. Non-null data must hold at least 8 bytes,
   * because the first 8 are indexed without a length check.
   */
  public static NotebookImage convertToPNG(NotebookImage srcImage)
  {
    int i;
    boolean sameHeader = true;
    byte[] srcHeader = srcImage.getImageData();
    // Same signature as in isPNG, written as signed bytes: 137 becomes -119.
    byte[] pngHeader = {(byte)-119,(byte)80,(byte)78,(byte)71,(byte)13,(byte)10,(byte)26,(byte)10};
      
    if (srcHeader != null)
    {
      // Only data that is not already a PNG image gets converted
      for (i=0; i<8; i++)
      {
        if (srcHeader[i] != pngHeader[i])
        {
          sameHeader = false;
          break;
         } // if
        } // for

       if (!sameHeader)
       {
         NotebookImage destImage = new NotebookImage();
         ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
       
         try
         {
           ByteArraySeekableStream byteinputstream = new ByteArraySeekableStream(srcHeader);
           // "stream" decodes whatever format JAI recognises in the bytes. "encode" then writes
           // that image as PNG into the byte buffer.
           RenderedOp op = JAI.create("stream", byteinputstream);
           JAI.create("encode", op, byteoutputstream, "PNG", null);

           destImage.setImageData(byteoutputstream.toByteArray());
           return destImage;
         } // try
         catch(IOException e)
         {
           return null;
         } // catch
       } // if
      } // if (!null)
     return null;
    }

  /**
   * Carries one load from run() back to the caller. The result and error fields are written by
   * run() and read by the caller only after join() or after the dialog closes.
   */
  private class ImageLoadThread extends Thread
  {
    /**
     * Chooses whether run() stores raw bytes in a NotebookImage or decodes them into an AWT Image.
     */
    public static final int LOAD_TYPE_IMAGE = 0;
    public static final int LOAD_TYPE_NOTEBOOK_IMAGE = 1;

    private String m_imageFile = null;
    private StatusDialog m_loadDialog = null;
    private Image m_image = null;
    private int m_imageMemorySize = 0;
    private NotebookImage m_notebookImage = null;
    private int m_loadType = LOAD_TYPE_IMAGE;
    private String m_errorMessage = null;
    private String m_errorDialogTitle = null;
    private boolean m_error = false;
    private Component m_appComponent = null;

    public ImageLoadThread(String imageFile, Component appComponent, StatusDialog loadDialog, int loadType)
    {
      m_appComponent = appComponent;
      m_imageFile = imageFile;
      m_loadDialog = loadDialog;
      m_loadType = loadType;
    }

    /**
     * Only the first load error is recorded per thread, because run() returns or finishes after
     * each setError call.
     */
    private void setError(String errorMessage, String errorDialogTitle)
    {
      m_error = true;
      m_errorMessage = errorMessage;
      m_errorDialogTitle = errorDialogTitle;
    }

    public boolean didErrorOccur()
    {
      return m_error;
    }

    private String getErrorMessage()
    {
      return m_errorMessage;
    }

    private String getErrorDialogTitle()
    {
      return m_errorDialogTitle;
    }

    private void setNotebookImage(NotebookImage notebookImage)
    {
      m_notebookImage = notebookImage;
    }

    public NotebookImage getNotebookImage()
    {
      return m_notebookImage;
    }

    private void setImage(Image image)
    {
      m_image = image;
    }

    public Image getImage()
    {
      return m_image;
    }

    // Converts the file to a temporary PNG in the user's home directory; returns null on failure
    private String convertImageToPNG(String srcFile)
    {
      // The temp file is always the same name in the home directory, and run() deletes it after
      // reading.
      String tempFile = new StringBuffer().append(System.getProperty("user.home")).append(File.separator).append("__temp.png").toString();
      // Conversion reports 5, 15 and 30 percent, and run() continues from 40 once it returns.
      if (m_loadDialog != null)
        m_loadDialog.setLoadPercentage(5);
      try
      {
        RenderedOp op = JAI.create("fileload", srcFile);
        if (m_loadDialog != null)
          m_loadDialog.setLoadPercentage(15);

        FileOutputStream out = new FileOutputStream(tempFile);
        JAI.create("encode", op, out, "PNG", null);
        out.flush();
        out.close();
        if (m_loadDialog != null)
          m_loadDialog.setLoadPercentage(30);
        return tempFile;
      }
      catch(Exception e)
      {
        // Removes any partly written temp file. The error set next makes run() stop without a
        // result.
        new File(tempFile).delete();
        setError(new StringBuffer().append(m_imageFile).append(" ").append(ResourceManager.getInstance().getStringResource("InvalidImage")).toString(),
                 ResourceManager.getInstance().getStringResource("LoadErrorDialogTitle"));
        return null;
      }
    }

    /**
     * Returns the original path for PNG or JPEG files, the temp PNG path after a successful
     * conversion, or null with the error already set. run() compares the returned path with
     * m_imageFile to decide whether to delete the file it read.
     */
    private String imageFileConvert(String srcFile)
    {
      if (!ImageLoader.isPNGorJPEG(srcFile))
        return convertImageToPNG(srcFile);
      return srcFile;
    }

    public void run()
    {
      // A null path ends the thread without setting an error, so callers get a null result and no
      // message.
      if (m_imageFile == null)
      {
        if (m_loadDialog != null)
          m_loadDialog.dispose();
        return;
      }

      if (m_loadDialog != null)
        m_loadDialog.setLoadPercentage(0);

      String loadFile = imageFileConvert(m_imageFile);
      if (loadFile == null)
      {
        if (m_loadDialog != null)
          m_loadDialog.dispose();
        return;
      }

      if (m_loadDialog != null)
        m_loadDialog.setLoadPercentage(40);

      try
      {
        File file = new File(loadFile);
        long length = file.length();
        // File.length() is 0 both for an empty file and for one that does not exist, so both cases
        // take the error branch below.
        if (length > 0L)
        {
          BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
          byte[] data = new byte[(int)length];
          int offset = 0;
          int bytesRead = 0;
          int remaining = (int)length;

          // read the file in chunks so the progress bar can be updated
          while (remaining > 0 && bytesRead != -1)
          {
            if (remaining > BUFFER_SIZE)
              bytesRead = in.read(data, offset, BUFFER_SIZE);
            else
              bytesRead = in.read(data, offset, remaining);

            if (bytesRead > 0)
            {
              remaining -= bytesRead;
              offset += bytesRead;
              if (m_loadDialog != null)
              {
                // Maps read progress onto 40 to 90 percent. For example, with length 10000 and
                // offset 4096, 4096/10000*50 = 20.48, which truncates to 20, giving 60 percent.
                m_loadDialog.setLoadPercentage(40 + (int)((float)offset / length * 50.0F));
                m_loadDialog.repaint();
              }
            }

            // On SGI systems each chunk is followed by a 250 ms sleep. Elsewhere the thread only
            // yields.
            if (SystemProperties.isSgi())
            {
              try
              {
                sleep(250L);
              }
              catch(InterruptedException ie) {}
            }
            else
              yield();
          }
          in.close();

          // Only the converted copy is deleted, never the user's own file.
          if (!loadFile.equals(m_imageFile))
            file.delete();

          // Only a complete read produces a result. If the stream ends early, remaining stays
          // above zero and the image counts as invalid.
          if (remaining == 0)
          {
            if (m_loadType == LOAD_TYPE_NOTEBOOK_IMAGE)
              setNotebookImage(new NotebookImage(data));
            else
            {
              // createImage decodes asynchronously. Waiting on the MediaTracker makes the returned
              // Image fully loaded when a component is available. Without one, the Image may still
              // be loading when the caller gets it.
              Image image = Toolkit.getDefaultToolkit().createImage(data);
              if (image != null && m_appComponent != null)
              {
                MediaTracker tracker = new MediaTracker(m_appComponent);
                tracker.addImage(image, 0);
                try
                {
                  tracker.waitForID(0);
                }
                catch(InterruptedException ie) {}
              }
              setImage(image);
            }

            if (m_loadDialog != null)
            {
              // Holds 100 percent for 500 ms before the dispose at the end of run().
              m_loadDialog.setLoadPercentage(100);
              try
              {
                sleep(500L);
              }
              catch(InterruptedException ie) {}
            }
          }
          else
            setError(new StringBuffer().append(m_imageFile).append(" ").append(ResourceManager.getInstance().getStringResource("InvalidImage")).toString(),
                     ResourceManager.getInstance().getStringResource("LoadErrorDialogTitle"));
        }
        else
        {
          // Reached for an empty or missing file, because no bytes could be read.
          setError(new StringBuffer().append(m_imageFile).append(" ").append(ResourceManager.getInstance().getStringResource("InvalidImage")).toString(),
                   ResourceManager.getInstance().getStringResource("LoadErrorDialogTitle"));
        }
      }
      catch(Exception e)
      {
        // Any exception while reading or decoding becomes the same invalid-image message, and the
        // caller receives null.
        setError(new StringBuffer().append(m_imageFile).append(" ").append(ResourceManager.getInstance().getStringResource("InvalidImage")).toString(),
                 ResourceManager.getInstance().getStringResource("LoadErrorDialogTitle"));
      }

      if (m_loadDialog != null)
        m_loadDialog.dispose();
    }
  }
}
