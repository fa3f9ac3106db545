package com.evbevex.fisheye.csindex;

import java.awt.Color;

/**
 * Colour helpers of the chart actions: colours travel in URLs as hex strings.
 */
public final class Util {

    private Util() {
    }

    /**
     * @param hex "rrggbb", with or without a leading '#'
     * @return the colour, null when the text is not a hex colour
     */
    public static Color fromHexString(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        if (digits.length() != 6) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(digits, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the colour as "#rrggbb"
     */
    public static String toHexString(Color colour) {
        return String.format("#%06x", colour.getRGB() & 0xffffff);
    }
}
