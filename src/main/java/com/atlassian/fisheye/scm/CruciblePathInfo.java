package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.web.FishEyePathInfo;

/**
 * The path part of a review-creation URL: "/[~command/]SOURCE/path", where the source is a
 * repository, a plugin repository or a patch.
 */
public class CruciblePathInfo extends FishEyePathInfo {

    public CruciblePathInfo(String pathInfo) {
        super(pathInfo);
    }

    /**
     * @return the name of the source (the first path component), null when the path is empty
     */
    public String getSourceName() {
        return getRepname();
    }
}
