/*
 * Checks MathUtilsPart's power-of-two helpers and its integer random range against fixed cases.
 */
package com.badlogic.gdx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilsPartTest {

    @Test
    public void powersOfTwo() {
        // Zero rounds up to 1, an exact power stays as it is, and 65 goes up to 128.
        assertEquals(1, MathUtilsPart.nextPowerOfTwo(0));
        assertEquals(64, MathUtilsPart.nextPowerOfTwo(64));
        assertEquals(128, MathUtilsPart.nextPowerOfTwo(65));

        assertFalse(MathUtilsPart.isPowerOfTwo(0));
        assertTrue(MathUtilsPart.isPowerOfTwo(64));
        assertFalse(MathUtilsPart.isPowerOfTwo(65));
    }

    @Test
    public void randomStaysWithinBothBoundsAndReachesEach() {
        boolean sawStart = false, sawEnd = false;
        // With three possible values and 1000 draws, missing an end by chance is practically
        // impossible, so this shows that both bounds are inclusive.
        for (int i = 0; i < 1000; i++) {
            int value = MathUtilsPart.random(3, 5);
            assertTrue(value >= 3 && value <= 5);
            sawStart |= value == 3;
            sawEnd |= value == 5;
        }
        assertTrue(sawStart && sawEnd);
    }
}
