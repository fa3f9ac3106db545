package com.evbevex.fisheye.web.filters;

/**
 * "/cru/KEY-NUMBER" shows review KEY-NUMBER (the review actions read it as permaKeyProject and
 * permaKeyNumber); anything after it ("/cru/CR-1/edit") names the view.
 */
public class ReviewPermaIdRewrite extends SimpleRegexRewriteRule {
    public ReviewPermaIdRewrite() {
        super("^/cru/([A-Z][A-Z0-9_]*)-([0-9]+)(?:/([a-zA-Z-]+))?/?$", "/cru/viewReview.do");
        addParameter(1, "permaKeyProject");
        addParameter(2, "permaKeyNumber");
        addParameter(3, "view");
    }
}
