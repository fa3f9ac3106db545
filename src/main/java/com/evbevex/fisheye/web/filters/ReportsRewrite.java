package com.evbevex.fisheye.web.filters;

/**
 * "/reports" and "/reports/KEY" show the review reports, of project KEY if one is given.
 */
public class ReportsRewrite extends SimpleRegexRewriteRule {
    public ReportsRewrite() {
        super("^/reports(?:/([^/]+))?/?$", "/cru/reports.do");
        addParameter(1, "projectKey");
    }
}
