package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "/cru" is the review dashboard (reviewDashboard) and "/cru/NAME" the review action NAME.
 */
public class CrucibleActionRewrite extends RewriteRule {
    public CrucibleActionRewrite() {
        super(Pattern.compile("^/cru(?:/([a-z][a-zA-Z-]*))?/?$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        String action = match.group(1);
        return "/cru/" + (action == null ? "reviewDashboard" : action) + ".do";
    }
}
