/*
 * Represents one Perforce changelist as a revid-based changeset and adds lookup, through the
 * revision DAO, of the jobs it fixes.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.perforce.db.P4ChangeSetDAO;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.google.common.base.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Perforce changeset implementation
 */

public class P4ChangeSet extends RevidChangeSet<P4RevInfo> {
    private final P4RevInfoDAO dao;

    /**
     * Leaves dao null, so getCommonDAO and getFixes need an instance built with the three-argument
     * constructor.
     */
    protected P4ChangeSet() {
        super();
        this.dao = null;
    }

    public P4ChangeSet(long csid, P4ChangeSetDAO changeSetDAO, P4RevInfoDAO dao) {
        super(csid, changeSetDAO, dao);
        this.dao = dao;
    }

    protected CommonRevInfoDAO getCommonDAO() {
        return dao.getCommonRevInfoDAO();
    }

    public Collection<String> getFixes() throws DbException {
        List<String> fixes = new ArrayList<String>();

        // Jobs are read from whichever revision the always-true search returns first, since
        // P4Cache.updateChangeSet writes the same job set for every revision of a changelist; a
        // changeset with no revisions yields an empty list, otherwise names are sorted in natural
        // String order.
        P4RevInfo firstRevInfo = searchRevisions(Predicates.<FileRevision>alwaysTrue());
        if (firstRevInfo != null) {
            fixes.addAll(dao.getFixes(firstRevInfo.getRevID()));
            Collections.sort(fixes);
        }
        return fixes;
    }

    public String toString() {
        return "P4 Change @" + getId();
    }
}
