package com.solrenix.freeplayconnect.math.taper;

/**
 * One knot of a {@link PiecewiseLinearTaper}: a fader position (0..1) and the dB value it maps to.
 */
public final class PiecewiseLinearSegment {
    final float position;
    final float value;

    private PiecewiseLinearSegment(float position, float value) {
        this.position = position;
        this.value = value;
    }

    /**
     * Takes any numbers; PiecewiseLinearTaper.create rejects knots out of range or out of order.
     */
    public static PiecewiseLinearSegment of(float position, float dB) {
        return new PiecewiseLinearSegment(position, dB);
    }
}
