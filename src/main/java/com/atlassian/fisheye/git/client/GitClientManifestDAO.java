package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.ManifestDAO;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.git.GitCache;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Manifest;

import java.util.Map;

/**
 * Reads the manifest of a commit from the git clone: the blob of every file at the commit, matched
 * to the stored file revision with that content.
 */
public class GitClientManifestDAO implements ManifestDAO<GitRevInfo> {

    private final GitCache cache;

    public GitClientManifestDAO(GitCache cache) {
        this.cache = cache;
    }

    public Manifest<GitRevInfo> load(String csid) throws DbException {
        GitChangeSet cs = cache.getChangeSetDAO().load(csid);
        return new Manifest<GitRevInfo>(cs, this);
    }

    /**
     * Files whose revision is not in the index are only logged.
     */
    public void visitRevisions(String csid, Visitor<GitRevInfo> visitor) throws DbException {
        Map<Path, String> contentHashes;
        try {
            contentHashes = cache.getContext().getManifestContentHashesForChangeset(csid);
        } catch (DvcsProcessException e) {
            throw new DbException(e);
        }
        for (Map.Entry<Path, String> entry : contentHashes.entrySet()) {
            GitRevInfo fileRev = cache.getFileRevisionAtManifest(entry.getKey(), entry.getValue(), csid, false);
            if (fileRev != null) {
                visitor.visit(fileRev);
            } else {
                Logs.APP_LOG.warn("While resolving manifest " + csid + ", cannot find file revision in index: path = " + entry.getKey() + ", content = " + entry.getValue());
            }
        }
    }
}
