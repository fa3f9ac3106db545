package com.evbevex.fisheye.web.util;

/**
 * Reading request parameters.
 */
public class ParamUtils {
    private ParamUtils() {
    }

    /**
     * @return the parameter as an int, or defaultValue when it is missing or not a number
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
