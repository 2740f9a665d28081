/*
 * Pins Interpolators.lerp and mapRangeClamped to exact numbers. lerp extrapolates past the range 0
 * to 1. mapRangeClamped maps an input in the window 0.2 to 0.6 onto 0 to 100 and clamps outside
 * that window.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the values lerp and mapRangeClamped's comments state. */
@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void lerpIsUnclampedAndMapRangeClampsOutsideItsWindow() {
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 1e-6f);
        assertEquals(10f, Interpolators.lerp(10, 20, 0f), 1e-6f);
        assertEquals(20f, Interpolators.lerp(10, 20, 1f), 1e-6f);
        assertEquals(25f, Interpolators.lerp(10, 20, 1.5f), 1e-6f);
        // 0.4 is halfway through the window, since (0.4 - 0.2) / 0.4 = 0.5, which gives 50. The
        // looser tolerance allows for float rounding in the division.
        assertEquals(50f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.4f), 1e-4f);
        assertEquals(0f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.1f), 1e-6f);
        assertEquals(100f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.9f), 1e-6f);
        // (0.3 - 0.2) / 0.4 = 0.25 of the window, which gives 25.
        assertEquals(25f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.3f), 1e-4f);
    }
}
