package com.norletor.util.file.legacynbk;

import java.io.ByteArrayOutputStream;

/**
 * Decodes the LZW-compressed image block of a legacy NBK file. The variant is not recorded
 * anywhere, so this is the plainest standard one: codes of 9 bits growing to 12, 256 clears the
 * table, 257 ends the data, the first free code is 258, and the width grows once the next free code
 * no longer fits. Codes are read most significant bit first from the block as CustomFileInputStream
 * hands it on: readLittleE32 has turned each little-endian 32-bit word of the file into
 * most-significant-byte-first order.
 */
public class DecompressLZW {
    private static final int CLEAR = 256;
    private static final int END = 257;
    private static final int MAX_BITS = 12;

    public byte[] decompress(byte[] in, int outSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(outSize);
        byte[][] table = new byte[1 << MAX_BITS][];
        for (int i = 0; i < 256; i++)
            table[i] = new byte[] {(byte) i};
        int next = END + 1;
        int width = 9;
        byte[] previous = null;
        long bitPos = 0;
        long bitCount = (long) in.length * 8;

        while (bitPos + width <= bitCount && out.size() < outSize) {
            int code = 0;
            for (int i = 0; i < width; i++, bitPos++)
                code = (code << 1) | ((in[(int) (bitPos >> 3)] >> (7 - (int) (bitPos & 7))) & 1);
            if (code == END)
                break;
            if (code == CLEAR) {
                next = END + 1;
                width = 9;
                previous = null;
                continue;
            }
            byte[] entry;
            if (code < next && table[code] != null)
                entry = table[code];
            else if (code == next && previous != null)
                entry = append(previous, previous[0]);
            else
                throw new IllegalArgumentException("Invalid LZW code " + code);
            out.write(entry, 0, entry.length);
            if (previous != null && next < (1 << MAX_BITS))
                table[next++] = append(previous, entry[0]);
            if (next == (1 << width) && width < MAX_BITS)
                width++;
            previous = entry;
        }
        byte[] result = out.toByteArray();
        if (result.length > outSize) {
            byte[] cut = new byte[outSize];
            System.arraycopy(result, 0, cut, 0, outSize);
            return cut;
        }
        return result;
    }

    private static byte[] append(byte[] prefix, byte last) {
        byte[] entry = new byte[prefix.length + 1];
        System.arraycopy(prefix, 0, entry, 0, prefix.length);
        entry[prefix.length] = last;
        return entry;
    }
}
