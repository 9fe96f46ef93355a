/*
 * Checks how ImageLoader turns image files into NotebookImage data. PNG and JPEG bytes are kept as
 * they are, while other formats are converted to PNG with the same dimensions. A second test
 * covers the progress-dialog load, including the error message shown for a file that is not an
 * image. Image files are generated with ImageIO in a temporary folder.
 */
package com.norletor.util;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norletor.DialogCloser;
import com.norletor.jnotebook.display.NotebookImage;

public class ImageLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets pixel (1,1), so both w and h must be at least 2.
     */
    private File image(String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xFF0000);
        File f = tmp.newFile("img." + format);
        assertTrue(ImageIO.write(img, format, f));
        return f;
    }

    private static boolean isPNGData(byte[] data) {
        // Compares the first four bytes with the standard PNG signature: 137 followed by the
        // letters P, N and G.
        return (data[0] & 0xFF) == 137 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    @Test
    public void loadsPngAndJpegAsTheyAreAndConvertsOthersToPng() throws Exception {
        ImageLoader loader = new ImageLoader();
        File png = image("png", 12, 7);
        File jpg = image("jpg", 9, 5);
        File gif = image("gif", 6, 4);
        File bmp = image("bmp", 3, 8);

        assertArrayEquals(Files.readAllBytes(png.toPath()), loader.loadNotebookImage(png.getPath()).getImageData());
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), loader.loadNotebookImage(jpg.getPath()).getImageData());
        // A GIF is converted, so only the PNG signature and the 6x4 size can be checked, not the
        // bytes.
        byte[] fromGif = loader.loadNotebookImage(gif.getPath()).getImageData();
        assertTrue(isPNGData(fromGif));
        assertEquals(new java.awt.Dimension(6, 4), ImageFileParser.getDimension(fromGif));

        Image fromBmp = loader.loadImage(new Frame(), bmp.getPath());
        assertEquals(3, fromBmp.getWidth(null));
        assertEquals(8, fromBmp.getHeight(null));

        assertTrue(ImageLoader.isPNG(png.getPath()));
        assertFalse(ImageLoader.isPNG(jpg.getPath()));
        assertTrue(ImageLoader.isJPEG(jpg.getPath()));
        assertTrue(ImageLoader.isPNGorJPEG(jpg.getPath()));
        assertFalse(ImageLoader.isPNGorJPEG(gif.getPath()));

        NotebookImage converted = ImageLoader.convertToPNG(new NotebookImage(Files.readAllBytes(jpg.toPath())));
        assertTrue(isPNGData(converted.getImageData()));
        assertEquals(new java.awt.Dimension(9, 5), ImageFileParser.getDimension(converted.getImageData()));
        // Converting data that is already PNG yields null.
        assertNull(ImageLoader.convertToPNG(converted));
        // Four bytes per pixel with integer division: 9*5*4 = 180, and 180/1024 = 0 KB.
        assertEquals(9 * 5 * 4 / 1024, ImageFileParser.getImageMemoryInKB(jpg.getPath()));

        File own = new File(tmp.getRoot(), "scan__temp.png"); // a name like that of the converter's own file
        Files.copy(png.toPath(), own.toPath());
        // A PNG whose name looks like a temporary file must still load unchanged and must not be
        // deleted.
        assertArrayEquals(Files.readAllBytes(png.toPath()), loader.loadNotebookImage(own.getPath()).getImageData());
        assertTrue(own.exists());
    }

    @Test
    public void progressLoadReturnsTheImageOrShowsTheError() throws Exception {
        Frame frame = new Frame("test");
        frame.setSize(200, 100);
        frame.setVisible(true);
        try {
            ImageLoader loader = new ImageLoader();
            File png = image("png", 5, 5);
            NotebookImage img = loader.loadNotebookImageWithProgress(frame, png.getPath());
            assertArrayEquals(Files.readAllBytes(png.toPath()), img.getImageData());
            // A successful load must leave no status dialog open.
            assertTrue(DialogCloser.noStatusDialogShowing());

            File text = tmp.newFile("notes.png");
            FileOutputStream out = new FileOutputStream(text);
            out.write("not an image".getBytes("UTF-8"));
            out.close();
            // The closer is armed before the call because the error message appears while the call
            // runs. The future yields the dialog's title and text.
            Future<String[]> seen = DialogCloser.closeNextMessage();
            assertNull(loader.loadNotebookImageWithProgress(frame, text.getPath()));
            String[] dialog = seen.get(30, TimeUnit.SECONDS);
            ResourceManager texts = ResourceManager.getInstance();
            assertEquals(texts.getStringResource("LoadErrorDialogTitle"), dialog[0]);
            // The expected text is the path, a space, and the InvalidImage resource.
            assertEquals(text.getPath() + " " + texts.getStringResource("InvalidImage"), dialog[1]);
        } finally {
            frame.dispose();
        }
    }
}
