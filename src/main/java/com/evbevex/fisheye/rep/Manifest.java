package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.ManifestDAO;

/**
 * The file revisions that make up the tree of one changeset.
 */
public class Manifest<F extends FileRevision> {

    private final ChangeSet changeSet;
    private final ManifestDAO<F> dao;

    public Manifest(ChangeSet changeSet, ManifestDAO<F> dao) {
        this.changeSet = changeSet;
        this.dao = dao;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    /**
     * Visits each file revision present in the changeset's tree.
     */
    public void visitFileRevisions(Visitor<F> visitor) throws DbException {
        dao.visitRevisions(changeSet.getId(), visitor);
    }
}
