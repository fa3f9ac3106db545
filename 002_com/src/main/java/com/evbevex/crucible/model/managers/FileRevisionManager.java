/*
 * Static data-access helpers for CrucibleRevision entities, each running against the Hibernate
 * session bound to the current thread. Creation and single-key lookups are delegated to
 * CrucibleRevisionCreator, while the changeset, path, review and uploader queries are written here
 * as HQL. createRevisionsFromFRIs wraps createRevisions by re-keying FileRevisionInfo objects by
 * their RevInfoKey and then mapping the created revisions back to them. No method in this class
 * begins or commits a transaction, so callers must already have a usable session and manage their
 * own transactions.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.DisplayRevisionMapper;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.MultiMap;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Manager for creating, retrieving and deleting CRU-rep revisions
 */
public class FileRevisionManager {
    /**
     * Looked up on every call rather than cached, so each method uses whichever session is current
     * for the calling thread at that moment.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static CrucibleRevision createRevision(String source,
                                                  String path,
                                                  String revision,
                                                  String revisionDisplayName,
                                                  Date createDate) {
        return CrucibleRevisionCreator.createRevision(session(), source, path, revision, revisionDisplayName, createDate);
    }

    public static Map<FileRevisionInfo, CrucibleRevision> createRevisionsFromFRIs(Source source, Collection<FileRevisionInfo> fris, Date createDate) {
        // Keyed by RevInfoKey because createRevisions returns its revisions under the same keys;
        // if two inputs share a key, the later one replaces the earlier and only it can appear in
        // the result.
        Map<RevInfoKey, FileRevisionInfo> friMap = new HashMap<RevInfoKey, FileRevisionInfo>(fris.size());

        for (FileRevisionInfo fri : fris) {
            friMap.put(fri.getRevInfoKey(), fri);
        }
        // The Source supplies the source name and also acts as the DisplayRevisionMapper for the
        // created revisions.
        Map<RevInfoKey,CrucibleRevision> rikRevs = createRevisions(source.getName(), friMap.keySet(), source, createDate);

        Map<FileRevisionInfo, CrucibleRevision> results = new HashMap<FileRevisionInfo, CrucibleRevision>(rikRevs.size());
        for (Map.Entry<RevInfoKey, CrucibleRevision> entry : rikRevs.entrySet()) {
            results.put( friMap.get(entry.getKey()), entry.getValue());
        }
        return results;
    }

    public static Map<RevInfoKey,CrucibleRevision> createRevisions(String source, Collection<RevInfoKey> keys, DisplayRevisionMapper mapper, Date createDate) {
        return CrucibleRevisionCreator.createRevisions(session(), source, keys, mapper, createDate);
    }

    static public CrucibleRevision getById(Integer id) {
        return (CrucibleRevision) session().get(CrucibleRevision.class, id);
    }

    static public CrucibleRevision findRevision(String source, RevInfoKey rk) {
        // Splits the key into the plain path string of its path object and its revision string.
        return findRevision(source, rk.getPath().getPath(), rk.getRev());
    }

    /**
     * Gives null when no revision matches, rather than throwing.
     */
    static public Integer findCrucibleRevisionId(String source, String path, String rev) {
        CrucibleRevision cr = findRevision(source, path, rev);
        if (cr != null) {
            return cr.getId();
        }
        return null;
    }

    static public CrucibleRevision findRevision(String source, String path, String rev) {
        return CrucibleRevisionCreator.findRevision(session(), source, path, rev);
    }

    public static List<CrucibleRevision> findRevisions(String source, Collection<RevInfoKey> revInfoKeys) {
        return CrucibleRevisionCreator.findRevisions(session(), source, revInfoKeys);
    }

    public static Map<String, CrucibleRevision> getChangesetRevisions(String sourceName, String csid) {
        // Matches every stored file revision in the source whose revision string equals the
        // changeset id, so all files recorded under that changeset are returned together.
        Query revQuery = session().createQuery("select fileRevision from CrucibleRevision fileRevision " +
                        "where fileRevision.spr.revision = :rev and fileRevision.spr.sourceName = :source").
                setString("rev", csid).setString("source", sourceName);
        // Marked cacheable so Hibernate's query cache, where enabled, can answer repeated lookups
        // of the same changeset.
        revQuery.setCacheable(true);
        final List<CrucibleRevision> results = revQuery.list();

        Map<String,CrucibleRevision> resultMap = new HashMap<String,CrucibleRevision>();
        for (CrucibleRevision result : results) {
            // Keyed by path; if two rows share a path, the one appearing later in the query
            // results wins.
            resultMap.put(result.getPath(),result);
        }
        return resultMap;
    }

    public static List<CrucibleRevision> getRevisions(CrucibleRevision crucibleRevision, boolean before) {
        // The flag picks strict less-than or greater-than against this revision's create time, so
        // the revision itself is never returned; both directions are ordered newest first.
        final Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision " +
                "where fileRevision.spr.sourceName = :source and fileRevision.spr.storedPath.path = :path " +
                "and fileRevision.createDateTime " + (before ? " < " : ">") + " :date " +
                "order by fileRevision.createDateTime desc");
        q.setString("source", crucibleRevision.getSourceName());
        q.setString("path", crucibleRevision.getPath());
        // The create time is bound as a long, matching the numeric value returned by
        // getCreateDateTime.
        q.setLong("date", crucibleRevision.getCreateDateTime());
        return q.list();
    }

    public static List<Object[]> getReviewsAndRevisionsForPath(Source source, String path) {
        // Each row is an Object[] of {Review, CrucibleRevision}, so a review appears once for
        // every matching revision it contains.
        final Query q = session().createQuery("select review, rev from Review review " +
                "join review.frxs frx join frx.frxRevisions fr join fr.revision rev " +
                "where rev.spr.sourceName = :source and rev.spr.storedPath.path = :path");
        q.setString("source", source.getName());
        q.setString("path", path);
        return q.list();
    }

    public static MultiMap<String, Object[]> getReviewsAndRevisionsForPaths(Source source, List<String> paths) {
            final Query q = session().createQuery("select review, rev from Review review " +
                    "join review.frxs frx join frx.frxRevisions fr join fr.revision rev " +
                    "where rev.spr.sourceName = :source and rev.spr.storedPath.path in (:paths)");
            q.setString("source", source.getName());

            final MultiMap<String, Object[]> result = new MultiMap<String, Object[]>();
            // The paths list is handed to the helper for the :paths parameter instead of being
            // bound directly on the query, and the visitor below receives each result row.
            HqlBatchedInClauseHelper<String> helper = new HqlBatchedInClauseHelper<String>(q, "paths", paths);
            helper.execute(new HqlBatchedInClauseHelper.QueryResultVisitor<Object[]>() {
                @Override
                public boolean visit(Object[] array) {
                    // Index 1 holds rev, the second selected item, and rows are grouped under that
                    // revision's path, so one path can collect several rows.
                    CrucibleRevision crucibleRevision = (CrucibleRevision) array[1];
                    String path = crucibleRevision.getPath();
                    result.add(path, array);
                    return true;
                }
            });

            return result;
        }

    public static List<String> getUserNamesForStoredRevisionPath(String path) {
        // No source is bound, so matching paths from every source count, and a username is
        // returned once per matching uploaded revision.
        final Query q = session().createQuery("select user.username from CrucibleRevision fr join fr.uploadItem ui join ui.user user " +
                "where ui != null and fr.spr.storedPath.path = :path");
        q.setString("path", path);
        return q.list();
    }


    /**
     * Loads every revision of the source in one list with no limit.
     */
    public static List<CrucibleRevision> getRevisions(String source) {
        final Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision " +
                        "where fileRevision.spr.sourceName = :source");
        q.setString("source", source);
        return q.list();
    }

    public static void deleteCruRevision(CrucibleRevision cruRev) {
        // Removal takes effect under whatever transaction the caller holds on the current session.
        session().delete(cruRev);
    }

}
