package com.norletor.util.bitmanipulation;

/**
 * An unsigned 32-bit value, 0 to 4294967295.
 */
public class UnsignedDWORD {
    private long value = 0;

    /**
     * The array holds two 16-bit words, each high byte first, the low word first. That is what
     * CustomFileInputStream hands on from a little-endian DWORD in the file, whose 16-bit pairs
     * it swaps.
     */
    public void setValue(byte[] b) {
        long low = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
        long high = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        value = (high << 16) | low;
    }

    public long getValue() {
        return value;
    }

    public boolean isEqual(long other) {
        return value == other;
    }
}
