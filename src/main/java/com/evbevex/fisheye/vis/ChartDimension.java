package com.evbevex.fisheye.vis;

import java.awt.Dimension;

/**
 * The size of a chart image, in pixels.
 */
public class ChartDimension extends Dimension {
    /** The largest width or height a request may ask for. */
    public static final int MAX_DIMENSION = 2000;

    public ChartDimension(int width, int height) {
        super(width, height);
    }

    /** @return the requested size, at least 1 and at most {@link #MAX_DIMENSION} */
    public static int restrictDimension(int size) {
        return Math.max(1, Math.min(MAX_DIMENSION, size));
    }
}
