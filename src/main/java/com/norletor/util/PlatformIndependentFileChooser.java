/*
 * Presents one file-dialog API over two toolkits: on Mac OS X, detected from the os.name property,
 * it drives an AWT FileDialog, and elsewhere a Swing JFileChooser. Each constructor stores the
 * parent, title and start directory, then calls initFileChooser, which builds only the matching
 * dialog and sets m_useSwing. Every later setter and show call is routed to that one dialog.
 * Callers set the type, show the dialog, then call getSelectedFile, which checks the Swing return
 * code or whether the AWT dialog holds a file name.
 */
package com.norletor.util;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class PlatformIndependentFileChooser {
	//Class constants
	public static final String OSNAME = System.getProperty("os.name");

	public static final int FILE_CHOOSER_TYPE_SAVE = 0;
	public static final int FILE_CHOOSER_TYPE_LOAD = 1;

	//Instance variables
	private Frame m_parent;
	private String m_title;
	private File m_currentDirectory;

	private FileDialog m_fileChooserAWT; //Used for Mac OS X
	private JFileChooser m_fileChooserSwing; //Used on all other platforms

	/**
	 * Decides which of the two dialog fields is in use; only that one is non-null after
	 * initFileChooser.
	 */
	private boolean m_useSwing; //Change depending on platform.  Default to true.

	private int m_type; //Save or load, -1 until set
	/**
	 * Only the Swing path records a return code here; the AWT path reads the selection from the
	 * dialog itself.
	 */
	private int m_retVal; //Store the value returned after "show" called

	public PlatformIndependentFileChooser(Frame parent, String title) {
		this.m_parent = parent;
		this.m_title = title;
		this.m_currentDirectory = null;
		this.m_fileChooserAWT = null;
		this.m_fileChooserSwing = null;
		this.m_useSwing = true; //Default to swing true
		this.m_type = -1;
		this.m_retVal = -1;

		initFileChooser();
	}
	
	public PlatformIndependentFileChooser(Frame parent, String title, String initialDirectory) {
		this.m_parent = parent;
		this.m_title = title;
		this.m_currentDirectory = null;
		// A null directory leaves m_currentDirectory null, so the dialog keeps its own starting
		// directory.
		if(initialDirectory != null) {
			this.m_currentDirectory = new File(initialDirectory);
		}		
		this.m_fileChooserAWT = null;
		this.m_fileChooserSwing = null;
		this.m_useSwing = true; //Default to swing true
		this.m_type = -1;
		this.m_retVal = -1;

		initFileChooser();
	}

	public PlatformIndependentFileChooser(Frame parent, String title, File initialDirectory) {
		this.m_parent = parent;
		this.m_title = title;
		this.m_currentDirectory = initialDirectory;
		this.m_fileChooserAWT = null;
		this.m_fileChooserSwing = null;
		this.m_useSwing = true; //Default to swing true
		this.m_type = -1;
		this.m_retVal = -1;

		initFileChooser();
	}

	private boolean isMacOSX() {
		return OSNAME.indexOf("Mac OS X") >= 0;
	}

	private void initFileChooser() {
		if(isMacOSX()) {
			m_fileChooserAWT = new FileDialog(m_parent);
			if(m_currentDirectory != null) {
				m_fileChooserAWT.setDirectory(m_currentDirectory.getPath());
			}
			if(m_title != null) {
				m_fileChooserAWT.setTitle(m_title);
			}
			m_useSwing = false;
		}
		else {
			m_fileChooserSwing = new JFileChooser();
			if(m_currentDirectory != null) {
				m_fileChooserSwing.setCurrentDirectory(m_currentDirectory);
			}	
			if(m_title != null) {
				m_fileChooserSwing.setDialogTitle(m_title);
			}
			m_useSwing = true;
		}
	}

	public void setTitle(String title) {
		if(title != null) {
			m_title = title;
			if(m_useSwing) {
				m_fileChooserSwing.setDialogTitle(title);
			}
			else {
				m_fileChooserAWT.setTitle(title);
			}
		}
	}
	
	public void setCurrentDirectory(String directory) {
		if(directory != null) {
			m_currentDirectory = new File(directory);
			if(m_useSwing) {
				m_fileChooserSwing.setCurrentDirectory(m_currentDirectory);
			}
			else {
				m_fileChooserAWT.setDirectory(directory);
			}
		}
	}

	/**
	 * Values other than the two type constants are ignored and leave the previous type in place.
	 */
	public void setType(int type) {
		switch(type) {
			case FILE_CHOOSER_TYPE_SAVE:
				this.m_type = type;
				if(m_useSwing) {
					m_fileChooserSwing.setDialogType(JFileChooser.SAVE_DIALOG);
				}
				else {
					m_fileChooserAWT.setMode(FileDialog.SAVE);
				}
				break;
			case FILE_CHOOSER_TYPE_LOAD:
				this.m_type = type;	
				if(m_useSwing) {
					m_fileChooserSwing.setDialogType(JFileChooser.OPEN_DIALOG);
				}
				else {
					m_fileChooserAWT.setMode(FileDialog.LOAD);
				}
				break;
		}
	}

	//This method accepts both FileFilter for Swing and FilenameFilter for AWT
	public void setFileFilter(FileFilter swingFilenameFilter, FilenameFilter fileDialogFilenameFilter) {
		// Only the filter for the active toolkit is applied, so the other argument is never
		// touched and may be null.
		if(m_useSwing) {
			m_fileChooserSwing.setFileFilter(swingFilenameFilter);
		}
		else {		
			m_fileChooserAWT.setFilenameFilter(fileDialogFilenameFilter);
		}
	}

	public void show() {
		if(m_useSwing) {
			// While m_type is still -1, no case matches and the Swing dialog is not shown, so
			// setType must be called first.
			switch(m_type) {
				case FILE_CHOOSER_TYPE_SAVE:
					m_retVal = m_fileChooserSwing.showSaveDialog(m_parent);
					break;
				case FILE_CHOOSER_TYPE_LOAD:
					m_retVal = m_fileChooserSwing.showOpenDialog(m_parent);
					break;
			}
		}
		else {
			m_fileChooserAWT.show(); //Let cancel/accept buttons dictate return value
		}	
	}

	/**
	 * On Swing the text labels the approve button. On AWT it is shown as the window title for this
	 * call only, and the earlier title is put back afterwards.
	 */
	public void show(String approveButtonText) {
		if(m_useSwing) {
			m_retVal = m_fileChooserSwing.showDialog(m_parent, approveButtonText);
		}
		else {
			//Swap in desired AWT FileDialog text
			String title = m_fileChooserAWT.getTitle();
			m_fileChooserAWT.setTitle(approveButtonText);
			m_fileChooserAWT.show(); //Let cancel/accept buttons dictate return value
			m_fileChooserAWT.setTitle(title);
		}	
	}

	public File getSelectedFile() {
		if(m_useSwing) {
			// Any return code other than approve, including -1 before any show, gives null.
			if(m_retVal == JFileChooser.APPROVE_OPTION) {
				return m_fileChooserSwing.getSelectedFile();
			}
		}
		else {
			if(m_fileChooserAWT.getFile() != null) {
				// The file name is appended to the directory string exactly as the dialog returns
				// it.
				return new File(m_fileChooserAWT.getDirectory() + m_fileChooserAWT.getFile());
			}
		}

		return null;
	}
}
