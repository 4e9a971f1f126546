/*
 * Mutable holder for one packet; only the first length bytes of bytes are valid.
 */
package com.evsalia.net.rs1;

public final class SharedPacket {
    public int length = 0;
    public byte[] bytes;

    public SharedPacket() {
        this(0);
    }

    public SharedPacket(int initialSize) {
        bytes = new byte[initialSize];
    }
}
