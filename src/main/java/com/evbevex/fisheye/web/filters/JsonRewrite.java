package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * "/json/..." is the page at "/..." answered for a script: the prefix is dropped and the request
 * marked, so the page (and the login redirect) can answer in JSON.
 */
public class JsonRewrite extends RewriteRule {
    public static final String JSON_REQUEST_ATTRIBUTE = "fisheye.json.request";

    public JsonRewrite() {
        super(Pattern.compile("^/json(/.*)$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        req.setAttribute(JSON_REQUEST_ATTRIBUTE, Boolean.TRUE);
        return match.group(1);
    }

    /**
     * @return true for a request made through "/json/..." or by a script (XMLHttpRequest)
     */
    public static boolean isAjaxRequest(HttpServletRequest req) {
        return req.getAttribute(JSON_REQUEST_ATTRIBUTE) != null
                || "XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With"));
    }
}
