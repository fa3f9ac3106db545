package com.evbevex.fisheye.web.util;

import java.nio.charset.Charset;

/**
 * Percent-encodes text (as UTF-8) for use in URLs.
 */
public class FishEyeURLEncoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /** left as they are in a single URI component (a path segment or a query value) */
    private static final String COMPONENT_SAFE = "-_.!~*'()";
    /** left as they are in a path: besides the component ones, the path's sub-delimiters */
    private static final String PATH_SAFE = COMPONENT_SAFE + "/:@$&+,;=";

    private FishEyeURLEncoder() {
    }

    /**
     * Encodes a single component: "/", "?", "&", "=", "+" and the like are all encoded.
     */
    public static String uriEncode(String s) {
        return encode(s, COMPONENT_SAFE);
    }

    /**
     * Encodes a path, keeping its "/" separators and the characters a path may hold as they are.
     */
    public static String pathEncode(String s) {
        return encode(s, PATH_SAFE);
    }

    private static String encode(String s, String safe) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isPlain(c, safe)) {
                if (sb != null) {
                    sb.append(c);
                }
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(s.length() + 16);
                sb.append(s, 0, i);
            }
            int end = i + 1;
            if (Character.isHighSurrogate(c) && end < s.length() && Character.isLowSurrogate(s.charAt(end))) {
                end++;
            }
            for (byte b : s.substring(i, end).getBytes(UTF8)) {
                sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            i = end - 1;
        }
        return sb == null ? s : sb.toString();
    }

    private static boolean isPlain(char c, String safe) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || safe.indexOf(c) >= 0;
    }
}
