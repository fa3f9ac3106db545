package com.evbevex.fisheye.web;

import com.atlassian.fisheye.scm.DirTreeData;
import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses one directory of a repository indexed by this program, as seen through a wayback spec
 * (on a branch or tag, or at the head when there is none).
 */
public class FisheyeRepositoryExplorer implements RepositoryExplorer<FisheyeRepositoryExplorer.FisheyeFileExplorerInfo> {
    /** the wayback spec the directory is seen through; may be null */
    public final WaybackSpec wb;
    /** the repository's revision cache */
    public final RevisionCache cRep;

    private final RepositoryEngine engine;
    private final Path path;
    private final CookiePreferences userPreferences;

    public FisheyeRepositoryExplorer(RepositoryEngine engine, Path path, WaybackSpec wb, CookiePreferences userPreferences) {
        this.engine = engine;
        this.path = path;
        this.wb = wb;
        this.userPreferences = userPreferences;
        this.cRep = engine.getRevisionCache();
    }

    /**
     * A file of the directory with its latest revision under the wayback spec.
     */
    public static class FisheyeFileExplorerInfo implements FileExplorerInfo {
        private final Path path;
        private final FileRevision latestRevision;

        public FisheyeFileExplorerInfo(Path path, FileRevision latestRevision) {
            this.path = path;
            this.latestRevision = latestRevision;
        }

        public Path getPath() {
            return path;
        }

        /** null when the revision could not be found */
        public FileRevision getLatestRevision() {
            return latestRevision;
        }

        /** a file of the repository itself is not a review revision */
        public Integer getLatestRevisionCrucibleId() {
            return null;
        }
    }

    public RepositoryEngine getEngine() {
        return engine;
    }

    public String getRepName() {
        return engine.getName();
    }

    public Path getPath() {
        return path;
    }

    public CookiePreferences getUserPreferences() {
        return userPreferences;
    }

    /**
     * @return the files of the directory that are not deleted; on a branch or tag only those that exist there
     */
    public List<FisheyeFileExplorerInfo> getFiles() throws DbException {
        List<FisheyeFileExplorerInfo> files = new ArrayList<FisheyeFileExplorerInfo>();
        for (Path file : cRep.listFiles(path)) {
            FileRevision latest;
            if (wb != null && wb.isBranchSet()) {
                latest = cRep.getFileRevisionAtBranch(file, wb.getBranch());
                if (latest == null) {
                    continue;
                }
            } else if (wb != null && wb.isTagSet()) {
                latest = cRep.getFileRevisionAtTag(file, wb.getTag());
                if (latest == null) {
                    continue;
                }
            } else {
                latest = cRep.getLatestFileRevision(file);
            }
            if (latest != null && latest.isDead()) {
                // deleted by then: no longer in the directory
                continue;
            }
            files.add(new FisheyeFileExplorerInfo(file, latest));
        }
        return files;
    }

    /**
     * The tree from root down to current: every directory on the way is expanded (its
     * subdirectories loaded), current's own only if expandCurrent.
     */
    public DirTreeData getDirTreeData(Path root, Path current, boolean expandCurrent) throws DbException {
        DirTreeData rootNode = new DirTreeData("", null);
        DirTreeData node = rootNode;
        Path dir = root;
        List<String> below = new ArrayList<String>();
        if (current.getPath().startsWith(root.getPath())) {
            below.addAll(Arrays.asList(new Path(current.getPath().substring(root.getPath().length())).getComponents()));
        }
        for (int i = 0; ; i++) {
            boolean last = i == below.size();
            if (last && !expandCurrent) {
                break;
            }
            DirTreeData next = null;
            for (Path sub : cRep.listDirs(dir)) {
                DirTreeData child = new DirTreeData(sub.getName(), node);
                if (!last && sub.getName().equals(below.get(i))) {
                    next = child;
                }
            }
            node.setExpanded(true);
            if (last || next == null) {
                break;
            }
            node = next;
            dir = new Path(dir, below.get(i));
        }
        return rootNode;
    }
}
