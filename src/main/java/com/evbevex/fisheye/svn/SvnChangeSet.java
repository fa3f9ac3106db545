package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Subversion revision as stored in the cache. Its id is the revision number. It keeps the
 * revision's properties and, for a revision that makes a tag, the revisions the tag was copied
 * from.
 */
public class SvnChangeSet extends RevidChangeSet<SvnRevInfo> {

    private final SvnRevInfoDAO revInfoDAO;
    private Map<String, String> revProps;
    private List<String> tagParents = new ArrayList<String>();

    public SvnChangeSet(long csid, SvnChangeSetDAO changeSetDAO, SvnRevInfoDAO revInfoDAO) {
        super(csid, changeSetDAO, revInfoDAO);
        this.revInfoDAO = revInfoDAO;
    }

    protected CommonRevInfoDAO getCommonDAO() {
        return revInfoDAO.getCommonRevInfoDAO();
    }

    public Map<String, String> getRevProps() {
        return revProps;
    }

    public void setRevProps(Map<String, String> revProps) {
        this.revProps = revProps;
    }

    /**
     * Ids of the changesets the tag made here was copied from; empty for other revisions.
     */
    public List<String> getTagParents() {
        return tagParents;
    }

    public void setTagParents(List<String> tagParents) {
        this.tagParents = tagParents;
    }
}
