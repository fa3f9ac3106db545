package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/snippet" is the snippet upload form, "/snippet/KEY-NUMBER" shows snippet KEY-NUMBER (a snippet
 * is a review). The request is marked with "snippet-rewrite-pass", which the snippet form and the
 * review page ask for: without it they send the user here.
 */
public class SnippetRewrite extends SimpleRegexRewriteRule {
    public static final String SNIPPET_REWRITE_PASS = "snippet-rewrite-pass";

    public SnippetRewrite() {
        super("^/snippets?(?:/([A-Z][A-Z0-9_]*)-([0-9]+))?/?$", "/cru/viewReview.do");
        addParameter(1, "permaKeyProject");
        addParameter(2, "permaKeyNumber");
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        req.setAttribute(SNIPPET_REWRITE_PASS, Boolean.TRUE);
        if (match.group(1) == null) {
            return "/cru/createSnippet.do";
        }
        return super.rewrite(match, req);
    }
}
