package com.norletor.util.bitmanipulation;

/**
 * An unsigned 8-bit value, 0 to 255.
 */
public class UnsignedBYTE {
    private int value = 0;

    public void setValue(byte b) {
        value = b & 0xFF;
    }

    public int getValue() {
        return value;
    }

    /**
     * A flag byte: any value but 0 is true.
     */
    public boolean getBoolean() {
        return value != 0;
    }
}
