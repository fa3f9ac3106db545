/*
 * Pairs a compiled regular expression with an href and an optional description, and compares
 * linkers by the pattern's source text rather than by the Pattern object.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Turns text matching a regular expression into a link (href may refer to the groups).
 */
public class SimpleLinker {
    private final Pattern regex;
    private final String href;
    /**
     * The only mutable field, yet it is part of equals and hashCode, so setting it changes the
     * hash.
     */
    private String description;

    public SimpleLinker(Pattern regex, String href) {
        this.regex = regex;
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Pattern getRegex() {
        return regex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleLinker && Arrays.equals(values(), ((SimpleLinker) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // Pattern does not compare by value, so its source text stands in: two patterns with the
        // same text but different flags count as equal. regex must be non-null, since pattern() is
        // called on it.
        return new Object[] {regex.pattern(), href, description};
    }
}
