package com.atlassian.fecru.search.common;

import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the quick searchers.
 */
public class SearchUtils {

    /**
     * @return the changeset id as the repository shows it: Git and Mercurial hashes are shortened
     */
    public static String getDisplayId(ScmType type, String csid) {
        if (csid != null && (type == ScmType.GIT || type == ScmType.HG)) {
            return DvcsUtils.truncateHash(csid);
        }
        return csid;
    }

    /**
     * Adds the newest head revisions of a path (one per branch) to revisions, at most max of them.
     *
     * @return the number of head revisions the path has
     */
    public static int loadLatestRevisions(RepositoryEngine engine, Path path, List<FileRevision> revisions, int max) throws DbException {
        List<Integer> revIds = engine.getRevisionCache().getHeadRevisions(path, false);
        List<FileRevision> heads = new ArrayList<FileRevision>(revIds.size());
        for (Integer revId : revIds) {
            FileRevision rev = engine.getRevisionCache().getFileRevision(revId);
            if (rev != null) {
                heads.add(rev);
            }
        }
        Collections.sort(heads, FileRevision.NEWEST_FIRST_COMPARATOR);
        revisions.addAll(heads.subList(0, Math.min(max, heads.size())));
        return revIds.size();
    }
}
