package com.evsalia.net.rs1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes packets in the framing that SharedPacketReader reads: a 4-byte little-endian length,
 * then that many bytes.
 */
public class PacketWriter {
    private final byte[] header = new byte[4];

    public synchronized void writePacket(OutputStream output, byte[] bytes, int length) throws IOException {
        header[0] = (byte) length;
        header[1] = (byte) (length >> 8);
        header[2] = (byte) (length >> 16);
        header[3] = (byte) (length >> 24);
        output.write(header);
        output.write(bytes, 0, length);
        output.flush();
    }
}
