/*
 * Checks that CustomFileInputStream reads little-endian fields from a legacy binary file in a
 * fixed order. It writes a byte, word, two dwords, a float, two colour layouts and a string, then
 * reads them back in the same sequence. Each read moves the stream position, so reordering the
 * reads would misalign every later value.
 */
package com.norletor.util.file.legacynbk;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedDWORD;
import com.norletor.util.bitmanipulation.UnsignedWORD;

public class CustomFileInputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsLittleEndianFields() throws Exception {
        File f = tmp.newFile("fields.bin");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {
            (byte) 0xFF,                                   // BYTE 255
            (byte) 0x34, (byte) 0x12,                      // WORD 0x1234
            (byte) 0xE0, (byte) 0x85, 0x3F, 0x3A,          // DWORD 977241568 (the NBK cookie)
            (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // DWORD 4294967294
            0x03, 0x00, (byte) 0x80, 0x3E,                 // float 3 + 16000/32000
            10, 0, 20, 30,                                 // colour blue, skipped, red, green
            (byte) 200, 100, 50, 0,                        // page colour red, green, blue, skipped
            0x03, 0x00, 'a', 'b', 'c',                     // string "abc"
        });
        out.close();

        CustomFileInputStream in = new CustomFileInputStream(f);
        UnsignedBYTE b = new UnsignedBYTE();
        in.readBYTE(b);
        assertEquals(255, b.getValue());
        // Any non-zero byte counts as true; here it is 255.
        assertTrue(b.getBoolean());
        UnsignedWORD w = new UnsignedWORD();
        in.readWORD(w);
        assertEquals(0x1234, w.getValue());
        UnsignedDWORD d = new UnsignedDWORD();
        in.readDWORD(d);
        assertTrue(d.isEqual(977241568L));
        in.readDWORD(d);
        assertEquals(4294967294L, d.getValue());
        // The word 0x3E80 is 16000, and 16000/32000 = 0.5, which is added to the integer part 3.
        assertEquals(3.5f, in.readFloat(), 0f);
        assertEquals(new Color(20, 30, 10), in.getColor());
        // The page colour is stored as red, green, blue, so its order differs from getColor.
        assertEquals(new Color(200, 100, 50), in.getPageColor());
        // The string is prefixed by its length as a little-endian word: 0x0003 gives three
        // characters.
        assertEquals("abc", in.getString());
        in.close();
    }
}
