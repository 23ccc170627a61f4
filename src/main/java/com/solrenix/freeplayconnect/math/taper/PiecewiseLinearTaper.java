package com.solrenix.freeplayconnect.math.taper;

/**
 * Maps fader positions (0..1) to dB and back by linear interpolation between knots.
 */
public final class PiecewiseLinearTaper {
    private final float[] positions;
    private final float[] values;

    private PiecewiseLinearTaper(float[] positions, float[] values) {
        this.positions = positions;
        this.values = values;
    }

    /**
     * Needs at least two knots whose positions (within 0..1) and values (within min..max) both
     * strictly rise, so that the mapping can be inverted.
     */
    public static PiecewiseLinearTaper create(float min, float max, PiecewiseLinearSegment[] knots) {
        if (knots == null || knots.length < 2) {
            throw new IllegalArgumentException("a taper needs at least two knots");
        }
        float[] positions = new float[knots.length];
        float[] values = new float[knots.length];
        for (int i = 0; i < knots.length; i++) {
            positions[i] = knots[i].position;
            values[i] = knots[i].value;
            // Written as a negation so that a NaN position or value fails too, since every
            // comparison with NaN is false.
            if (!(positions[i] >= 0f && positions[i] <= 1f && values[i] >= min && values[i] <= max)) {
                throw new IllegalArgumentException("knot " + i + " outside 0..1 or " + min + ".." + max);
            }
            // Both must rise, not merely the positions: a flat run of values would make positionOf
            // divide by zero.
            if (i > 0 && (positions[i] <= positions[i - 1] || values[i] <= values[i - 1])) {
                throw new IllegalArgumentException("knot " + i + ": positions and values must strictly rise");
            }
        }
        return new PiecewiseLinearTaper(positions, values);
    }

    /** The dB value at a position; positions beyond the first or last knot give its value. */
    public float valueAt(float position) {
        return interpolate(position, positions, values);
    }

    /** The position of a dB value; values beyond the first or last knot give its position. */
    public float positionOf(float dB) {
        return interpolate(dB, values, positions);
    }

    private static float interpolate(float x, float[] xs, float[] ys) {
        int last = xs.length - 1;
        // The negation sends NaN to ys[0] along with anything at or below the first knot.
        if (!(x > xs[0])) {
            return ys[0];
        }
        if (x >= xs[last]) {
            return ys[last];
        }
        int i = 0;
        // x < xs[last] here, so the walk stops by i + 1 == last and never runs off the end.
        while (x >= xs[i + 1]) {
            i++;
        }
        // Knots (0, -60), (0.5, 0), (1, 10): valueAt(0.75) = 0 + 0.25 * 10 / 0.5 = 5, and
        // positionOf(5) gives 0.75 back.
        return ys[i] + (x - xs[i]) * (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
    }
}
