package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "/committer/REPO/NAME" is the committer page (CommitterPageAction, through the
 * ActionDispatcherServlet), which itself shows the user a committer is mapped to; the address is
 * left as it is, so no later rule (such as the user list's "/user/...") takes it.
 */
public class CommitterRedirectRewrite extends RewriteRule {
    public CommitterRedirectRewrite() {
        super(Pattern.compile("^/committer/([^/]+)/([^/]+)/?$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        return null;
    }
}
