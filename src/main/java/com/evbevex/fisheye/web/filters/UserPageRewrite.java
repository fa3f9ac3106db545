package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/user" is the signed-in user's dashboard, "/user/NAME" the page of user NAME.
 */
public class UserPageRewrite extends SimpleRegexRewriteRule {
    public UserPageRewrite() {
        super("^/user(?:/([^/]+))?/?$", "/fe/user.do");
        addParameter(1, "name");
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        if (match.group(1) == null) {
            return "/fe/dashboard.do";
        }
        return super.rewrite(match, req);
    }
}
