/*
 * Helpers that compare Subversion paths as strings and pick out the changed paths of one revision
 * that matter for a given server path. isSubPath is the shared building block: getRelativePath,
 * isStrictSubPath and getApplicableChangePaths all rest on its prefix-plus-slash test. The
 * remaining methods filter, order or reduce lists of ChangePath objects by path length or common
 * root. getRequiredDiffs uses the repository's local view to decide which changes still need a
 * diff.
 */
package com.evbevex.fisheye.svn.util;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryInfo;
import com.evbevex.fisheye.svn.SvnAction;
import com.evbevex.fisheye.svn.SvnMessageIterator;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import org.tigris.subversion.javahl.ChangePath;

public class ChangePathUtil {
    /**
     * True when subPath equals path or lies beneath it; "/foo" matches "/foo/bar" because the
     * character after the prefix is '/', but not "/foobar", and "/foo/" matches "/foo/bar" through
     * its trailing slash.
     */
    public static boolean isSubPath(String path, String subPath) {
        if (subPath.equals(path))
            return true;

        int plen = path.length();
        int slen = subPath.length();

        // An empty path is never a parent; only an empty subPath, caught by the equality test
        // above, matches it.
        if (plen == 0)
            return false;

        // If slen equalled plen here the strings would already have been equal, so charAt(plen)
        // below always has a character to read.
        if (slen >= plen && subPath.substring(0, plen).equals(path)) {
            if (path.charAt(plen - 1) == '/')
                return true;
            if (subPath.charAt(plen) != '/')
                return false;   // prevent "/foo/b" matching "/foo/bar/puk"
            return true;
        }
        return false;
    }

    /**
     * True when subPath lies beneath path but is not path itself.
     */
    public static boolean isStrictSubPath(String path, String subPath) {
        return !subPath.equals(path) && isSubPath(path, subPath);
    }

    /**
     * Returns the tail after the parent, e.g. "/foo" and "/foo/bar" give "/bar", equal paths give
     * "", and null when subPath is not under path.
     */
    public static String getRelativePath(String path, String subPath) {
        if (isSubPath(path, subPath))
            return subPath.substring(path.length());
        else
            return null;
    }

    /**
     * Keeps each change whose path is serverPath itself or one of its ancestors, that is, a change
     * path that contains serverPath.
     */
    public static List<ChangePath> getApplicableChangePaths(ChangePath[] changePaths, String serverPath) {
        List<ChangePath> result = new ArrayList<ChangePath>();

        SvnMessageIterator iterator = new SvnMessageIterator(changePaths);
        while(iterator.hasNext()) {
            ChangePath changePath = iterator.next();
            if (changePath.getPath().equals(serverPath) ||
                    ChangePathUtil.isSubPath(changePath.getPath(), serverPath)) {
                result.add(changePath);
            }
        }

        return result;
    }

    /**
     * Groups changes by path length in an ascending sorted map, so shorter paths come first. Paths
     * of equal length keep their input order.
     */
    public static Collection<ChangePath> orderChangePaths(List<ChangePath> changePaths) {
        SortedMap<Integer, List<ChangePath>> map = new Int2ObjectAVLTreeMap<List<ChangePath>>();
        for(ChangePath changePath : changePaths) {
            List<ChangePath> sameLength = map.get(changePath.getPath().length());
            if (sameLength == null) {
                sameLength = new ArrayList<ChangePath>();
                map.put(changePath.getPath().length(), sameLength);
            }
            sameLength.add(changePath);
        }
        List<ChangePath> ordered = new ArrayList<ChangePath>(changePaths.size());
        for(List<ChangePath> sameLength : map.values()) {
            ordered.addAll(sameLength);
        }
        return ordered;
    }

    /**
     * Judged by length alone: keeps only change paths longer than serverPath, without checking
     * that they share its prefix.
     */
    public static List<ChangePath> getMoreSpecific(String serverPath, List<ChangePath> applicableChangePaths) {
        List<ChangePath> moreSpecific = new ArrayList<ChangePath>(applicableChangePaths.size());

        for(ChangePath changePath : applicableChangePaths) {
            if (changePath.getPath().length() > serverPath.length())
                moreSpecific.add(changePath);
        }

        return moreSpecific;
    }

    /**
     * Picks the longest path; on equal lengths the first one wins, and an empty list gives null.
     */
    public static ChangePath getMostSpecific(List<ChangePath> changePaths) {
        ChangePath mostSpecific = null;

        for(ChangePath changePath : changePaths) {
            if (mostSpecific == null || changePath.getPath().length() > mostSpecific.getPath().length())
                mostSpecific = changePath;
        }

        return mostSpecific;
    }

    /**
     * Folds every path into one common root through Path.getCommonRoot; returns null for an empty
     * list.
     */
    public static String getCommonRoot(List<ChangePath> changePaths) {
        Path commonRoot = null;
        for(ChangePath changePath : changePaths) {
            Path path = new Path(changePath.getPath());

            if (commonRoot == null)
                commonRoot = path;
            else
                commonRoot = commonRoot.getCommonRoot(path);
        }

        return commonRoot != null ? commonRoot.getPath() : null;
    }

    /**
     * Collects the changes that need their own diff: the path must be in the repository's local
     * view at this revision and must not be a delete.
     */
    public static List<ChangePath> getRequiredDiffs(RepositoryInfo repositoryInfo, ChangePath[] changePaths, long revision) {
        List<ChangePath> requiredDiffs = new ArrayList<ChangePath>();

        for(ChangePath changePath : changePaths) {
            char action = changePath.getAction();
            Path localPath = repositoryInfo.getLocalPath(changePath.getPath(), revision);

            //Beyond the current view of the tree or a delete?  No diff!
            if (!repositoryInfo.isPathInRepo(localPath) || action == 'D')
                continue;

            // A copy whose source is still in the local view is left out, and so is any action
            // SvnAction does not count as diffable.
            boolean sourceInfoInRepository = false;
            //If its been copied from another branch the old one might've dissapeared.
            if (changePath.getCopySrcPath() != null) {
                Path sourcePath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
                sourceInfoInRepository = repositoryInfo.isPathInRepo(sourcePath);
            }

            if (sourceInfoInRepository || !SvnAction.isDiffableAction(action))
                continue;   // if diffed by somewhere later, or is not real diffable, skip

            requiredDiffs.add(changePath);
        }

        return requiredDiffs;
    }
}
