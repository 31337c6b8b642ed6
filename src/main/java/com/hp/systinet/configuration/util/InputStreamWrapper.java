package com.hp.systinet.configuration.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the bytes of a stream, so a value given as a stream can be read more than once.
 */
public class InputStreamWrapper {

    private final byte[] data;

    /**
     * Reads the stream to its end.
     */
    public InputStreamWrapper(InputStream aStream) throws IOException {
        this.data = BinaryValueSupport.readBytes(aStream);
    }

    public byte[] getData() {
        return data;
    }
}
