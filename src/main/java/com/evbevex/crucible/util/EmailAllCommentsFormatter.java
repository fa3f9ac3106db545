package com.evbevex.crucible.util;

/**
 * Used by the comment email templates ("formatter") to lay out comment threads as plain text:
 * each reply level is indented once more, up to a maximum depth.
 */
public class EmailAllCommentsFormatter {
    private static final String DEFAULT_INDENT = "  ";
    private static final int DEFAULT_MAX_DEPTH = 8;

    private final String indent;
    private final int maxDepth;

    public EmailAllCommentsFormatter() {
        this(DEFAULT_INDENT, DEFAULT_MAX_DEPTH);
    }

    public EmailAllCommentsFormatter(String indent, int maxDepth) {
        this.indent = indent;
        this.maxDepth = maxDepth;
    }

    /**
     * @return the text with each line indented for a comment at the given reply depth (0 for
     * the first comment of a discussion)
     */
    public String indent(String text, int depth) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < Math.min(depth, maxDepth); i++) {
            prefix.append(indent);
        }
        if (text == null || prefix.length() == 0) {
            return text;
        }
        return prefix + text.replaceAll("\r\n|\r|\n", "\n" + prefix);
    }
}
