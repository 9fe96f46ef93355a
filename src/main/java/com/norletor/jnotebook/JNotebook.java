/*
 * Builds the main window and keeps the open notebook in m_notebook, with a parallel list of page
 * labels in m_pageList that the window's list shows. The File menu's Open and Save As items first
 * run a file chooser, then pass the chosen file to open(File) or saveAs(File). open(File) loads an
 * image file as a one-page notebook and sends any other file to the notebook reader. Only a
 * successful load replaces the model, the title and the page list. saveAs(File) writes whatever
 * m_notebook holds.
 */
package com.norletor.jnotebook;

import com.norletor.jnotebook.display.NotebookImage;
import com.norletor.jnotebook.file.NotebookFile;
import com.norletor.jnotebook.file.NotebookFileFilter;
import com.norletor.jnotebook.file.NotebookFileReader;
import com.norletor.jnotebook.model.ImageObjectModel;
import com.norletor.jnotebook.model.NotebookModel;
import com.norletor.jnotebook.model.PageModel;
import com.norletor.util.ImageFileParser;
import com.norletor.util.ImageLoader;
import com.norletor.util.PlatformIndependentFileChooser;
import com.norletor.util.file.ImageFileFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The program's start: a window whose File menu opens notebooks (.xbk, .nbk) and images and
 * saves as .xbk, and whose body lists the open notebook's pages.
 */
public class JNotebook extends JFrame
{
	/**
	 * Starts as an empty model, so Save As before any Open writes this empty notebook.
	 */
	private NotebookModel m_notebook = new NotebookModel();
	/**
	 * Holds one label string per page and is rebuilt on each successful open; the JList is built
	 * on this model, so changing it updates the window.
	 */
	private DefaultListModel m_pageList = new DefaultListModel();

	public JNotebook()
	{
		super("jnotebook");
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(menuItem("Open...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		}));
		fileMenu.add(menuItem("Save As...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAs();
			}
		}));
		fileMenu.add(menuItem("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
		getContentPane().add(new JScrollPane(new JList(m_pageList)));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(600, 400);
	}

	private static JMenuItem menuItem(String text, ActionListener action)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		return item;
	}

	public NotebookModel getNotebookModel()
	{
		return m_notebook;
	}

	public void open()
	{
		PlatformIndependentFileChooser chooser = new PlatformIndependentFileChooser(this, "Open");
		chooser.setType(PlatformIndependentFileChooser.FILE_CHOOSER_TYPE_LOAD);
		NotebookFileFilter filter = new NotebookFileFilter();
		chooser.setFileFilter(filter, filter);
		chooser.show();
		// Proceeds only when a file was chosen; a null selection leaves everything unchanged.
		if (chooser.getSelectedFile() != null)
			open(chooser.getSelectedFile());
	}

	/**
	 * Opens a notebook, or an image as a notebook of one page; on failure the reader or the
	 * loader has shown its error and the open notebook stays.
	 */
	public void open(File file)
	{
		NotebookModel notebook = null;
		// Image files are checked first; every other file, whatever its extension, goes to
		// NotebookFileReader.
		if (ImageFileFilter.isLoadableImageFile(file))
		{
			NotebookImage image = new ImageLoader().loadNotebookImageWithProgress(this, file.getPath());
			if (image != null)
			{
				Dimension size = ImageFileParser.getDimension(image.getImageData());
				// Sets a memory estimate 18% above the parser's figure, truncated by the int cast;
				// for example, 1000 KB gives (int)1180.0 = 1180.
				image.setMemoryUsed((int)(ImageFileParser.getImageMemoryInKB(size) * 1.18d));
				ImageObjectModel imageModel = new ImageObjectModel();
				imageModel.setImage(image);
				// Places the image at the page origin at its own pixel width and height.
				imageModel.setBounds(0, 0, size.width, size.height);
				PageModel page = new PageModel();
				page.addObjectModel(imageModel);
				notebook = new NotebookModel();
				notebook.addPageModel(page);
			}
		}
		else
		{
			try
			{
				notebook = new NotebookFileReader(new NotebookFile(file.getPath()), this).getNotebookModel();
			}
			catch (IOException e)
			{
				// The message is shown here and notebook stays null, so the current notebook is
				// kept.
				JOptionPane.showMessageDialog(this, e.getMessage(), file.getPath(), JOptionPane.ERROR_MESSAGE);
			}
		}
		// A null notebook means the image did not load or reading failed, so the model, title and
		// list stay as they were.
		if (notebook != null)
		{
			m_notebook = notebook;
			setTitle("jnotebook - " + file.getName());
			// The list is cleared before it is refilled so that no labels from the previous
			// notebook remain.
			m_pageList.clear();
			for (int i = 0; i < notebook.getNumPageModels(); i++)
			{
				PageModel page = notebook.getPageModel(i);
				// A label joins the page name and its object count; for example, a page named
				// "Intro" with 3 objects shows "Intro (3 objects)".
				m_pageList.addElement(page.getName() + " (" + page.getNumObjectModels() + " objects)");
			}
		}
	}

	public void saveAs()
	{
		PlatformIndependentFileChooser chooser = new PlatformIndependentFileChooser(this, "Save As");
		chooser.setType(PlatformIndependentFileChooser.FILE_CHOOSER_TYPE_SAVE);
		NotebookFileFilter filter = new NotebookFileFilter(true);
		chooser.setFileFilter(filter, filter);
		chooser.show();
		if (chooser.getSelectedFile() != null)
			saveAs(chooser.getSelectedFile());
	}

	/**
	 * Writes the open notebook as an .xbk file: an XML declaration, then the notebook's XML.
	 */
	public void saveAs(File file)
	{
		try
		{
			// The writer encodes as UTF-8 to match the encoding that the declaration written below
			// names.
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try
			{
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				m_notebook.toXMLString(out);
			}
			finally
			{
				// Closing in finally releases the file even when toXMLString throws; that
				// exception then reaches the catch below.
				out.close();
			}
			// The title changes only after the write and the close have both succeeded.
			setTitle("jnotebook - " + file.getName());
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), file.getPath(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the window and opens FILE, when given, as if chosen with Open.
	 */
	public static void main(final String[] args)
	{
		// Builds and shows the frame on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JNotebook window = new JNotebook();
				window.setVisible(true);
				// A first argument goes through the same open(File) as the menu, so its errors
				// appear as dialogs too.
				if (args.length > 0)
					window.open(new File(args[0]));
			}
		});
	}
}
