package com.evbevex.fisheye.vis;

import java.awt.Color;

/**
 * The colours of a chart: its background and one colour per series, chosen by series index or
 * series key.
 */
public interface ColourScheme {
    Color getBackgroundColour();

    Color getLineColour(int series, Comparable key);

    Color getBarColour(int series, Comparable key);

    /** Makes the key known, so that it keeps its colour across charts. */
    void addKey(String key);
}
