package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

/**
 * Writes one revision's line-count change down the directory tree: into the subtotal cache of
 * each directory above the file and into the file's own data.
 */
class InsertIterator {

    /**
     * @param depth the depth above the start directory (-1 when starting at the root)
     */
    void insert(Dir dir, ParameterSetInsertion data, int depth) throws DbException {
        addRecursion(dir, data, depth + 1);
    }

    void addRecursion(Dir dir, ParameterSetInsertion data, int depth) throws DbException {
        dir.insertData(data, depth, this);
    }
}
