package com.norletor.clipart.renderer;

import java.awt.Component;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Renders a Windows device-independent bitmap: a packed DIB (BITMAPINFOHEADER, palette, bits) or
 * a whole BMP file starting with "BM". The JDK's BMP reader does the decoding.
 */
public class DIBRenderer {
    /** Windows byte order, the order of the DIBs in notebook files; the default. */
    public static final int LITTLE_ENDIAN = 1;

    private Image m_image = null;

    /**
     * Notebook files hold their DIBs in Windows order only, the order the JDK's BMP reader takes,
     * so no other order is read.
     */
    public void setEndian(int endian) {
    }

    /**
     * Reads and decodes the whole stream. Returns false when it holds no readable bitmap.
     */
    public boolean loadImage(InputStream in, Component observer) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1)
            buffer.write(chunk, 0, n);
        byte[] dib = buffer.toByteArray();
        if (dib.length < 2 || dib[0] != 'B' || dib[1] != 'M')
            dib = addFileHeader(dib);
        m_image = ImageIO.read(new ByteArrayInputStream(dib));
        return m_image != null;
    }

    /**
     * The image at its natural size; x and y are its offset, 0 for the whole image.
     */
    public Image renderImage(int x, int y) {
        return m_image;
    }

    /**
     * Puts the 14-byte BMP file header in front of a packed DIB; the pixel bits follow the info
     * header, its colour masks and its palette.
     */
    private static byte[] addFileHeader(byte[] dib) {
        int headerSize = readInt(dib, 0);
        int bitCount = (dib[14] & 0xFF) | ((dib[15] & 0xFF) << 8);
        int compression = readInt(dib, 16);
        int colorsUsed = readInt(dib, 32);
        int paletteSize = colorsUsed != 0 ? colorsUsed * 4 : (bitCount <= 8 ? (1 << bitCount) * 4 : 0);
        int masksSize = (headerSize == 40 && compression == 3) ? 12 : 0;
        int offset = 14 + headerSize + masksSize + paletteSize;
        byte[] file = new byte[14 + dib.length];
        file[0] = 'B';
        file[1] = 'M';
        writeInt(file, 2, file.length);
        writeInt(file, 10, offset);
        System.arraycopy(dib, 0, file, 14, dib.length);
        return file;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }

    private static void writeInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }
}
