/*
 * Base for changesets whose string id holds a decimal long, built from that number. They sort by
 * numeric id rather than by text, so 9 comes before 10. Review ids are looked up through the
 * subclass's DAO.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.CompareUtil;

import java.util.Set;

public abstract class RevidChangeSet<F extends CommonFileRevision> extends ChangeSetImpl<F> {

    protected RevidChangeSet() {
    }

    public RevidChangeSet(long csid, ChangeSetDAO<F, ? extends ChangeSet> changeSetDAO, FileRevisionDAO<F> dao) {
        super(Long.toString(csid), changeSetDAO, dao);
    }

    @Override
    public int compareSecondarySort(ChangeSet bound) {
        // The bound must also be a RevidChangeSet, or the cast throws ClassCastException.
        RevidChangeSet<F> b = (RevidChangeSet<F>) bound;
        return CompareUtil.compare(getLongId(), b.getLongId());
    }

    public long getLongId() {
        return Long.parseLong(getId());
    }

    protected abstract CommonRevInfoDAO getCommonDAO();

    @Override
    public Set<Integer> getReviewIds() throws DbException {
        return getCommonDAO().getReviewsForChangeset(getId());
    }
}
