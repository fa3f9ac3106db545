/*
 * getAuthor and getDate look up a revision's properties by name and decode them through
 * getStringValue. getDate then hands the text to parseDate, which cuts the fraction of a second to
 * milliseconds before parsing.
 */
package com.evbevex.fisheye.svn.util;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads Subversion property values, which the client library hands over as UTF-8 bytes.
 */
public final class SvnPropertyUtil {

    public static final String AUTHOR = "svn:author";
    public static final String DATE = "svn:date";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SvnPropertyUtil() {
    }

    /**
     * Null for a null value.
     */
    public static String getStringValue(byte[] value) {
        return value == null ? null : new String(value, UTF8);
    }

    public static String getAuthor(Map<String, byte[]> revProps) {
        return revProps == null ? null : getStringValue(revProps.get(AUTHOR));
    }

    /**
     * The revision's svn:date ("2011-03-04T05:06:07.123456Z", always UTC), to the millisecond;
     * null when missing or unreadable.
     */
    public static Date getDate(Map<String, byte[]> revProps) {
        String value = revProps == null ? null : getStringValue(revProps.get(DATE));
        return parseDate(value);
    }

    public static Date parseDate(String value) {
        // Anything shorter than 19 characters cannot hold "yyyy-MM-ddTHH:mm:ss".
        if (value == null || value.length() < 19) {
            return null;
        }
        String millis = "000";
        int dot = value.indexOf('.');
        if (dot != -1) {
            // Keeps the digits after the dot, up to the first non-digit. For ".123456Z" this is
            // "123456", and the millis are "123". For ".5Z" it is "5", padded to "5000", so the
            // millis are "500".
            String fraction = value.substring(dot + 1).replaceAll("[^0-9].*$", "");
            millis = (fraction + "000").substring(0, 3);
        }
        // A new format is made on each call because SimpleDateFormat is not thread-safe. The zone
        // is UTC because the text is parsed without its trailing zone letter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.substring(0, 19) + "." + millis);
        } catch (ParseException e) {
            return null;
        }
    }
}
