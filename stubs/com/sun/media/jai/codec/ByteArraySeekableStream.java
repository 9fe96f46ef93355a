/*
 * Stand-in for the Java Advanced Imaging codec class of this name: a stream over a byte array.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ByteArraySeekableStream extends ByteArrayInputStream {
    public ByteArraySeekableStream(byte[] src) throws IOException {
        super(src);
    }
}
