package com.atlassian.fisheye.git.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Undoes git's quoting of unusual path names: a quoted name has C style escapes, and bytes of
 * non-ASCII characters written as octal (e.g. "\303\251" for an e acute in UTF-8).
 */
public final class GitEscape {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private GitEscape() {
    }

    /**
     * A name in double quotes is unquoted and unescaped; any other name is returned as it is.
     */
    public static String unescapeQuoted(String path) {
        if (path != null && path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            return unescape(path.substring(1, path.length() - 1));
        }
        return path;
    }

    /**
     * Replaces the escapes of a quoted name by the characters they stand for.
     */
    public static String unescape(String path) {
        if (path == null || path.indexOf('\\') == -1) {
            return path;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(path.length());
        int i = 0;
        while (i < path.length()) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                char e = path.charAt(i + 1);
                if (e >= '0' && e <= '7' && isOctal(path, i + 1)) {
                    bytes.write(Integer.parseInt(path.substring(i + 1, i + 4), 8));
                    i += 4;
                    continue;
                }
                int value;
                switch (e) {
                    case 'a': value = 7; break;
                    case 'b': value = '\b'; break;
                    case 't': value = '\t'; break;
                    case 'n': value = '\n'; break;
                    case 'v': value = 11; break;
                    case 'f': value = '\f'; break;
                    case 'r': value = '\r'; break;
                    case '"': value = '"'; break;
                    case '\\': value = '\\'; break;
                    default: value = -1;
                }
                if (value != -1) {
                    bytes.write(value);
                    i += 2;
                    continue;
                }
            }
            byte[] b = String.valueOf(c).getBytes(UTF8);
            bytes.write(b, 0, b.length);
            i++;
        }
        return new String(bytes.toByteArray(), UTF8);
    }

    private static boolean isOctal(String s, int start) {
        if (start + 3 > s.length()) {
            return false;
        }
        for (int j = start; j < start + 3; j++) {
            char d = s.charAt(j);
            if (d < '0' || d > '7') {
                return false;
            }
        }
        return true;
    }
}
