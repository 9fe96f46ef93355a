/*
 * Checks the notebook file filter in load and save modes, its mapping of file names to types, and
 * the shared extension filters. Each filter is tested through the Swing accept(File) and the
 * FilenameFilter accept(dir, name); extensions match in any case.
 */
package com.norletor.jnotebook.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

import com.norletor.util.ResourceManager;
import com.norletor.util.file.ImageFileFilter;
import com.norletor.util.file.MultipleExtensionFileFilter;
import com.norletor.util.file.SingleExtensionFileFilter;

public class NotebookFileFilterTest {
    private static final File DIR = new File(".");

    @Test
    public void loadModeTakesNotebooksAndImagesSaveModeOnlyXbk() {
        NotebookFileFilter load = new NotebookFileFilter();
        NotebookFileFilter save = new NotebookFileFilter(true);
        // In load mode .xbk, .nbk in any case, images and names with no extension all pass,
        // through both entry points.
        for (String name : new String[] {"a.xbk", "b.NBK", "c.png", "d.jpeg", "noext"}) {
            assertTrue(name, load.accept(new File(name)));
            assertTrue(name, load.accept(DIR, name));
        }
        assertFalse(load.accept(new File("e.txt")));
        assertFalse(load.accept(DIR, "e.txt"));
        // With images turned off, load mode takes only notebooks.
        load.setAcceptImagesOnLoad(false);
        assertFalse(load.accept(new File("c.png")));

        assertTrue(save.accept(new File("a.XBK")));
        assertFalse(save.accept(new File("b.nbk")));
        assertFalse(save.accept(DIR, "c.png"));
        // Save mode takes only .xbk, in any case, plus directories such as the current one.
        assertTrue(save.accept(DIR));

        ResourceManager texts = ResourceManager.getInstance();
        assertEquals(texts.getStringResource("NotebookFileFilterDescriptionSaving"), save.getDescription());
        assertEquals(texts.getStringResource("NotebookFileFilterDescriptionOpening"), load.getDescription());
        assertFalse(save.getDescription().equals(load.getDescription()));
    }

    @Test
    public void determineFileTypeFollowsTheExtension() {
        // 0 for .xbk, 2 for .nbk, 3 for no extension and -1 otherwise; a dot in a directory name
        // does not count, and a trailing dot means no extension.
        assertEquals(0, NotebookFileFilter.determineFileType(new File("dir.v2/a.Xbk")));
        assertEquals(2, NotebookFileFilter.determineFileType(new File("a.nbk")));
        assertEquals(3, NotebookFileFilter.determineFileType(new File("dir.v2/noext")));
        assertEquals(3, NotebookFileFilter.determineFileType(new File("trailing.")));
        assertEquals(-1, NotebookFileFilter.determineFileType(new File("a.png")));
        assertTrue(NotebookFileFilter.isNotebookFile(new File("noext")));
        assertFalse(NotebookFileFilter.isNotebookFile(new File("a.png")));
    }

    @Test
    public void extensionFiltersServeSwingAndFilenameFilter() {
        FileFilter images = new ImageFileFilter();
        assertTrue(images.accept(new File("a.TIF")));
        assertFalse(images.accept(new File("a.xbk")));
        // The cast holds because the image filter is also a FilenameFilter.
        assertFalse(((FilenameFilter) images).accept(DIR, "a.doc"));
        assertTrue(ImageFileFilter.isLoadableImageFile(new File("a.bmp")));

        MultipleExtensionFileFilter multi = new MultipleExtensionFileFilter(new String[] {"txt", "csv"}, "Text");
        assertTrue(multi.accept(new File("a.CSV")));
        assertFalse(multi.accept(DIR, "a.doc"));

        // The empty body makes an anonymous subclass; the description is the text followed by
        // (*.ext), and names with no extension pass.
        SingleExtensionFileFilter single = new SingleExtensionFileFilter("jpg", "JPEG") {};
        assertEquals("JPEG(*.jpg)", single.getDescription());
        assertTrue(single.accept(new File("a.JPG")));
        assertFalse(single.accept(DIR, "a.png"));
        assertTrue(single.accept(DIR, "noext"));
    }
}
