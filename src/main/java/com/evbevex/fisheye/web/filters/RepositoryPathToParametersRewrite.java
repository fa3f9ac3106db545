package com.evbevex.fisheye.web.filters;

/**
 * "/PREFIX/REPO/path..." runs the target with the repository as "repoName" and the rest as
 * "path".
 */
public class RepositoryPathToParametersRewrite extends SimpleRegexRewriteRule {
    public RepositoryPathToParametersRewrite(String prefix, String target) {
        super("^/" + prefix + "/([^/]+)(/.*)?$", target);
        addParameter(1, "repoName");
        addParameter(2, "path");
    }
}
