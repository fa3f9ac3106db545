package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.util.CustomFileNameMap;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a file's svn:mime-type property says about its content.
 */
public final class SvnMimeUtils {

    private static final Pattern CHARSET_PATTERN = Pattern.compile(";\\s*charset\\s*=\\s*\"?([^\\s;\"]+)\"?", Pattern.CASE_INSENSITIVE);

    private SvnMimeUtils() {
    }

    /**
     * As Subversion decides: a file is binary when its mime type is set and is not a text type
     * (the two X bitmap image types count as text). The type alone decides, so mimeMap, the
     * server's file name settings, is not consulted.
     */
    public static boolean isBinaryMimeType(CustomFileNameMap mimeMap, String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.trim().toLowerCase();
        int semicolon = type.indexOf(';');
        if (semicolon != -1) {
            type = type.substring(0, semicolon).trim();
        }
        if (type.length() == 0 || type.startsWith("text/")
                || type.equals("image/x-xbitmap") || type.equals("image/x-xpixmap")) {
            return false;
        }
        return true;
    }

    /**
     * The charset named in the mime type ("text/plain; charset=ISO-8859-1"), or null when none or
     * an unknown one is named.
     */
    public static Charset getMimeTypeCharset(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        Matcher matcher = CHARSET_PATTERN.matcher(mimeType);
        if (matcher.find()) {
            try {
                return Charset.forName(matcher.group(1));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
