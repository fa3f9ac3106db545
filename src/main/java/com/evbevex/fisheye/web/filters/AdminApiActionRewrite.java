package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/admin/api/NAME" runs the admin action NAME of the "/admin/api" namespace.
 */
public class AdminApiActionRewrite extends SimpleRegexRewriteRule {
    public AdminApiActionRewrite() {
        super("^/admin/api/([a-zA-Z][a-zA-Z0-9-]*)/?$", null);
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        return "/admin/api/" + match.group(1) + ".do";
    }
}
