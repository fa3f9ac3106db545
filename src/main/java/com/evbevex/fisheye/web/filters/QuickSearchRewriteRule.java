package com.evbevex.fisheye.web.filters;

/**
 * "/qsearch" and "/qsearch/REPO" run the quick search, in the named repository if one is given.
 */
public class QuickSearchRewriteRule extends SimpleRegexRewriteRule {
    public QuickSearchRewriteRule() {
        super("^/qsearch(?:/([^/]+))?/?$", "/qsearch/quicksearch.do");
        addParameter(1, "repository");
    }
}
