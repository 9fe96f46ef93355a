/*
 * End-to-end tests that start JNotebook through main, drive its File menu and file chooser, and
 * check the notebook model and the page list that result. Input files are written into a
 * TemporaryFolder, the notebook one joining PageXMLRoundTripTest.PAGE, a second SVG page and a
 * files section. Each test keeps its window in a field so the @After method can dispose it on the
 * event thread. Dialogs are answered by DialogCloser futures started before the action that shows
 * them, and completion is found by polling the window title.
 */
package com.norletor.jnotebook;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norletor.DialogCloser;
import com.norletor.jnotebook.model.FileAttachment;
import com.norletor.jnotebook.model.ImageObjectModel;
import com.norletor.jnotebook.model.NotebookModel;
import com.norletor.jnotebook.model.PageModel;
import com.norletor.jnotebook.model.PageXMLRoundTripTest;
import com.norletor.util.ResourceManager;

public class JNotebookTest {
    /**
     * A fresh directory for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JNotebook window;

    @After
    public void close() throws Exception {
        // Null when start failed, since fail throws before the field is set.
        if (window != null)
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    window.dispose();
                }
            });
    }

    /**
     * One page holding a rect, two paths and a text, which the page list shows as four objects.
     */
    static final String SECOND_PAGE = "<svg width=\"640\" height=\"480\"><title>Second</title>\n"
            + "<g class=\"foreground\"><rect x=\"5\" y=\"5\" width=\"10\" height=\"10\" stroke-width=\"2\" stroke=\"#000000\"/>\n"
            + "<path d=\"M10 10 L30 10 L30 30\" stroke-width=\"3\" stroke=\"#000000\"/>\n"
            + "<path d=\"M50 50 L90 50 L70 80\" fill-rule=\"evenodd\" stroke-width=\"3\" stroke=\"#000000\"/>\n"
            + "<text transform=\"translate(100,100)\"><tspan x=\"0\" y=\"20\" font-family=\"SansSerif\" font-size=\"13.5pt\" fill=\"#000000\">Six</tspan></text>\n"
            + "</g></svg>\n";

    /**
     * Written as UTF-8 whatever the platform default is, matching the declarations in the files.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(text);
        w.close();
        return f;
    }

    /**
     * The attachment is given as a data URI; the test expects the name and the text after the
     * comma to be kept.
     */
    private File notebookFile() throws Exception {
        return write("lesson.xbk", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Whiteboard>\n" + PageXMLRoundTripTest.PAGE
                + SECOND_PAGE + "</Whiteboard>\n<files>\n<att Name=\"notes.txt\" date=\"2026-12-17\" data=\"data:;base64,aGk=\"/>\n</files>\n");
    }

    /** Starts the program as its users do and returns its window once FILE is open. */
    private JNotebook start(String... args) throws Exception {
        // main is called as from the command line; the loop below then polls for the window.
        JNotebook.main(args);
        // 400 polls of 50 ms give the window about 20 seconds.
        for (int i = 0; i < 400; i++) {
            // With a file argument a window counts only once its title holds that file's name,
            // meaning the file is open; with no argument any showing JNotebook counts.
            for (Window w : Window.getWindows())
                if (w instanceof JNotebook && w.isShowing() && (args.length == 0 || ((JNotebook) w).getTitle().contains(new File(args[0]).getName())))
                    return (JNotebook) w;
            Thread.sleep(50);
        }
        fail("the window did not open");
        // Never reached, as fail throws.
        return null;
    }

    /**
     * doClick on an item that opens a modal chooser does not return until the chooser closes, so
     * invokeLater lets the test thread go on to wait on the helper's future.
     */
    private void clickMenu(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Only the first menu is searched, and the text must match exactly, trailing dots
                // included.
                for (int i = 0; i < window.getJMenuBar().getMenu(0).getItemCount(); i++) {
                    JMenuItem item = window.getJMenuBar().getMenu(0).getItem(i);
                    if (item.getText().equals(text))
                        item.doClick();
                }
            }
        });
    }

    /**
     * Runs r on the event thread and blocks until it finishes.
     */
    private void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void startOpensTheFileAndListsItsPages() throws Exception {
        window = start(notebookFile().getPath());
        assertEquals("jnotebook - lesson.xbk", window.getTitle());
        NotebookModel notebook = window.getNotebookModel();
        assertEquals(2, notebook.getNumPageModels());
        PageModel first = notebook.getPageModel(0);
        // The name shows that the escaped ampersand and less-than in the page XML were decoded.
        assertEquals("Plan & a<b", first.getName());
        assertEquals(new java.awt.Color(0xff, 0xee, 0xdd), first.getBackgroundColor());
        assertEquals(10, first.getNumObjectModels());
        assertEquals("http://example.com/?a=1&b='2'", first.getObjectModel(6).getLink());
        assertEquals("Second", notebook.getPageModel(1).getName());
        assertEquals(new java.awt.Dimension(640, 480), notebook.getPageModel(1).getPageSize());
        FileAttachment att = (FileAttachment) notebook.getFileAttachments().get(0);
        assertEquals("notes.txt", att.getName());
        // The data stays as the base64 text from the data URI, undecoded.
        assertEquals("aGk=", att.getFileData());

        // Relies on the layout: the content pane's first component is a scroll pane whose view is
        // the page list.
        ListModel pages = ((JList) ((javax.swing.JScrollPane) window.getContentPane().getComponent(0)).getViewport().getView()).getModel();
        assertEquals(2, pages.getSize());
        // Each entry is the page name followed by its object count in brackets.
        assertEquals("Plan & a<b (10 objects)", pages.getElementAt(0));
        assertEquals("Second (4 objects)", pages.getElementAt(1));
    }

    @Test
    public void saveAsWritesAFileThatOpensToTheSameNotebook() throws Exception {
        window = start(notebookFile().getPath());
        File saved = new File(tmp.getRoot(), "copy.xbk");
        // Started before the click so it is already polling when the chooser appears.
        Future<Boolean> chosen = DialogCloser.chooseInNextFileChooser(saved);
        clickMenu("Save As...");
        assertTrue(chosen.get(30, TimeUnit.SECONDS));
        // Saving retitles the window; up to 5 seconds are allowed, and the parse below fails if
        // nothing was written.
        for (int i = 0; i < 100 && !window.getTitle().endsWith("copy.xbk"); i++)
            Thread.sleep(50);
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved); // well-formed

        // A second window built directly, not through main, so the saved file is read
        // independently of the first.
        final JNotebook reopened = new JNotebook();
        try {
            onEventThread(new Runnable() {
                public void run() {
                    reopened.setVisible(true);
                    reopened.open(saved);
                }
            });
            NotebookModel before = window.getNotebookModel();
            NotebookModel after = reopened.getNotebookModel();
            assertEquals(before.getNumPageModels(), after.getNumPageModels());
            for (int p = 0; p < before.getNumPageModels(); p++) {
                assertEquals(before.getPageModel(p).getName(), after.getPageModel(p).getName());
                // Compared entry by entry so a failure names the first object that differs.
                java.util.List<String> a = PageXMLRoundTripTest.describe(before.getPageModel(p));
                java.util.List<String> b = PageXMLRoundTripTest.describe(after.getPageModel(p));
                assertEquals(a.size(), b.size());
                for (int i = 0; i < a.size(); i++)
                    assertEquals(a.get(i), b.get(i));
            }
            assertEquals("notes.txt", ((FileAttachment) after.getFileAttachments().get(0)).getName());
        } finally {
            // Disposed here because the @After method only disposes the field.
            reopened.dispose();
        }
    }

    @Test
    public void objectsThatCannotBeReadAreSkippedAndTheRestOpens() throws Exception {
        // Holds an image whose file does not exist, a classless g, and two groups whose only child
        // is an unknown element.
        window = start(write("gaps.xbk", "<?xml version=\"1.0\"?>\n<Whiteboard><svg width=\"800\" height=\"600\"><g class=\"foreground\">\n"
                + "<rect x=\"10\" y=\"10\" width=\"50\" height=\"40\" stroke=\"#ff0000\" stroke-width=\"3\"/>\n"
                + "<image x=\"100\" y=\"100\" width=\"40\" height=\"30\" xlink:href=\"gone.png\"/>\n"
                + "<g><rect x=\"1\" y=\"1\" width=\"5\" height=\"5\"/></g>\n"
                + "<g class=\"group\" transform=\"translate(5,5)\"><foo/></g><g class=\"group\" transform=\"rotate(30,0,0)\"><foo/></g>\n"
                + "</g></svg></Whiteboard>\n").getPath());
        PageModel page = window.getNotebookModel().getPageModel(0);
        assertEquals(3, page.getNumObjectModels()); // the rect and two empty groups
        // The rect is 50 by 40 at (10,10) with stroke 3; half the stroke, 1.5, widens each side,
        // giving (8.5,8.5) and 53 by 43.
        assertEquals(new java.awt.geom.Rectangle2D.Float(8.5f, 8.5f, 53, 43), page.getObjectModel(0).getBounds()); // with its stroke
    }

    @Test
    public void openingAnImageGivesOnePageHoldingIt() throws Exception {
        // No argument, so the program starts without a notebook file.
        window = start();
        File png = new File(tmp.getRoot(), "photo.png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        Future<Boolean> chosen = DialogCloser.chooseInNextFileChooser(png);
        clickMenu("Open...");
        assertTrue(chosen.get(30, TimeUnit.SECONDS));
        // Up to 10 seconds for the image to load and retitle the window.
        for (int i = 0; i < 200 && !window.getTitle().endsWith("photo.png"); i++)
            Thread.sleep(50);
        NotebookModel notebook = window.getNotebookModel();
        assertEquals(1, notebook.getNumPageModels());
        ImageObjectModel image = (ImageObjectModel) notebook.getPageModel(0).getObjectModel(0);
        // The image sits at the page origin at its pixel size.
        assertEquals(new java.awt.geom.Rectangle2D.Float(0, 0, 120, 80), image.getBounds());
        assertTrue(image.getImage().getMemoryUsed() > 0);
    }

    /**
     * The closer starts first; open runs on the event thread and its error dialog is closed from
     * the pool thread. The result is {title, message}, or null if no dialog came.
     */
    private String[] openExpectingError(final File file) throws Exception {
        Future<String[]> seen = DialogCloser.closeNextMessage();
        onEventThread(new Runnable() {
            public void run() {
                window.open(file);
            }
        });
        return seen.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void unreadableFilesEndInTheErrorDialogAndKeepTheNotebook() throws Exception {
        window = start(notebookFile().getPath());
        NotebookModel open = window.getNotebookModel();
        ResourceManager texts = ResourceManager.getInstance();

        // A missing file reports its absolute path, a colon and newline, then the file-not-found
        // text of XMLResourceBundle.
        File missing = new File(tmp.getRoot(), "missing.xbk");
        String[] dialog = openExpectingError(missing);
        assertEquals(texts.getStringResource("LoadErrorDialogTitle"), dialog[0]);
        assertEquals(missing.getAbsolutePath() + ":\nNotebook software was unable to find the file.", dialog[1]);

        // A file without an XML declaration is rejected as an unsupported format.
        File noDeclaration = write("plain.xbk", "<Whiteboard><svg width=\"800\" height=\"600\"></svg></Whiteboard>");
        dialog = openExpectingError(noDeclaration);
        assertEquals(texts.getStringResource("LoadErrorDialogTitle"), dialog[0]);
        assertTrue(dialog[1], dialog[1].endsWith("isn't supported."));

        // A .png holding text; this message uses getPath, not the absolute path.
        File textAsImage = write("fake.png", "just text");
        dialog = openExpectingError(textAsImage);
        assertEquals(texts.getStringResource("LoadErrorDialogTitle"), dialog[0]);
        assertEquals(textAsImage.getPath() + " " + texts.getStringResource("InvalidImage"), dialog[1]);

        StringBuilder nested = new StringBuilder("<?xml version=\"1.0\"?>\n<Whiteboard><svg><g class=\"foreground\">");
        for (int i = 0; i < 10000; i++)
            nested.append("<g class=\"group\">");
        File tooDeep = write("deep.xbk", nested.toString()); // the worker runs out of stack
        dialog = openExpectingError(tooDeep);
        // This case is reported under a different title from the load errors above.
        assertEquals(texts.getStringResource("FileOpenErrorDialogTitle"), dialog[0]);
        assertEquals(texts.getStringResource("FileOpenErrorUnsupportedDialogText") + " " + tooDeep.getAbsolutePath(), dialog[1]);

        // After every failed open the window keeps the very same model and title.
        assertSame(open, window.getNotebookModel());
        assertEquals("jnotebook - lesson.xbk", window.getTitle());
    }
}
