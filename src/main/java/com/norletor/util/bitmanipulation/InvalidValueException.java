/*
 * Carries a value that fell outside a range, along with that range's bounds, and prints all three
 * in toString. Both constructors are package-private, and since it extends Throwable directly it
 * is a checked throwable.
 */
package com.norletor.util.bitmanipulation;

public class InvalidValueException extends Throwable {
    private long  value = 0;
    private long  minVal = 0;
    private long  maxVal = 0;

    /**
     * The int arguments widen into the long fields, so this constructor stores the same state as
     * the long one.
     */
    InvalidValueException(int Value, int MinVal, int MaxVal) {
        value = Value;
        minVal = MinVal;
        maxVal = MaxVal;
    }

    InvalidValueException(long Value, long MinVal, long MaxVal) {
        value = Value;
        minVal = MinVal;
        maxVal = MaxVal;
    }

    public String toString() {
        StringBuffer   s = new StringBuffer("");
        s.append("InvalidValueException InvalidValue = ");
        s.append(value);
        s.append(", is not within ");
        s.append(minVal);
        s.append(" and ");
        s.append(maxVal);
        return s.toString();
    }
}
