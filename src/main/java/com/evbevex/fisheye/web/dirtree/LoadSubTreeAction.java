/*
 * Answers a request for one directory's subtree: the repository named by repName is looked up, a
 * tree is built from the root inside the repository engine, and the walk follows the requested
 * path's components down to that directory's node. A permission or not-found failure on the lookup
 * becomes a DbException, as does a path component with no matching child.
 */
package com.evbevex.fisheye.web.dirtree;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.atlassian.fisheye.scm.DirTreeData;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.PreferenceManager;
import com.google.common.base.Function;

/**
 * Loads the subdirectories of one directory of a repository for the directory tree: the tree is
 * built from the repository root down to the directory, and the directory's node is the response.
 */
public class LoadSubTreeAction extends AbstractLoadSubTreeAction {

    protected DirTreeData makeDirTree() throws DbException {
        final Path dir = new Path(path);
        RepositoryHandle handle;
        try {
            handle = getRepositoryHandle(repName);
        } catch (RepositoryPermissionException e) {
            throw new DbException(e.getMessage(), e);
        } catch (RepositoryNotFoundException e) {
            throw new DbException(e.getMessage(), e);
        }
        return handle.withEngine(new Function<RepositoryEngine, DirTreeData>() {
            public DirTreeData apply(RepositoryEngine engine) {
                FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, dir, getWbSpec(), PreferenceManager.getPreferences(request));
                // The tree is built from the root, an empty Path, so the loop below must walk
                // every component of dir to reach its node.
                DirTreeData node = explorer.getDirTreeData(new Path(), dir, true);
                for (String name : dir.getComponents()) {
                    DirTreeData next = null;
                    // Each child is scanned to the end, so when two children share the name the
                    // last one is taken.
                    for (DirTreeData child : node.getChildren()) {
                        if (child.getName().equals(name)) {
                            next = child;
                        }
                    }
                    if (next == null) {
                        throw new DbException("Path \"" + dir + "\" is not a directory.");
                    }
                    node = next;
                }
                return node;
            }
        });
    }
}
