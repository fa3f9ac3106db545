package com.evbevex.fisheye.web.tags;

import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.rep.BaseLinecountCalculator;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.History;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

/**
 * Escaping and wording helpers for pages and URLs.
 */
public class ExpressionUtil {
    private ExpressionUtil() {
    }

    /**
     * Encodes a value for a URL query or path component.
     */
    public static String escapeString(String s) {
        return s == null ? "" : FishEyeURLEncoder.uriEncode(s);
    }

    /**
     * Encodes a path for a URL, keeping its "/" separators.
     */
    public static String deprecatedUrlPathEncode(String s) {
        return s == null ? "" : FishEyeURLEncoder.pathEncode(s);
    }

    /**
     * @return the name with every character that may not stand in an HTML id or attribute name
     *         (anything but letters, digits, "-", "_", ":" and ".") replaced by "_"
     */
    public static String escapeHtmlIdOrName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == ':' || c == '.';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Escapes text for a quoted JavaScript string (either quote), including "</" so it can stand
     * in a script element.
     */
    public static String escapeJavaScriptString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '/': sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * @return singular for exactly one, plural otherwise (zero included)
     */
    public static String pluralise(String singular, String plural, long count) {
        return count == 1 ? singular : plural;
    }

    /**
     * @return who wrote how many lines of the file revision, or null when the source is not a
     *         repository with line counts
     */
    public static History getHistory(RevInfoKey key, Source source) throws DbException {
        if (!(source instanceof RepositorySource)) {
            return null;
        }
        LinecountCalculator calculator = ((RepositorySource) source).getRepoEngine().getLinecountCalculator();
        return calculator instanceof BaseLinecountCalculator ? ((BaseLinecountCalculator) calculator).getHistory(key) : null;
    }
}
