package com.evsalia.wild;

import java.nio.ByteBuffer;

/**
 * Wraps a native listener handle. The native object is released through free when this wrapper is
 * finalized.
 */
public final class NativeApplicationListener {
    final ByteBuffer nativePointer;

    NativeApplicationListener(ByteBuffer nativePointer) {
        this.nativePointer = nativePointer;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.free();
    }

    protected native void free();

    /**
     * Implement this interface if you've created your application listener in
     * native code of shared library.
     */
    public interface NativeApplicationListenerCreator {
        public NativeApplicationListener createNativeApplicationListener();
    }
}
