package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/project/KEY" is the overview page of project KEY; "/project" the list of projects.
 */
public class ProjectPageRewrite extends SimpleRegexRewriteRule {
    public ProjectPageRewrite() {
        super("^/projects?(?:/([^/]+))?/?$", "/fe/projectPage.do");
        addParameter(1, "projectKey");
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        if (match.group(1) == null) {
            return "/fe/listProjects.do";
        }
        return super.rewrite(match, req);
    }
}
