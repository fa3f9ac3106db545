package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Browses one directory of a review source: the files in it and the directory tree around it.
 */
public interface RepositoryExplorer<F extends FileExplorerInfo> {

    /**
     * @return the files of the directory, null when the source cannot list them
     */
    List<F> getFiles() throws DbException;

    /**
     * @param root the directory the tree starts at
     * @param current the directory shown, whose ancestors are expanded
     * @param expandCurrent whether the subdirectories of the current directory are loaded too
     */
    DirTreeData getDirTreeData(Path root, Path current, boolean expandCurrent) throws DbException;
}
