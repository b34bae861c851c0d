/*
 * Checks KeySpline as an easing curve from four control values: it maps 0 to 0 and 1 to 1 and
 * never falls over 100 even steps. With controls mirrored about the middle, it passes (0.5, 0.5),
 * stays below the diagonal early and above it late.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySplineTest {

    @Test
    public void easesFromZeroToOneWithoutTurningBack() {
        KeySpline spline = new KeySpline(0.33, 0.0, 0.33, 1.0);
        assertEquals(0f, spline.get(0f), 1e-6);
        assertEquals(1f, spline.get(1f), 1e-6);
        float previous = 0f;
        for (int i = 1; i <= 100; i++) {
            float y = spline.get(i / 100f);
            assertTrue(y >= previous);
            previous = y;
        }
    }

    @Test
    public void symmetricSplinePassesTheMiddleAndEasesIn() {
        KeySpline spline = new KeySpline(.5f, .15f, .5f, .85f);
        assertEquals(0.5f, spline.get(0.5f), 1e-4);
        assertTrue(spline.get(0.2f) < 0.2f);
        assertTrue(spline.get(0.8f) > 0.8f);
        // Point symmetry about the middle: f(0.7) = 1 − f(0.3), within 1e-4.
        assertEquals(1f - spline.get(0.3f), spline.get(0.7f), 1e-4);
    }
}
