package com.evbevex.fisheye.web.filters;

/**
 * "/qsearch" and "/qsearch/REPO" run the quick search, in the named repository if one is given.
 * The target is outside "/qsearch", so the forwarded url does not match the rule again.
 */
public class QuickSearchRewriteRule extends SimpleRegexRewriteRule {
    public QuickSearchRewriteRule() {
        super("^/qsearch(?:/([^/]+))?/?$", "/fe/quicksearch.do");
        addParameter(1, "repository");
    }
}
