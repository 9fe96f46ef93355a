package com.norletor.jnotebook.file;

import java.io.File;

/**
 * A notebook file with its type: 0 xbk, 1 marker import, 2 nbk, 3 no extension, -1 not a
 * notebook file.
 */
public class NotebookFile extends File
{
  /** Below -1: not given, so the type follows the extension. */
  private int m_fileType = -2;

  public NotebookFile(String path)
  {
    super(path);
  }

  public NotebookFile(String path, int fileType)
  {
    super(path);
    m_fileType = fileType;
  }

  /**
   * The type given at construction, else the one the extension names.
   */
  public int getFileType()
  {
    if (m_fileType >= -1)
      return m_fileType;
    return NotebookFileFilter.determineFileType(this);
  }
}
