package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites every url the pattern matches to a fixed target, passing chosen groups of the match
 * on as request parameters.
 */
public class SimpleRegexRewriteRule extends RewriteRule {
    private final String target;
    private final List<Integer> groups = new ArrayList<Integer>();
    private final List<String> names = new ArrayList<String>();

    public SimpleRegexRewriteRule(String regex, String target) {
        super(Pattern.compile(regex));
        this.target = target;
    }

    /**
     * Passes the (url-decoded) text of a group of the match as the named request parameter.
     */
    public void addParameter(int group, String name) {
        groups.add(group);
        names.add(name);
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        for (int i = 0; i < groups.size(); i++) {
            String value = match.group(groups.get(i));
            if (value != null) {
                req.addParameter(names.get(i), decode(value));
            }
        }
        return target;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
