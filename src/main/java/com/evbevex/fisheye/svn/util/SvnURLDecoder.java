/*
 * decode(String) uses UTF-8, which every Java platform supports, so the checked exception is not
 * expected there. The two-argument form gathers runs of escapes into bytes and turns each run into
 * text at once.
 */
package com.evbevex.fisheye.svn.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes the %XX escapes of a Subversion URL or path. Unlike form decoding, a '+' stays a '+',
 * and a '%' not followed by two hex digits is kept as it is.
 */
public final class SvnURLDecoder {

    private SvnURLDecoder() {
    }

    public static String decode(String s) {
        try {
            return decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        // With no '%' there is nothing to decode, so the same string is returned; null gives null.
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        // Adjacent escapes are held together as bytes, so a multi-byte character decodes whole.
        // For example, "%C3%A9" becomes the two bytes C3 A9, which UTF-8 reads as "é".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1)) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                // Pending bytes are decoded before a plain character is added, which keeps the
                // text in order.
                if (bytes.size() > 0) {
                    result.append(new String(bytes.toByteArray(), encoding));
                    bytes.reset();
                }
                result.append(c);
                i++;
            }
        }
        // Flushes escapes that end the string, as in "a%20".
        if (bytes.size() > 0) {
            result.append(new String(bytes.toByteArray(), encoding));
        }
        return result.toString();
    }

    private static boolean isHex(String s, int start) {
        // Two characters must follow the '%'. In "50%" or "%4", the '%' is kept as it is.
        if (start + 2 > s.length()) {
            return false;
        }
        return Character.digit(s.charAt(start), 16) != -1 && Character.digit(s.charAt(start + 1), 16) != -1;
    }
}
