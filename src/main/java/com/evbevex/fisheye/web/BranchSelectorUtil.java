/*
 * Maps a local repository path to the physical paths it matches on another Subversion branch or
 * tag, and builds the redirect URL for such a jump. getPhysicalPathUrl calls getPhysicalPath,
 * which calls getPhysicalPaths, which uses getPhysicalPathsAtBranch or getPhysicalPathAtTag when
 * the wayback spec names a branch or tag other than the path's own. Non-Subversion engines, and
 * specs without a branch or tag, map the path to itself. When the target is not a single match,
 * the URL carries origPath and origCmdStr, which createPathInfoForOrigPath reads back.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.svn.Svn2Cache;
import com.atlassian.fisheye.svn.Svn2RepositoryEngine;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class BranchSelectorUtil {


    /**
     * A path with no logical equivalent is returned alone and unchanged; otherwise the Subversion
     * cache supplies every physical path of that logical path on the branch, and there may be
     * several.
     */
    public Set<Path> getPhysicalPathsAtBranch(String branch, Path otherPhysicalPath, Svn2RepositoryEngine engine) throws DbException, IOException {

        SvnLogicalPathMatcher matcher = engine.getPathMatcher();

        Path logicalPath = matcher.getLogicalPath(otherPhysicalPath);
        if (logicalPath != null) {
            return getSvnCache(engine).getPhysicalPathsAtBranch(branch, logicalPath);
        } else {
            return Collections.singleton(otherPhysicalPath);
        }
    }

    public Path getPhysicalPathAtTag(String tag, Path otherPhysicalPath, Svn2RepositoryEngine engine) throws DbException, IOException {

        SvnLogicalPathMatcher matcher = engine.getPathMatcher();

        Path logicalPath = matcher.getLogicalPath(otherPhysicalPath);
        if (logicalPath != null) {
            Path pp = getSvnCache(engine).getPhysicalPathAtTag(logicalPath, tag, -1, matcher);

            if (pp != null) {
                // If the tag's path already ends in the same logical tail it is used directly;
                // otherwise the original path's logical tail is appended to it.
                if (matcher.getLogicalTail(pp).equals(matcher.getLogicalTail(otherPhysicalPath))) {
                    return pp;
                } else {
                    return new Path(pp, matcher.getLogicalTail(otherPhysicalPath));
                }
            } else {
                // null means no physical path at that tag; getPhysicalPaths then adds nothing to
                // its set.
                return null;
            }
        } else {
            return otherPhysicalPath;
        }
    }

    private Svn2Cache getSvnCache(Svn2RepositoryEngine engine) {
        return engine.getInternalRevisionCache();
    }

    private Svn2RepositoryEngine getEngineForBrJump(WaybackSpec waybackSpec, RepositoryEngine engine){

        // Returns the engine only when a spec exists, it names a branch or tag, and the engine is
        // the Subversion one; null tells callers to skip branch and tag mapping.
        if (waybackSpec != null && !StringUtil.nullOrEmpty(waybackSpec.getBranchOrTag()) && engine instanceof Svn2RepositoryEngine) {
            return (Svn2RepositoryEngine) engine;
        }
        return null;
    }

    public Pair<Path, Integer> getPhysicalPath(Path localPath, WaybackSpec waybackSpec, RepositoryEngine engine) throws IOException, DbException {

        Set<Path> paths = getPhysicalPaths(localPath, waybackSpec, engine);

        int resultCount = 1;
        Path newPhysicalPath = localPath;

        // An empty set means the path could not be mapped, and the method returns null instead of
        // a pair.
        if (paths.isEmpty()) {
            newPhysicalPath = null;
        } else {
            Svn2RepositoryEngine svnEngine = getEngineForBrJump(waybackSpec, engine);
            if (svnEngine != null) {
                /* Redirect to the shortest-length physical path
                 * This could be a path diff from the user's clicked node when the
                 * branch point is the root.
                 */
                SvnLogicalPathMatcher matcher = svnEngine.getPathMatcher();
                int numComponents = -1;
                for(Path p: paths) {
                    // Keeps the path whose logical path has the fewest components, e.g. logical
                    // lengths 3 and 2 select the 2-component path; ties keep whichever the HashSet
                    // yields first.
                    if (numComponents == -1 || (matcher.getLogicalPath(p).numComponents() < numComponents)) {
                        numComponents = matcher.getLogicalPath(p).numComponents();
                        newPhysicalPath = p;
                    }
                }
            }
            // The count is the number of candidates, so callers can tell when several branches
            // matched.
            resultCount = paths.size();
        }

        return newPhysicalPath == null ? null : Pair.newInstance(newPhysicalPath, resultCount);
    }

    public Set<Path> getPhysicalPaths(Path localPath, WaybackSpec waybackSpec, RepositoryEngine engine) throws IOException, DbException{

        Svn2RepositoryEngine svnEngine = getEngineForBrJump(waybackSpec, engine);
        Set<Path> paths = new HashSet<Path>();
        if (svnEngine != null) {
            SvnLogicalPathMatcher matcher = svnEngine.getPathMatcher();
            // A local path with no logical path leaves the set empty, which getPhysicalPath turns
            // into null.
            if (matcher.getLogicalPath(localPath) != null) {
                /* Check for a user-selected branch or tag. */
                boolean isBranch = !StringUtil.nullOrEmpty(waybackSpec.getBranch());
                boolean isTag = !StringUtil.nullOrEmpty(waybackSpec.getTag());
                /*
                  Get equivalent physical paths under a different branch.
                  We have to do this even if the path points to something which is
                  a local path in itself, e.g. /foo/trunk, because the file may not
                  necessarily exist or be valid on other branches, e.g. /foo/branches/BacktrackBug
                 */
                if(isBranch && !waybackSpec.getBranch().equals(matcher.getEffectiveBranch(localPath))) {
                    paths = getPhysicalPathsAtBranch(waybackSpec.getBranch(), localPath, (Svn2RepositoryEngine)engine);
                } else if (isTag && !waybackSpec.getTag().equals(matcher.getTag(localPath))) {
                  Path newPath = getPhysicalPathAtTag(waybackSpec.getTag(), localPath, (Svn2RepositoryEngine)engine);
                  if (newPath != null) {
                      paths.add(newPath);
                  }
                } else {
                    // Already on the requested branch or tag, so the path maps to itself.
                    paths.add(localPath);
                }
            }
        } else {
            paths.add(localPath);
        }
        return paths;
    }

    public String getPhysicalPathUrl(Path localPath, WaybackSpec waybackSpec, RepositoryEngine engine, String repname, String queryString) throws IOException, DbException {

        Pair<Path, Integer> path = getPhysicalPath(localPath, waybackSpec, engine);
        Path newPhysicalPath = null;

        if (path != null) {
            newPhysicalPath = path.getFirst();
            // Several matches set the multiple-branches flag, and no match for a non-root path
            // sets directed-to-root; either flag later adds origPath and origCmdStr to the query.
            if (path.getSecond() > 1) {
                waybackSpec.setMultipleBranches(true);
            }
        }
        else if (!localPath.isRoot()) {
            waybackSpec.setDirectedToRoot(true);
        }

            /* Add new physical path URL */
        StringBuilder urlBuilder = new StringBuilder();
        // With no resolved path the URL ends right after the repository name, at the repository
        // root.
        urlBuilder.append(waybackSpec == null ? "" : waybackSpec.getUrlCommandWithVolatileParams()).append("/")
                .append(FishEyeURLEncoder.uriEncode(repname)).append("/").append(newPhysicalPath == null ? "" : newPhysicalPath.getAsUrl());

            /* Set query string, to include original path and command. */
        if (waybackSpec != null && (waybackSpec.isDirectedToRoot() || waybackSpec.isMultipleBranches())) {
            // e.g. query a=1 and local path dir/f give a=1&origPath=dir/f&origCmdStr= followed by
            // the spec's command parameters.
            queryString = StringUtil.nullOrEmpty(queryString) ? "" : queryString + "&";
            queryString = queryString + "origPath=" + localPath.getAsUrl();
            queryString = queryString + "&origCmdStr=" + waybackSpec.getUrlCommandParams();
        }

        if (!StringUtil.nullOrEmpty(queryString)) {
            urlBuilder.append("?").append(queryString);
        }

        return urlBuilder.toString();
    }

    /**
     * Creates a pathInfo obj for original path and command string for directing the URL where the user came from
     * instead of to the root.
     *
     * @param repname      - the name of the repository
     * @param commandString - the original command/wayback string
     * @param req          - the request being redirected
     * @return the formatted pathInfo obj
     * @throws RepositoryHandle.StateException
     */
    public static FishEyePathInfo createPathInfoForOrigPath(String repname, String commandString, HttpServletRequest req) throws RepositoryHandle.StateException {
        // origPath is the parameter written by getPhysicalPathUrl when it redirects away from the
        // requested path.
        Path lpath = new Path(req.getParameter("origPath"));
        CommandString cs = new CommandString(commandString);
        return new FishEyePathInfo(cs, repname, lpath);

    }

}
