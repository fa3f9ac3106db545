/*
 * Splits a query into terms. A quoted phrase gives its trimmed text without the quotes, and any
 * other run of non-space characters gives itself. Empty phrases are dropped, and null gives no
 * terms.
 */
package com.evbevex.crucible.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The terms of a review search: words, or phrases in double quotes.
 */
public class ReviewSearchTerms {
    /**
     * An unclosed quote falls to the second branch, so in "abc def the first term is "abc with its
     * quote.
     */
    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final List<String> terms = new ArrayList<String>();

    public ReviewSearchTerms(String query) {
        Matcher m = TERM.matcher(query == null ? "" : query);
        while (m.find()) {
            String term = m.group(1) != null ? m.group(1).trim() : m.group(2);
            if (term.length() > 0) {
                terms.add(term);
            }
        }
    }

    public List<String> getAllTerms() {
        return terms;
    }
}
