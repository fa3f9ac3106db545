package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.List;

/**
 * Runs the where and from parts of a query against one repository.
 */
public interface QueryEvaluator {

    /**
     * @return the matching revisions, in revision id order
     */
    List<FileRevision> evaluate(FishQuery query) throws DbException;

    /**
     * @return a number that changes whenever the repository's revisions change, so that results
     *         computed earlier can be recognised as stale
     */
    long getDataVersion() throws DbException;
}
