package com.norletor.jnotebook.file;

import com.norletor.util.ResourceManager;
import com.norletor.util.file.ExtensionFileFilter;
import com.norletor.util.file.ImageFileFilter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter for file dialogs and plain directory listings. In save mode only .xbk passes. In load
 * mode .xbk and .nbk pass, plus loadable images while acceptImagesOnLoad() is true.
 */
public class NotebookFileFilter extends ExtensionFileFilter implements FilenameFilter
{
  private boolean m_bSaving = false;
  private boolean m_acceptImagesOnLoad = true;

  /** Saving: false results in loading */
  public NotebookFileFilter()
  {
  }

  public NotebookFileFilter(boolean bSaving)
  {
    m_bSaving = bSaving;
  }

  public void setAcceptImagesOnLoad(boolean acceptImages)
  {
    m_acceptImagesOnLoad = acceptImages;
  }

  public boolean acceptImagesOnLoad()
  {
    return m_acceptImagesOnLoad;
  }

  public boolean accept(File pathname)
  {
    // Is this a folder?

    if (pathname.isDirectory())
      return true;

    // If I can't get the extension default to true

    String ext = this.getExtension(pathname);
    // A name with no extension yields null and is accepted, so extensionless files stay visible in
    // both modes.
    if (ext != null)
    {
      if (true == m_bSaving)
      {
        if (isXBKFile(ext))
          return true;
      }
      else
      {
        //check for load
        if (isXBKFile(ext))
          return true;
        // Load mode accepts .nbk in addition to .xbk. Images are checked only when neither
        // matched.
        if (isNBKFile(ext))
          return true;
        else if (acceptImagesOnLoad())
        {
          if (ImageFileFilter.isLoadableImageFile(ext))
            return true;
        }
      }
      // Any other extension is rejected. In save mode this includes .nbk and images.
      return false;
    }
    return true;
  }

  /**
   * There is no directory check here and dir is ignored; only the extension of name decides.
   */
  public boolean accept(File dir, String name)
  {
    // If I can't get the extension default to true

    String ext = this.getExtension(name);
    if (ext != null)
    {
      if (true == m_bSaving)
      {
        if (isXBKFile(ext))
          return true;
      }
      else
      {
        //check for load
        if (isXBKFile(ext))
          return true;
        if (isNBKFile(ext))
          return true;
        if (acceptImagesOnLoad()) // if we are importing images
        {
          if (ImageFileFilter.isLoadableImageFile(ext))
            return true;
        }
      }
      return false;
    }
    else
      return true;
  }

  /**
  * Test if this is a xbk file
  */
  public static boolean isXBKFile(File file)
  {
    return isXBKFile(getExtension(file));
  }

  /**
   * Test if this is a nbk file
   */
  public static boolean isNBKFile(File file)
  {
    return isNBKFile(getExtension(file));
  }

  /**
   * Test if this is a xbk file
   */
  public static boolean isXBKFile(String strExtension)
  {
    if (null == strExtension)
      return false;

    // Matching ignores case, so "XBK" and "Xbk" count as xbk.
    if (strExtension.equalsIgnoreCase("xbk"))
      return true;
    else
      return false;
  }

  /**
   * Test if this is a nbk file
   */
  public static boolean isNBKFile(String strExtension)
  {
    if (strExtension == null)
      return false;
    else
    {
      if (strExtension.equalsIgnoreCase("nbk"))
        return true;
      else
        return false;
    }
  }

  /**
  * Returns true if the file is a recognizable notebook file (.xbk or .nbk)
  *   or has no extension; otherwise returns false;
  * Use this function to test if a file is a valid file;
  * It handles a file or a null file extension;
  */
  public static boolean isNotebookFile(File file)
  {
    return isNotebookFile(getExtension(file));
  }

  public static boolean isNotebookFile(String strExtension)
  {
    // A null extension counts as a notebook file, so only a present, non-notebook extension
    // returns false.
    if (strExtension != null && !isNBKFile(strExtension) && !isXBKFile(strExtension))
      return false;
    else
      return true;
  }

  /**
  * Returns any one of the following values:<br>
  * <ul>
  * <li> 0 - xbk file
  * <li> 2 - nbk file
  * <li> 3 - no extension (empty notebook, no file)
  * <li> -1 - not a notebook file
  * </ul>
  */
  public static int determineFileType(File file)
  {
    return determineFileType(getExtension(file));
  }

  /**
   * Returns any one of the following values:<br>
   * <ul>
   * <li> 0 - xbk file
   * <li> 2 - nbk file
   * <li> 3 - no extension (empty notebook, no file)
   * <li> -1 - not a notebook file
   * </ul>
   */

  public static int determineFileType(String strExtension)
  {
     // Null is checked first so a missing extension maps to 3. This method never returns 1.
     if (strExtension == null)
       return 3;
     else if (isXBKFile(strExtension))
       return 0;
     else if (isNBKFile(strExtension))
       return 2;
     else
       return -1;
  }

  /**
  * Get the description of this filter.
  */
  public String getDescription()
  {
    // The description resource key follows the mode fixed at construction.
    if(m_bSaving)
      return ResourceManager.getInstance().getStringResource("NotebookFileFilterDescriptionSaving");
    else
      return ResourceManager.getInstance().getStringResource("NotebookFileFilterDescriptionOpening");
  }
}
