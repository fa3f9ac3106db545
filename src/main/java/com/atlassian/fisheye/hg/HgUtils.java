/*
 * Shortens a commit hash to its first seven characters for display.
 */
package com.atlassian.fisheye.hg;

public class HgUtils {
    public static String getCommitDisplayString(String commitHash) {
        return commitHash.substring(0, 7);
    }

}
