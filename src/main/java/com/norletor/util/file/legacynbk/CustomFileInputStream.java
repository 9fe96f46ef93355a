package com.norletor.util.file.legacynbk;

import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedDWORD;
import com.norletor.util.bitmanipulation.UnsignedWORD;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileInputStream whose read(byte[]) swaps each 16-bit pair. readBYTE, readWORD and readDWORD all
 * go through that swapping read. readRawByteByByte keeps file order.
 */
public class CustomFileInputStream extends FileInputStream {
    public CustomFileInputStream(File file) throws java.io.FileNotFoundException {
        super(file);
    }

    public CustomFileInputStream(java.io.FileDescriptor fdObj) {
        super(fdObj);
    }

    public CustomFileInputStream(String name) throws java.io.FileNotFoundException {
        super(name);
    }

/**
* Reads up to <code>b.length</code> bytes from this file input stream into the
* specified byte array and swaps the bytes of each 16-bit pair.
* @param      b   the buffer.
* @return     the number of bytes read, or <code>-1</code> if the end of the
* file is reached.
* @exception IOException  if I/O errors occur.
*/

public int read(byte[] b) throws java.io.IOException
    {
    // The swap covers the whole buffer, not just bytesRead bytes. With an odd length the last byte
    // stays put. Example: {1,2,3} becomes {2,1,3}.
    int  bytesRead = super.read(b);

    // Swap the bytes of each 16-bit pair
    int     i = 0;
    int     j = -1;
    int     upperByte = 0;
    int     expectedMax = b.length -1;
    for (i = 0; i < expectedMax; i += 2) {
        j = i + 1;
        upperByte = b[i];
        b[i] = b[j];
        b[j] = (byte)upperByte;
    }

    return bytesRead;
    }

/**
* Reads up to b.length bytes from this file input stream into the
* specified byte array and reverses the byte order of each 32-bit word.
* @param      b   the buffer.
* @return     the number of bytes read, or <code>-1</code> if the end of the
*                     file is reached.
* @exception IOException  if I/O errors occur.
*/
public int readLittleE32(byte[] b) throws java.io.IOException
    {
    // Reverses whole 32-bit words over the full buffer, regardless of how many bytes were actually
    // read.
    int  bytesRead = super.read(b);

    // Reverse the byte order of each 32-bit word
    change32BitEndians(b);

    return bytesRead;
    }

/**
* Reverses the byte order of each 32-bit word in the whole buffer.
* @param      b   the buffer which contains 32 bit ints
*/
public static void change32BitEndians(byte[] b) {
    change32BitEndians(b, 0, b.length);
}

/**
* Reverses the byte order of each complete 32-bit word between start and end.
* @param      b   the buffer which contains 32 bit ints
* @param  start   start index.
* @param  end   end index.
*/
public static void change32BitEndians(byte[] b, int start, int end) {
    int     expectedMax = end;

    int     i1 = 0;
    int     i2 = -1;
    int     i3 = -1;
    int     i4 = -1;
    byte    temp_b = 0;
    // Only complete words are reversed. Example: start 0, end 10 reverses bytes 0-3 and 4-7, so
    // {1,2,3,4} becomes {4,3,2,1}, and bytes 8 and 9 stay unchanged.
    for (i1 = start; (i1 + 4) <= expectedMax; i1 += 4) {
        i2 = i1 + 1;
        i3 = i1 + 2;
        i4 = i1 + 3;

        // Swap first and fourth byte
        temp_b = b[i1];
        b[i1] = b[i4];
        b[i4] = temp_b;

        // Swap second and third byte
        temp_b = b[i2];
        b[i2] = b[i3];
        b[i3] = temp_b;
    }
}

    /**
     * File byte order, no swapping. getString uses it for the character bytes.
     */
    public int readRawByteByByte(byte[] b) throws java.io.IOException  {
    return super.read(b);
    }

    public void readBYTE(UnsignedBYTE uByte) throws java.io.IOException {
        byte[] b = new byte[1];
        // With a one-byte buffer the swap loop does not run. The read count is ignored, so at end
        // of stream b[0] stays 0.
        this.read(b);

        uByte.setValue(b[0]);
    }

    public void readWORD(UnsignedWORD uWord) throws java.io.IOException {
        byte[] b = new byte[2];
        // The two bytes are swapped before setValue sees them.
        this.read(b);

        uWord.setValue(b);
    }

    public void readDWORD(UnsignedDWORD uDWord) throws java.io.IOException {
        byte[] b = new byte[4];
        // This goes through the 16-bit swap, so bytes 0/1 and 2/3 are exchanged; this is not a
        // full 32-bit reversal. Exceptions from setValue are printed, not rethrown.
        this.read(b);

        try {
            uDWord.setValue(b);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    public float readFloat() throws java.io.IOException {
        UnsignedWORD    iPartF = new UnsignedWORD();
        this.readWORD(iPartF);

        UnsignedWORD    decPartF = new UnsignedWORD();
        this.readWORD(decPartF);

        int     wholePart = iPartF.getValue();
        int     dec_part = decPartF.getValue();

        // The fraction is read as a count of 1/32000. Example: whole part 3 and fraction 16000
        // give 3.5.
        float    value = ((float)wholePart) + ( ((float)dec_part) / 32000.0f );


        return value;
    }

    /**
     * I/O errors are printed, not thrown. The returned value comes from the WORD whatever the read
     * achieved.
     */
    public int getNumberAnnotations() {
        UnsignedWORD ubWord = null;
        try {
            ubWord = new UnsignedWORD();
            this.readWORD(ubWord);
        } catch (IOException e) {
            System.err.println(e.toString());
        }
        return ubWord.getValue();
    }

    public int getAnnotationType() {
        UnsignedBYTE ubByte = null;
        try {
            ubByte = new UnsignedBYTE();
            this.readBYTE(ubByte);
        } catch (IOException e) {
            System.err.println(e.toString());
        }
        return ubByte.getValue();
    }

    /**
     * Reads a color stored as blue, (skipped byte), red, green.
     */
    public Color getColor() {
        int r = 0;
        int g = 0;
        int b = 0;
        UnsignedBYTE ubByte = null;
        try {
            ubByte = new UnsignedBYTE();
            this.readBYTE(ubByte);
            b = ubByte.getValue();

            // Its value is overwritten by the next read, so this byte is only skipped.
            this.readBYTE(ubByte);
            this.readBYTE(ubByte);
            r = ubByte.getValue();

            this.readBYTE(ubByte);
            g = ubByte.getValue();
        } catch (IOException e) {
            System.err.println(e.toString());
        }

        return (new Color(r, g, b));
    }

    /**
     * Reads a color stored as red, green, blue followed by one skipped byte.
     */
    public Color getPageColor() {
        int r = 0;
        int g = 0;
        int b = 0;
        UnsignedBYTE ubByte = null;
        try {
            ubByte = new UnsignedBYTE();
            this.readBYTE(ubByte);
            r = ubByte.getValue();

            this.readBYTE(ubByte);
            g = ubByte.getValue();

            this.readBYTE(ubByte);
            b = ubByte.getValue();

            // Read only to move past the fourth byte of the four-byte color.
            this.readBYTE(ubByte);
        } catch (IOException e) {
            System.err.println(e.toString());
        }

        return (new Color(r, g, b));
    }

    /**
     * Reads a string prefixed by its length as a WORD.
     */
    public String getString() {
        byte[] chars = null;
        try {
            UnsignedWORD    lengthOfString = new UnsignedWORD();
            this.readWORD(lengthOfString);
            // The length comes through the swapping WORD read, but the characters are read raw. If
            // the length read fails, chars stays null and new String(chars) throws
            // NullPointerException.
            chars = new byte[lengthOfString.getValue()];
            this.readRawByteByByte(chars);
        } catch (IOException e) {
            System.err.println(e.toString());
        }

        // Decodes with the platform default charset.
        return new String(chars);
    }

}
