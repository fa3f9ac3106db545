/*
 * Maps each older REST root to a path under /rest/api/1.0 that keeps the root name.
 */
package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The older REST service roots ("/rest-service/...", "/rest-service-fe/...",
 * "/rest-service-fecru/...") answer under "/rest/api/1.0/...".
 */
public class RestRewriteRule extends RewriteRule {
    public RestRewriteRule() {
        super(Pattern.compile("^/(rest-service(?:-fe|-fecru)?)(/.*)?$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        // For example, /rest-service-fe/repos becomes /rest/api/1.0/rest-service-fe/repos; a bare
        // root leaves group 2 null, which adds nothing.
        return "/rest/api/1.0/" + match.group(1) + (match.group(2) == null ? "" : match.group(2));
    }
}
