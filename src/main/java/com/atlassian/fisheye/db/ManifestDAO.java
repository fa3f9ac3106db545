package com.atlassian.fisheye.db;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Manifest;

/**
 * Reads the manifest (the tree of file revisions) of a changeset.
 */
public interface ManifestDAO<F extends FileRevision> {

    Manifest<F> load(String csid) throws DbException;

    void visitRevisions(String csid, Visitor<F> visitor) throws DbException;
}
