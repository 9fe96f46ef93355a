package com.norletor.util.bitmanipulation;

/**
 * An unsigned 16-bit value, 0 to 65535.
 */
public class UnsignedWORD {
    private int value = 0;

    /**
     * b[0] is the high byte. CustomFileInputStream has already swapped the two bytes of the
     * little-endian file, so the file's WORD arrives in this order.
     */
    public void setValue(byte[] b) {
        value = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    public int getValue() {
        return value;
    }
}
