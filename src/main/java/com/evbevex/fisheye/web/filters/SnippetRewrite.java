package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/snippet" lists snippets, "/snippet/PERMAID" shows one (a snippet is a review).
 */
public class SnippetRewrite extends SimpleRegexRewriteRule {
    public SnippetRewrite() {
        super("^/snippets?(?:/([^/]+))?/?$", "/cru/viewSnippet.do");
        addParameter(1, "permaId");
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        if (match.group(1) == null) {
            return "/cru/listSnippets.do";
        }
        return super.rewrite(match, req);
    }
}
