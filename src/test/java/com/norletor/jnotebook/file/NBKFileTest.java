/*
 * Builds legacy .nbk notebook files in memory with a small little-endian writer, saves them to a
 * temporary folder and opens them through a real JNotebook window on the Swing event thread, then
 * checks the models the window ends up with. The lesson file covers object kinds 0 to 4, 6 and 7.
 * It stores one bitmap as a plain DIB and another packed by the LZW encoder here. Other tests
 * check that unreadable objects are dropped, that a file saved as .xbk reopens to the same pages,
 * and that bad headers or objects end in the open-error dialog. All opens in a test share one
 * window, which is disposed afterwards.
 */
package com.norletor.jnotebook.file;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norletor.DialogCloser;
import com.norletor.jnotebook.JNotebook;
import com.norletor.jnotebook.model.AnnotationObjectModel;
import com.norletor.jnotebook.model.EllipseObjectModel;
import com.norletor.jnotebook.model.ImageObjectModel;
import com.norletor.jnotebook.model.LineObjectModel;
import com.norletor.jnotebook.model.NotebookGroupObjectModel;
import com.norletor.jnotebook.model.NotebookModel;
import com.norletor.jnotebook.model.NotebookObjectModel;
import com.norletor.jnotebook.model.PageModel;
import com.norletor.jnotebook.model.PageXMLRoundTripTest;
import com.norletor.jnotebook.model.RectangleObjectModel;
import com.norletor.jnotebook.model.TextObjectModel;
import com.norletor.util.ResourceManager;

/** Legacy .nbk files, written here byte by byte in the little-endian layout, opened through the program. */
public class NBKFileTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null until the first open; later opens in the same test reuse this window.
     */
    private JNotebook window;

    /**
     * Runs after each test; the null check covers a test that stopped before its first open.
     */
    @After
    public void close() {
        if (window != null)
            window.dispose();
    }

    /** Little-endian writer for the NBK fields. */
    static class NBK {
        /**
         * Bytes accumulate here; each method appends and returns this, so the fields chain in file
         * order.
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBK b(int v) { out.write(v); return this; }
        /**
         * A 16-bit word, low byte first: w(800) writes 0x20 and then 0x03.
         */
        NBK w(int v) { return b(v & 0xFF).b((v >> 8) & 0xFF); }
        /**
         * A 32-bit value as two words, low word first; w keeps only 16 bits of the high half.
         */
        NBK dw(long v) { return w((int) (v & 0xFFFF)).w((int) (v >> 16)); }
        NBK bytes(byte[] data) { out.write(data, 0, data.length); return this; }
        /**
         * A length word, then the characters; the length counts chars, which equals the byte count
         * for the ASCII strings used here.
         */
        NBK str(String s) { return w(s.length()).bytes(s.getBytes()); }
        /**
         * Fixed point: the whole part as a word, then the fraction in units of 1/32000. So 180.25f
         * becomes w(180), w(8000), and 400.5f becomes w(400), w(16000).
         */
        NBK fl(float f) { int whole = (int) f; return w(whole).w(Math.round((f - whole) * 32000)); }
        /**
         * Object colors go blue, a zero byte, red, green, unlike the red, green, blue order of the
         * page color.
         */
        NBK color(Color c) { return b(c.getBlue()).b(0).b(c.getRed()).b(c.getGreen()); }
        NBK head(int l, int t, int r, int bottom) { return w(l).w(t).w(r).w(bottom); }
        /**
         * A page record is a zero dword, the background as red, green, blue and a zero byte, then
         * six zero bytes. Width and height words follow, then an empty string, which is only a
         * zero length word.
         */
        NBK page(Color c, int width, int height) { return dw(0).b(c.getRed()).b(c.getGreen()).b(c.getBlue()).b(0).bytes(new byte[6]).w(width).w(height).str(""); }
        /**
         * Cookie dword, version word, a zero byte and the page count; each page record is then
         * followed by its two object lists.
         */
        NBK header(long cookie, int version, int pages) { return dw(cookie).w(version).b(0).w(pages); }
    }

    /** LZW with the codes DecompressLZW reads: 9 to 12 bits, clear 256, end 257, MSB first. */
    static byte[] lzw(byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final long[] acc = {0, 0}; // bits, count
        // Keys are strings with one char per byte value 0 to 255, so any byte run maps to a key;
        // codes 256 and 257 stay free for clear and end.
        Map<String, Integer> table = new HashMap<String, Integer>();
        for (int i = 0; i < 256; i++)
            table.put(String.valueOf((char) i), i);
        // New dictionary entries are numbered from 258, after clear and end, and codes start 9
        // bits wide.
        int next = 258, width = 9, emitted = 0;
        // At most one code per input byte plus clear and end, so data.length + 2 slots are enough.
        int[] codes = new int[data.length + 2];
        int n = 0;
        codes[n++] = 256;
        String w = "";
        // Greedy LZW: the current string grows while it is known. On a miss the code of the known
        // prefix is emitted, prefix plus byte is added and the byte starts a new string. For "aaa"
        // this gives 256, 97 (entry 258 = "aa"), 258, 257.
        for (byte value : data) {
            String wc = w + (char) (value & 0xFF);
            if (table.containsKey(wc)) {
                w = wc;
            } else {
                codes[n++] = table.get(w);
                table.put(wc, next++);
                w = String.valueOf((char) (value & 0xFF));
            }
        }
        // Flushes the last pending string and closes the stream with the end code.
        codes[n++] = table.get(w);
        codes[n++] = 257;
        // The decoder adds no entry for the first code after a clear, so its count lags the
        // encoder's next by one. Widths follow the decoder's count so both sides switch at the
        // same code.
        int decoderNext = 258;
        boolean afterClear = false;
        for (int i = 0; i < n; i++) {
            // Appends the code under the pending bits. Bits shifted past 64 were already written;
            // only the low acc[1] bits are still needed, at most 7 + 12.
            acc[0] = (acc[0] << width) | codes[i];
            acc[1] += width;
            // Writes whole bytes from the top of the pending bits: 9-bit code 256 with nothing
            // pending gives byte 0x80 and leaves one 0 bit.
            while (acc[1] >= 8) {
                out.write((int) (acc[0] >> (acc[1] - 8)) & 0xFF);
                acc[1] -= 8;
            }
            // The clear code adds no entry, and neither does the code that follows it.
            if (codes[i] == 256) { afterClear = true; continue; }
            if (afterClear) { afterClear = false; continue; }
            // Every later code adds one decoder entry; at 512 the width grows to 10, then 11, and
            // it stops at 12.
            decoderNext++;
            if (decoderNext == (1 << width) && width < 12)
                width++;
        }
        // Any 1 to 7 leftover bits are padded with zeros on the right into a last byte.
        if (acc[1] > 0)
            out.write((int) (acc[0] << (8 - acc[1])) & 0xFF);
        byte[] bits = out.toByteArray();
        // the file holds little-endian 32-bit words: each whole group of 4 is stored reversed
        for (int i = 0; i + 4 <= bits.length; i += 4) {
            // Bytes A B C D become D C B A; a tail of 1 to 3 bytes, such as bytes 8 and 9 of a
            // 10-byte result, is left as it is.
            byte t = bits[i]; bits[i] = bits[i + 3]; bits[i + 3] = t;
            t = bits[i + 1]; bits[i + 1] = bits[i + 2]; bits[i + 2] = t;
        }
        return bits;
    }

    /**
     * A checkerboard: pixels with even x + y take rgb and the rest are white, so (0,0) is rgb and
     * (1,0) is white; decoded images can be checked pixel by pixel.
     */
    static BufferedImage picture(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, (x + y) % 2 == 0 ? rgb : 0xFFFFFF);
        return img;
    }

    /**
     * ImageIO's BMP writer gives a full BMP file, with its 14-byte file header.
     */
    static byte[] bmp(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "bmp", out);
        return out.toByteArray();
    }

    /**
     * A two-page notebook: the first page lists five foreground objects, then four background
     * ones. They open as twelve models, since each pen stroke becomes its own model (two in the
     * first annotation, three in the pen). The second page has both lists empty.
     */
    static byte[] lesson() throws Exception {
        NBK f = new NBK().header(977241568L, 3, 2);
        f.page(new Color(250, 240, 230), 800, 600);
        // Foreground count; each object starts with its type byte and a left, top, right, bottom
        // head.
        f.w(5);
        // Per the asserts, the byte 1 gives a fill in the stroke color and 3 gives line width 3,
        // with the head kept exactly as (10,20,100,50).
        f.b(0).head(10, 20, 110, 70).b(1).b(3).color(new Color(200, 0, 0));                       // rectangle
        f.b(1).head(200, 100, 300, 150).b(0).b(2).color(new Color(0, 0, 200));                    // ellipse
        // The line keeps a zero head; per the asserts its last four words are the start (10,300)
        // and end (60,300).
        f.b(2).head(0, 0, 0, 0).color(new Color(0, 100, 0)).w(4).w(10).w(300).w(60).w(300);       // line
        // Each point is x and y in fixed point plus a flag byte. Four points flagged 1,0,1,0 open
        // as two strokes, each bounded by its pair: (400.5,100)-(450,120) gives
        // (400.5,100,49.5,20).
        f.b(3).head(0, 0, 0, 0).w(2).w(13).color(new Color(10, 20, 30)).w(0).w(0).w(0).w(0).b(0).w(4)
                .fl(400.5f).fl(100f).b(1).fl(450f).fl(120f).b(0)                                  // first stroke
                .fl(500f).fl(100f).b(1).fl(520f).fl(180.25f).b(0);                                // second stroke
        // Per the asserts the second string is the text and the head's left and top become its
        // location; the other fields are not checked.
        f.b(4).head(50, 400, 250, 440).color(new Color(0, 0, 255)).b(1).b(0).str("Serif").b(0).w(0)
                .str("Hello NBK").w(0).w(18);                                                     // text
        // Background count; every model from here on is expected to be background.
        f.w(4);
        byte[] bmpFile = bmp(picture(4, 3, 0xFF0000));
        // Dropping the 14-byte BMP file header leaves the DIB, its info header and pixels, which
        // is what the plain form stores.
        byte[] dib = java.util.Arrays.copyOfRange(bmpFile, 14, bmpFile.length);
        // Storage byte 0: a length dword and the raw DIB; head 500,400,504,403 becomes bounds
        // (500,400,4,3).
        f.b(6).head(500, 400, 504, 403).b(0).dw(dib.length).bytes(dib);                           // plain DIB
        byte[] lzwFile = bmp(picture(5, 5, 0x0000FF));
        byte[] packed = lzw(lzwFile);
        // Storage byte 1: the packed length, the unpacked length, then the LZW bytes of a whole
        // BMP file, header included.
        f.b(6).head(600, 400, 605, 405).b(1).dw(packed.length).dw(lzwFile.length).bytes(packed);  // LZW BMP
        // The word 12 after the head returns as each stroke's line width; six points make three
        // strokes, e.g. (300,300)-(340,320) gives (300,300,40,20).
        f.b(3).head(0, 0, 0, 0).w(12).w(9).color(Color.red).w(0).w(0).w(0).w(0).b(0).w(6)
                .fl(100f).fl(200f).b(1).fl(150f).fl(220f).b(0).fl(200f).fl(200f).b(1).fl(230f).fl(260f).b(0)
                .fl(300f).fl(300f).b(1).fl(340f).fl(320f).b(0);                                   // pen of 3 strokes
        // A group with a zero head and three members written as ordinary objects; its annotation
        // adds two strokes, so the group opens with four models and takes its bounds from them.
        f.b(7).head(0, 0, 0, 0).w(3)
                .b(0).head(10, 500, 30, 520).b(0).b(1).color(Color.black)
                .b(1).head(40, 500, 80, 540).b(1).b(1).color(Color.green)
                .b(3).head(0, 0, 0, 0).w(1).w(13).color(Color.blue).w(0).w(0).w(0).w(0).b(0).w(4)
                .fl(15f).fl(505f).b(1).fl(25f).fl(515f).b(0).fl(50f).fl(510f).b(1).fl(70f).fl(530f).b(0); // group
        // Second page, 1024 by 768, with empty foreground and background lists.
        f.page(Color.white, 1024, 768).w(0).w(0);
        return f.out.toByteArray();
    }

    /**
     * The file name is what later shows up in the window title.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /**
     * Runs on the event thread and waits, so the model is in place before the caller's asserts;
     * the first call creates and shows the window.
     */
    private void open(final File f) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (window == null) {
                    window = new JNotebook();
                    window.setVisible(true);
                }
                window.open(f);
            }
        });
    }

    /**
     * Decodes the image bytes the model holds, so they can be compared with the picture that was
     * written.
     */
    private static int[] pixels(ImageObjectModel image) throws Exception {
        return pixelsOf(ImageIO.read(new ByteArrayInputStream(image.getImage().getImageData())));
    }

    @Test
    public void opensEveryObjectKindOfAnNbkFile() throws Exception {
        open(file("lesson.nbk", lesson()));
        NotebookModel notebook = window.getNotebookModel();
        assertEquals("jnotebook - lesson.nbk", window.getTitle());
        assertEquals(2, notebook.getNumPageModels());
        PageModel page = notebook.getPageModel(0);
        assertEquals(new Color(250, 240, 230), page.getBackgroundColor());
        assertEquals(new java.awt.Dimension(800, 600), page.getPageSize());
        assertEquals(new java.awt.Dimension(1024, 768), notebook.getPageModel(1).getPageSize());
        assertEquals(0, notebook.getPageModel(1).getNumObjectModels());

        List objects = page.getObjectModels();
        // Models 0 to 5 come from the foreground list and 6 to 11 from the background list, in
        // file order.
        assertEquals(12, objects.size());
        RectangleObjectModel rect = (RectangleObjectModel) objects.get(0);
        assertEquals(new Rectangle2D.Float(10, 20, 100, 50), rect.getBounds());
        assertEquals(new Color(200, 0, 0), rect.getPaint());
        assertEquals(new Color(200, 0, 0), rect.getFill());
        assertEquals(3f, rect.getLineWidth(), 0f);
        EllipseObjectModel ellipse = (EllipseObjectModel) objects.get(1);
        // the head's bounds, less half a pixel a side: the stroke of 2 is thinner than the default 3
        assertEquals(new Rectangle2D.Float(200.5f, 100.5f, 99, 49), ellipse.getBounds());
        assertNull(ellipse.getFill());
        LineObjectModel line = (LineObjectModel) objects.get(2);
        assertEquals(new java.awt.geom.Point2D.Float(10, 300), line.getStartPoint());
        assertEquals(new java.awt.geom.Point2D.Float(60, 300), line.getEndPoint());
        assertEquals(new Color(0, 100, 0), line.getPaint());
        AnnotationObjectModel stroke = (AnnotationObjectModel) objects.get(3);
        // The box spans the stroke's two points: 450 - 400.5 = 49.5 wide and 120 - 100 = 20 high.
        assertEquals(new Rectangle2D.Float(400.5f, 100, 49.5f, 20), stroke.getBounds());
        assertEquals(new Color(10, 20, 30), stroke.getPaint());
        AnnotationObjectModel secondStroke = (AnnotationObjectModel) objects.get(4);
        // 180.25 - 100 gives the 80.25 height, which checks the fraction word of the fixed point.
        assertEquals(new Rectangle2D.Float(500, 100, 20, 80.25f), secondStroke.getBounds());
        TextObjectModel text = (TextObjectModel) objects.get(5);
        assertEquals("Hello NBK", text.getDocument().getText(0, text.getDocument().getLength()));
        assertEquals(50f, text.getBounds().x, 0f);
        assertEquals(400f, text.getBounds().y, 0f);
        for (int i = 0; i < 6; i++)
            assertFalse(((NotebookObjectModel) objects.get(i)).isBackground());

        ImageObjectModel dib = (ImageObjectModel) objects.get(6);
        ImageObjectModel lzw = (ImageObjectModel) objects.get(7);
        assertTrue(dib.isBackground() && lzw.isBackground());
        assertEquals(new Rectangle2D.Float(500, 400, 4, 3), dib.getBounds());
        // Exact checkerboards must come back, which tests the DIB path and the LZW path with its
        // word reversal.
        assertArrayEquals(pixels(dib), pixelsOf(picture(4, 3, 0xFF0000)));
        assertArrayEquals(pixels(lzw), pixelsOf(picture(5, 5, 0x0000FF)));
        // Each row is x, y, width, height of one pen stroke, the box of its two points.
        float[][] strokes = {{100, 200, 50, 20}, {200, 200, 30, 60}, {300, 300, 40, 20}};
        for (int i = 0; i < 3; i++) {
            AnnotationObjectModel pen = (AnnotationObjectModel) objects.get(8 + i);
            assertEquals(new Rectangle2D.Float(strokes[i][0], strokes[i][1], strokes[i][2], strokes[i][3]), pen.getBounds());
            assertEquals(12f, pen.getLineWidth(), 0f);
            assertTrue(pen.isBackground());
        }
        NotebookGroupObjectModel group = (NotebookGroupObjectModel) objects.get(11);
        assertTrue(group.isBackground());
        assertEquals(4, group.getObjectModels().size());
        assertEquals(new Rectangle2D.Float(50, 510, 20, 20), ((AnnotationObjectModel) group.getObjectModels().get(3)).getBounds());
        // Stroke 1 shrinks the rectangle and ellipse by 1 a side, to (11,501,18,18) and
        // (41,501,38,38); with the strokes reaching (70,530), the union is (11,501,68,38).
        assertEquals(new Rectangle2D.Float(11, 501, 68, 38), group.getBounds()); // members of stroke 1, see above
    }

    @Test
    public void objectsThatCannotBeReadAreLeftOutAndTheRestOpens() throws Exception {
        // The foreground holds a rectangle, an image with unreadable LZW data and a second
        // rectangle. The background holds one group whose second member is a group, and the file
        // ends at that type byte.
        NBK f = new NBK().header(977241568L, 3, 1).page(Color.white, 800, 600).w(3);
        f.b(0).head(10, 10, 20, 20).b(0).b(1).color(Color.black);
        f.b(6).head(30, 30, 34, 34).b(1).dw(4).dw(100).bytes(new byte[] {-1, -1, -1, -1}); // no LZW code 511 yet
        f.b(0).head(40, 40, 50, 50).b(0).b(3).color(Color.black);
        f.w(1).b(7).head(0, 0, 0, 0).w(2).b(0).head(60, 60, 70, 70).b(0).b(1).color(Color.black).b(7); // group in a group
        open(file("damaged.nbk", f.out.toByteArray()));
        assertEquals("jnotebook - damaged.nbk", window.getTitle());
        List objects = window.getNotebookModel().getPageModel(0).getObjectModels();
        // Only the two rectangles remain: the image and the whole background group are left out,
        // yet the file opens under its own title.
        assertEquals(2, objects.size());
        // Stroke 3 leaves head (40,40,50,50) unchanged as (40,40,10,10).
        assertEquals(new Rectangle2D.Float(40, 40, 10, 10), ((NotebookObjectModel) objects.get(1)).getBounds());
    }

    /**
     * Row-major RGB with alpha masked off: in a 4 by 3 image, pixel (1,2) lands at index 2*4+1 =
     * 9.
     */
    static int[] pixelsOf(BufferedImage img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                px[y * img.getWidth() + x] = img.getRGB(x, y) & 0xFFFFFF;
        return px;
    }

    @Test
    public void saveAsAfterOpeningAnNbkGivesTheSameNotebook() throws Exception {
        open(file("lesson.nbk", lesson()));
        NotebookModel before = window.getNotebookModel();
        final File saved = new File(tmp.getRoot(), "lesson.xbk");
        // Saves on the event thread and waits, so the file is complete before it is reopened in
        // the same window.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.saveAs(saved);
            }
        });
        open(saved);
        NotebookModel after = window.getNotebookModel();
        // The model must be replaced, else the checks below would compare a model with itself.
        assertNotSame(before, after);
        assertEquals(before.getNumPageModels(), after.getNumPageModels());
        for (int p = 0; p < before.getNumPageModels(); p++) {
            assertEquals(before.getPageModel(p).getBackgroundColor(), after.getPageModel(p).getBackgroundColor());
            assertEquals(before.getPageModel(p).getPageSize(), after.getPageModel(p).getPageSize());
            // The opened .nbk lists foreground first, so its descriptions are regrouped into the
            // saved order before comparing them one by one.
            List<String> a = backgroundFirst(PageXMLRoundTripTest.describe(before.getPageModel(p)));
            List<String> b = PageXMLRoundTripTest.describe(after.getPageModel(p));
            assertEquals(a.size(), b.size());
            for (int i = 0; i < a.size(); i++)
                assertEquals(a.get(i), b.get(i));
        }
    }

    /** The .xbk holds the background layer before the foreground one, each in its own order. */
    static List<String> backgroundFirst(List<String> objects) {
        List<String> ordered = new java.util.ArrayList<String>();
        // Descriptions with neither marker are dropped, so every object must carry one for the
        // size check to pass.
        for (String o : objects)
            if (o.contains(" bg=true"))
                ordered.add(o);
        for (String o : objects)
            if (o.contains(" bg=false"))
                ordered.add(o);
        return ordered;
    }

    @Test
    public void wrongCookieVersionOrSizeEndsInTheErrorDialog() throws Exception {
        ResourceManager texts = ResourceManager.getInstance();
        // Each file must fail as a whole: a wrong cookie, version 2 instead of 3, an image
        // claiming Integer.MAX_VALUE bytes, and unknown type 5 after a good rectangle. A nested
        // group, by contrast, only drops objects.
        File[] bad = {
            file("cookie.nbk", new NBK().header(12345L, 3, 0).out.toByteArray()),
            file("version.nbk", new NBK().header(977241568L, 2, 0).out.toByteArray()),
            file("size.nbk", new NBK().header(977241568L, 3, 1).page(Color.white, 800, 600).w(1) // no array holds the image
                    .b(6).head(0, 0, 1, 1).b(0).dw(Integer.MAX_VALUE).out.toByteArray()),
            file("type.nbk", new NBK().header(977241568L, 3, 1).page(Color.white, 800, 600).w(2) // type 5 is not known
                    .b(0).head(1, 1, 5, 5).b(0).b(1).color(Color.black).b(5).out.toByteArray()),
        };
        for (File f : bad) {
            // Armed before open so it is already waiting when the dialog shows; the future gives
            // the title at 0 and the text at 1, and the wait is capped at 30 seconds.
            Future<String[]> seen = DialogCloser.closeNextMessage();
            open(f);
            String[] dialog = seen.get(30, TimeUnit.SECONDS);
            assertEquals(texts.getStringResource("FileOpenErrorDialogTitle"), dialog[0]);
            assertEquals(texts.getStringResource("FileOpenErrorUnsupportedDialogText") + " " + f.getAbsolutePath(), dialog[1]);
            // Each failure leaves the reused window untitled and without pages.
            assertEquals("jnotebook", window.getTitle());
            assertEquals(0, window.getNotebookModel().getNumPageModels());
        }
    }
}
