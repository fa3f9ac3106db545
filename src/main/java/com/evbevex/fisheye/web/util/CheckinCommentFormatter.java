package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.RepositoryConfig;

import java.io.IOException;
import java.util.Date;

/**
 * Formats commit comments for mails and pages (also offered to mail templates as a static
 * model).
 */
public class CheckinCommentFormatter {
    private static final String ELLIPSIS = "...";

    private CheckinCommentFormatter() {
    }

    /**
     * @param cfg       the repository the comment comes from
     * @param comment   the commit comment
     * @param date      when it was committed
     * @param maxLength the longest line given back, ellipsis included
     * @param html      true for HTML (text escaped, line breaks as br elements), false for text
     * @param allLines  true for every line of the comment, each cut to maxLength; false for the
     *                  first line only
     * @return the formatted comment; "" for none
     * @throws IOException if the comment cannot be formatted
     */
    public static String format(RepositoryConfig cfg, String comment, Date date, int maxLength, boolean html, boolean allLines)
            throws IOException {
        if (comment == null) {
            return "";
        }
        String[] lines = comment.trim().split("\r\n|\r|\n");
        StringBuilder sb = new StringBuilder();
        int count = allLines ? lines.length : 1;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(html ? "<br/>\n" : "\n");
            }
            String line = cut(lines[i], maxLength);
            sb.append(html ? escapeHtml(line) : line);
        }
        if (!allLines && lines.length > 1 && sb.length() > 0 && !sb.toString().endsWith(ELLIPSIS)) {
            // more lines follow
            String first = cut(lines[0] + " " + ELLIPSIS, maxLength);
            return html ? escapeHtml(first) : first;
        }
        return sb.toString();
    }

    private static String cut(String line, int maxLength) {
        if (maxLength <= ELLIPSIS.length() || line.length() <= maxLength) {
            return line;
        }
        return line.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
    }

    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
