/*
 * Splits a request's path info into an optional leading command component that starts with "~", a
 * repository name taken from the next component, and the path inside that repository. initEngine
 * must be called with a repository handle before getRepository, isPipelined and the queries that
 * ask the engine's revision cache whether the local path is a file, directory, binary or oversize.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * functional decomposition of a tool's path_info
 *
 */
public class FishEyePathInfo {

    public static final String COMMAND_PREFIX = "~";

    private final String repname;
    private final Path fullpath;
    private final Path localpath;
    private final CommandString commandString;
    private final boolean empty;
    private RepositoryHandle handle;
    private RepositoryEngine engine;

    public FishEyePathInfo(HttpServletRequest req) {
        this(req.getPathInfo());
    }

    public FishEyePathInfo(String pi) {
        // Everything from the first '?' is cut off before simplifying; a null path info becomes
        // the root, which gives an empty instance.
        this(pi == null ? Path.ROOT :
            new Path((pi.indexOf('?') == -1) ? pi : pi.substring(0, pi.indexOf('?')))
                .simplify());
    }

    public FishEyePathInfo(Path path) {
        // Components "~log", "proj", "src", "A.java" build a CommandString from "log" and leave
        // "proj/src/A.java", giving repository "proj" and local path "src/A.java".
        if (path != null && path.numComponents() > 0 &&
            path.getComponent(0).startsWith(COMMAND_PREFIX)) {
            String cmdStr = path.getComponent(0);
            commandString = new CommandString(cmdStr.substring(COMMAND_PREFIX.length()));
            path = path.trimFirst();
        } else {
            commandString = null;
        }

        List allParts = null;
        if (path != null) {
            allParts = Arrays.asList(path.getComponents());
        }

        // With no components left, repname is null and both paths are the root.
        if (allParts == null || allParts.size() == 0) {
            fullpath = localpath = Path.ROOT;
            repname = null;
            empty = true;
        } else {
            repname = computeRepositoryName(path);
            fullpath = path;
            localpath = path.trimFirst();
            empty = false;
        }
    }

    /**
     * Builds an instance from parts already known; the full path is the repository name followed
     * by lpath.
     */
    public FishEyePathInfo(CommandString cs, String repname, Path lpath) {
        commandString = cs;
        this.repname = repname;
        localpath = lpath;
        fullpath = new Path(repname, lpath);
        empty = false;
    }

    /**
     * For "alias:proj" the repository name is "proj", while fullpath keeps the first component
     * unchanged.
     */
    private String computeRepositoryName(Path path) {
        // a first component of the form "prefix:name" names the repository after the colon
        String renName = path.getComponent(0);
        if (renName.contains(":")) {
            int seperatorIndex = renName.indexOf(":");
            return renName.substring(seperatorIndex + 1);
        }
        return renName;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isEmptyPath() {
        return isEmpty();
    }

    public CommandString getCommandString() {
        return commandString;
    }

    public String getCommandWord() {
        return commandString == null ? null : commandString.getCommandWord();
    }

    public String getCommandParam(String key) {
        return commandString == null ? null : commandString.getCommandParam(key);
    }

    public RepositoryConfig getRepository() {
        return handle.getCfg();
    }

    public RepositoryHandle getHandle() {
        return handle;
    }

    public String getRepname() {
        return repname;
    }

    /**
     * Stores the handle and acquires its engine; handle and engine stay null until this runs.
     */
    public void initEngine(RepositoryHandle handle) throws RepositoryHandle.StateException {
        this.handle = handle;
        this.engine = this.handle.acquireEngine();
    }

    public RepositoryEngine getEngine() {
        return engine;
    }

    public Path getFullPath() {
        return fullpath;
    }

    public Path getLocalPath() {
        return localpath;
    }

    public boolean pathExists() throws DbException {
        return isDir() || isFile();
    }

    public boolean isFile() throws DbException {
        RevisionCache cache = engine.getRevisionCache();
        return cache.isFile(localpath);
    }

    public boolean isDir() throws DbException {
        RevisionCache cache = engine.getRevisionCache();
        return cache.isDir(localpath);
    }

    public boolean isPipelined() {
        return getHandle().isPipelined();
    }

    /**
     * A path with no latest revision counts as binary here, and as oversize in isOversize.
     */
    public boolean isBinary() throws DbException {
        RevisionCache cache = engine.getRevisionCache();
        FileRevision latestFileRevision = cache.getLatestFileRevision(localpath);
        return latestFileRevision == null || latestFileRevision.isBinary();
    }

    public boolean isSupportsRepositoryGraph() {
        return getRepository().isSupportsCommitGraph();
    }

    public boolean isOversize() throws DbException {
        RevisionCache cache = engine.getRevisionCache();
        FileRevision latestFileRevision = cache.getLatestFileRevision(localpath);
        return latestFileRevision == null || latestFileRevision.isOversize();
    }
}
