package com.evbevex.fisheye.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Encodes the parts of a URL command string ("~br=x,author=y"): the separators "," and "=" and
 * everything else outside a URL component are percent-encoded, so a part survives the split.
 */
public class WayBackUrlEncoder {
    private WayBackUrlEncoder() {
    }

    public static String commandUrlEncode(String s) {
        return FishEyeURLEncoder.uriEncode(s);
    }

    /**
     * Undoes commandUrlEncode; a "+" stays a plus.
     */
    public static String commandUrlDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // a stray "%" is taken as it is
            return s;
        }
    }
}
