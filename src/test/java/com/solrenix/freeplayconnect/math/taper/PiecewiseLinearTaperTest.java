/*
 * Checks that PiecewiseLinearTaper interpolates between knots in both directions, clamps outside
 * 0..1 and the value range, and rejects knot sets it cannot invert.
 */
package com.solrenix.freeplayconnect.math.taper;

import static com.solrenix.freeplayconnect.math.taper.PiecewiseLinearSegment.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PiecewiseLinearTaperTest {
    @Test
    public void mapsBetweenKnotsBothWaysClampsAtTheEndsAndRejectsKnotsItCannotInvert() {
        PiecewiseLinearTaper taper = PiecewiseLinearTaper.create(-240, 12,
                new PiecewiseLinearSegment[] {of(0, -240), of(0.5f, 0), of(1, 12)});
        // 0.625 lies a quarter of the way from knot 0.5 (value 0) to knot 1 (value 12): 0.25 × 12
        // = 3.
        assertEquals(3f, taper.valueAt(0.625f), 1e-5f);
        assertEquals(0.625f, taper.positionOf(3), 1e-5f);
        assertEquals(-240f, taper.valueAt(-1), 0f);
        assertEquals(1f, taper.positionOf(20), 0f);
        // Rejected sets: a single knot, a repeated position, a flat pair, a position past 1, a
        // value above 12 and a value below -240.
        PiecewiseLinearSegment[][] bad = {{of(0, 0)}, {of(0, 0), of(0, 1)}, {of(0, 0), of(1, 0)},
                {of(0, 0), of(1.5f, 1)}, {of(0, 0), of(1, 13)}, {of(0, -241), of(1, 0)}};
        for (PiecewiseLinearSegment[] knots : bad) {
            assertThrows(IllegalArgumentException.class, () -> PiecewiseLinearTaper.create(-240, 12, knots));
        }
    }
}
