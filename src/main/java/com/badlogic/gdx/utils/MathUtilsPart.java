package com.badlogic.gdx.utils;

import java.util.Random;

public class MathUtilsPart {
    /** Returns the next power of two. Returns the specified value if the value is already a power of two. */
    public static int nextPowerOfTwo (int value) {
        if (value == 0) return 1;
        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        return value + 1;
    }
    
    private static final Random random = new Random();
    
    public static final int random (int range) {
        return random.nextInt(range + 1);
    }

    public static final int random (int start, int end) {
        return start + random.nextInt(end - start + 1);
    }
    /** Returns true if the value is a power of two; 0 gives false. */
    public static boolean isPowerOfTwo (int value) {
        return value != 0 && (value & value - 1) == 0;
    }
}
