/*
 * Reads length-prefixed packets from a stream on its own thread and hands each to a delegate until
 * it asks to cancel; any read failure, including EOF, ends with onError.
 */
package com.evsalia.net.rs1;

import java.io.IOException;
import java.io.InputStream;

public class ReadingThread extends Thread {
    private final InputStream _input;
    private final Delegate _delegate;

    public interface Delegate {
        boolean shouldCancel();
        void onPacket(byte[] bytes, int length);
        void onError();
    }

    public ReadingThread(InputStream input, Delegate delegate) {
        super();

        _input = input;
        _delegate = delegate;
    }

    @Override
    synchronized public void run() {
        try {
            loop();
        } catch (IOException e) {
            _delegate.onError();
        }
    }

    private void loop() throws IOException {
        SharedPacketReader spr = new SharedPacketReader();
        // Cancellation is checked only between packets, so a blocked read is not interrupted by
        // it.
        while(!_delegate.shouldCancel()) {
            SharedPacket p = spr.readPacket(_input);
            _delegate.onPacket(p.bytes, p.length);
        }
    }
}
