/*
 * Reads an exact number of bytes from a stream into one reusable buffer that grows by doubling,
 * capped at the requested size, and never shrinks.
 */
package com.evsalia.net.rs1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DataPortionReader {
    private byte[] _buffer = new byte[256];

    public DataPortionReader() {
    }

    /**
     * Returns the internal buffer, which may be longer than size and is overwritten by the next
     * call, so only its first size bytes are valid; for size 1000 the 256-byte buffer grows to
     * 512, then to 1000.
     */
    public synchronized byte[] readDataPortion(InputStream inputStream, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid data portion size: " + size);
        }

        byte[] buffer = _buffer;
        if(size == 0) {
            return buffer;
        }

        int totalRead = 0;
        while(totalRead < size) {
            if (totalRead == buffer.length) {
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) size, 2L * buffer.length));
                _buffer = buffer;
            }
            int read = inputStream.read(buffer, totalRead, Math.min(buffer.length, size) - totalRead);
            if(read == -1) {
                throw new IOException("EOF");
            }
            totalRead += read;
        }
        return buffer;
    }
}
