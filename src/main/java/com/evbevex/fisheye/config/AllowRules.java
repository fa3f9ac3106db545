package com.evbevex.fisheye.config;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.AntGlob;

import java.util.List;

/**
 * Which paths of a repository are indexed: with include trees, only those trees (and the
 * directories leading down to them); never a path that an exclude pattern matches.
 */
public class AllowRules {

    private final List<IncludeTree> includes;
    private final List<AntGlob> excludes;
    private boolean caseSensitive = true;

    public AllowRules(List<IncludeTree> includes, List<AntGlob> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    public List<IncludeTree> getIncludes() {
        return includes;
    }

    /**
     * Include trees are compared case-sensitively only when both the repository and the tree are.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isIgnored(Path path) {
        for (AntGlob exclude : excludes) {
            if (exclude.matches(path.getPath())) {
                return true;
            }
        }
        if (includes.isEmpty()) {
            return false;
        }
        for (IncludeTree include : includes) {
            boolean cs = caseSensitive && include.isCaseSensitive();
            Path tree = cs ? include.getTree() : new Path(include.getTree().getPath().toLowerCase());
            Path p = cs ? path : new Path(path.getPath().toLowerCase());
            if (tree.isAncestor(p) || p.isAncestor(tree)) {
                return false;
            }
        }
        return true;
    }
}
