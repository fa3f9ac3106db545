package com.evbevex.fisheye.vis;

import java.awt.Color;

/**
 * Shared chart values: the series palette and the image type charts are sent as.
 */
public class LineCountChartUtils {
    private static final Color[] XY_COLOURS = {
            new Color(0x3572B0), new Color(0xD04437), new Color(0x14892C), new Color(0xF6C342),
            new Color(0x654982), new Color(0xF691B2), new Color(0x59AFE1), new Color(0x815B3A),
            new Color(0x8EB021), new Color(0xF79232), new Color(0x707070), new Color(0x2A4A6B)
    };

    /** @return the colour of the series with the index, repeating the palette */
    public static Color getXYColour(int i) {
        return XY_COLOURS[Math.abs(i) % XY_COLOURS.length];
    }

    public static String getImageContentType() {
        return "image/png";
    }
}
