package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.rep.ChangeSetImpl;

/**
 * A CVS changeset: revisions committed together, as the cache worked them out from authors,
 * comments and times. Its id is a CvsCSID.
 */
public class CvsChangeSet extends ChangeSetImpl<CvsRevInfo> {

    public CvsChangeSet(CvsCSID id, RevisionInfoCache revisionInfoCache) {
        this(id.toString(), revisionInfoCache.getChangeSetDAO(), revisionInfoCache);
    }

    public CvsChangeSet(String id, CvsChangeSetDAO changeSetDAO, RevisionInfoCache revisionInfoCache) {
        super(id, changeSetDAO, revisionInfoCache);
    }
}
