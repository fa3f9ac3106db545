package com.evbevex.fisheye.vis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Colours series by their key, so that the same repository or committer has the same colour in
 * every chart of a page. Keys take palette colours in the order they become known.
 */
public class KeyLockedColourScheme implements ColourScheme {
    private final List<String> keys;
    private final Color background;

    public KeyLockedColourScheme(List<String> keys, Color background) {
        this.keys = new ArrayList<String>(keys);
        this.background = background;
    }

    public Color getBackgroundColour() {
        return background;
    }

    public Color getLineColour(int series, Comparable key) {
        int i = keys.indexOf(String.valueOf(key));
        if (i < 0) {
            addKey(String.valueOf(key));
            i = keys.size() - 1;
        }
        return LineCountChartUtils.getXYColour(i);
    }

    public Color getBarColour(int series, Comparable key) {
        return getLineColour(series, key);
    }

    public void addKey(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }
}
