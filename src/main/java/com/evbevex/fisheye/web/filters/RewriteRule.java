package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One URL rewriting rule of the TotalityFilter: a pattern on the post-context path and the
 * rewrite done when it matches.
 */
public abstract class RewriteRule {
    private final Pattern pattern;

    protected RewriteRule(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * @return the match of the rule's pattern in the url, or null if it does not match
     */
    public Matcher applyRule(String url) {
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher : null;
    }

    /**
     * @return the url to forward to, or null to leave the url as it is
     */
    public abstract String rewrite(Matcher match, WrappedRequest req);
}
