package com.evbevex.fisheye.web.filters;

/**
 * "/cru/browse/KEY" is the review dashboard of project KEY.
 */
public class ProjectPermaidRewrite extends SimpleRegexRewriteRule {
    public ProjectPermaidRewrite() {
        super("^/cru/browse/([A-Z][A-Z0-9_]*)/?$", "/cru/projectDashboard.do");
        addParameter(1, "projectKey");
    }
}
