/*
 * Reads packets framed by a four-byte little-endian length; the returned packet and its buffer are
 * reused and overwritten by the next call.
 */
package com.evsalia.net.rs1;

import java.io.IOException;
import java.io.InputStream;

public class SharedPacketReader {
    private final DataPortionReader reader = new DataPortionReader();
    private final SharedPacket rawPacket = new SharedPacket();

    public SharedPacketReader() {
    }

    public SharedPacket readPacket(InputStream input) throws IOException {
        byte[] lengtha = reader.readDataPortion(input, 4);
        // Bytes 05 00 00 00 give 5; a set top bit makes the size negative and the read fails.
        int needSize = (lengtha[3] & 0xff) << 24 | (lengtha[2] & 0xff) << 16 | (lengtha[1] & 0xff) << 8 | lengtha[0] & 0xff;
        rawPacket.bytes = reader.readDataPortion(input, needSize);
        rawPacket.length = needSize;
        return rawPacket;
    }
}
