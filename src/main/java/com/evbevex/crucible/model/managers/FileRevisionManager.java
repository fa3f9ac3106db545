/*
 * Data access helpers for CrucibleRevision entities, all static and all working on the current
 * Hibernate session returned by session(), so a session must be open on the calling thread.
 * Creation and single-revision lookups delegate to CrucibleRevisionCreator, while this class
 * builds its own HQL queries for changeset contents, a path's history and which reviews include a
 * path. Queries that may return many rows log an info message when the count exceeds
 * COUNT_WARNING, but they still return every row.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.CrucibleRevisionCreator;
import com.evbevex.crucible.revision.source.DisplayRevisionMapper;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * data access object for files in a review
 */
public class FileRevisionManager {
    /**
     * Threshold for the info log only; results are never truncated. For example, 501 rows are
     * logged and returned, while 500 rows are returned silently.
     */
    private static final int COUNT_WARNING = 500;

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Passes null for the FileRevisionInfo, the deleted flag and the details map, so the creator
     * receives only the plain identifying values.
     */
    public static CrucibleRevision createRevision(String source, String path, String revision, String revisionDisplayName, Date createDate) {
        return CrucibleRevisionCreator.createRevision(session(), source, null, path, revision, revisionDisplayName, createDate, null, null);
    }

    public static CrucibleRevision createRevision(String source, String path, String revision, String revisionDisplayName, Date createDate, boolean deleted, Map<String, String> maybeDetails) {
        return CrucibleRevisionCreator.createRevision(session(), source, null, path, revision, revisionDisplayName, createDate, deleted, maybeDetails);
    }

    /**
     * Path, revision and display name are read from fri, and fri itself is passed along; a null
     * fri fails at fri.getPath().
     */
    public static CrucibleRevision createRevision(String source, FileRevisionInfo fri, Date createDate) {
        return CrucibleRevisionCreator.createRevision(session(), source, fri,
                fri.getPath(), fri.getRevision(), fri.getRevisionDisplayName(), createDate, null, null);
    }

    public static Map<FileRevisionInfo, CrucibleRevision> createRevisionsFromFRIs(Source source, Collection<FileRevisionInfo> fris, Date createDate) {
        // FRIs are indexed by RevInfoKey so the batch creator's key-based result can be mapped
        // back; if two FRIs share a key, the later one overwrites the earlier and only it appears
        // in the result.
        Map<RevInfoKey, FileRevisionInfo> friMap = new HashMap<RevInfoKey, FileRevisionInfo>(fris.size());
        for (FileRevisionInfo fri : fris) {
            friMap.put(fri.getRevInfoKey(), fri);
        }
        Map<RevInfoKey, CrucibleRevision> rikRevs = CrucibleRevisionCreator.createRevisions(session(), source.getName(), friMap, source, createDate);
        Map<FileRevisionInfo, CrucibleRevision> results = new HashMap<FileRevisionInfo, CrucibleRevision>(rikRevs.size());
        for (Map.Entry<RevInfoKey, CrucibleRevision> entry : rikRevs.entrySet()) {
            // Each created revision is looked up by its key and re-keyed by the original
            // FileRevisionInfo object.
            results.put(friMap.get(entry.getKey()), entry.getValue());
        }
        return results;
    }
    public static Map<RevInfoKey, CrucibleRevision> createRevisions(String source, Collection<RevInfoKey> keys, DisplayRevisionMapper mapper, Date createDate) {
        Map<RevInfoKey, FileRevisionInfo> fris = new HashMap<RevInfoKey, FileRevisionInfo>(keys.size());
        for (RevInfoKey key : keys){
            // Each key is mapped to a null FileRevisionInfo, so the creator must rely on the key
            // and the mapper for revision details.
            fris.put(key, null);
        }
        return CrucibleRevisionCreator.createRevisions(session(), source, fris, mapper, createDate);
    }
    public static CrucibleRevision getById(Integer id) {
        return (CrucibleRevision) session().get(CrucibleRevision.class, id);
    }

    public static CrucibleRevision findRevision(String source, RevInfoKey rk) {
        // Unpacks the key into its path string and revision and delegates to the string overload.
        return findRevision(source,rk.getPath().getPath(),rk.getRev());
    }
    public static Integer findCrucibleRevisionId(String source, String path, String rev) {
        // Returns the database id, or null when no revision matches the source, path and revision.
        CrucibleRevision cr = findRevision(source, path, rev);
        if(cr != null) {
            return cr.getId();
        }
        else {
            return null;
        }
    }
    /**
     * Get a crucible revision, given the source, path and rev.
     */
    public static CrucibleRevision findRevision(String source, String path, String rev) {
        return CrucibleRevisionCreator.findRevision(session(), source, path, rev);
    }

    /**
     *  Returns the CrucibleRevisions of the given changeset, keyed by path. Note the map returned is not thread safe.
     */
    public static Map<String, CrucibleRevision> getChangesetRevisions(String sourceName, String csid) {
        // Matches revisions whose spr.revision equals the changeset id within the given source;
        // results go to the shared CrucibleRevision query cache region.
        final Query revQuery = session().createQuery("from CrucibleRevision fileRevision where fileRevision.spr.revision = :rev and fileRevision.spr.sourceName = :source")
                .setString("rev", csid)
                .setString("source", sourceName);
        revQuery.setCacheable(true);
        revQuery.setCacheRegion("com.evbevex.crucible.model.CrucibleRevision.QUERY");
        List<CrucibleRevision> results = HibernateUtil.typedList(revQuery);

        if (results.size() > COUNT_WARNING) {
            Logs.APP_LOG.info(String.format("Requesting more than %d revisions may have a negative impact on performance and memory usage of Crucible. %d revisions selected.", COUNT_WARNING, results.size()));
        }

        // Keyed by path, so if two revisions share a path, the one later in query order replaces
        // the earlier one.
        Map<String, CrucibleRevision> resultMap = new HashMap<String, CrucibleRevision>();
        for (CrucibleRevision result : results) {
            resultMap.put(result.getPath(), result);
        }

        return resultMap;
    }

    public static List<CrucibleRevision> getRevisions(CrucibleRevision crucibleRevision, boolean before) {
        // Both comparisons are strict, so the given revision itself is excluded. For example, with
        // createDateTime 1000 and before true, only revisions at the same source and path with
        // times below 1000 are returned, newest first.
        final Query q = session().createQuery(
                new StringBuilder()
                .append("select fileRevision from CrucibleRevision fileRevision where")
                .append(" fileRevision.spr.sourceName = :source and fileRevision.spr.storedPath.path = :path")
                .append(" and fileRevision.createDateTime ")
                .append(before ? " < " : ">")
                .append(" :date ")
                .append("order by fileRevision.createDateTime desc")
                .toString()
        );
        q.setString("source", crucibleRevision.getSourceName());
        q.setString("path", crucibleRevision.getPath());
        // The creation time is bound as a long, matching the long createDateTime column used in
        // the comparison.
        q.setLong("date", crucibleRevision.getCreateDateTime());

        q.setCacheable(true);
        q.setCacheRegion("com.evbevex.crucible.model.CrucibleRevision.QUERY");
        List<CrucibleRevision> results = HibernateUtil.typedList(q);

        if (results.size() > COUNT_WARNING) {
            Logs.APP_LOG.info(String.format("Requesting more than %d revisions may have a negative impact on performance and memory usage of Crucible. %d revisions selected.", COUNT_WARNING, results.size()));
        }

        return results;
    }

    /**
     * Returns all reviews and revisions for a given path.
     *
     * @return list of pairs of review and revision
     */
    public static List<Object[]> getReviewsAndRevisionsForPath(Source source, String path) {
        // Each row is an Object[] of {Review, CrucibleRevision}; a review appears once per
        // matching revision across all its frx revisions, since no distinct is applied.
        Query q = session().createQuery("select review, rev from Review review " +
                "join review.frxs frx " +
                "join frx.frxRevisions fr " +
                "join fr.revision rev " +
                "where rev.spr.sourceName = :source and rev.spr.storedPath.path = :path");
        q.setString("source", source.getName());
        q.setString("path", path);
        List<Object[]> results = HibernateUtil.typedList(q);
        if (results.size() > COUNT_WARNING) {
            Logs.APP_LOG.info(String.format("Requesting more than %d revisions may have a negative impact on performance and memory usage of Crucible. %d revisions selected.", COUNT_WARNING, results.size()));
        }
        return results;
    }

    public static Multimap<String, Object[]> getReviewsAndRevisionsForPaths(Source source, final List<String> paths) {
        final Query q = session().createQuery("select review, rev from Review review " +
                "join review.frxs frx " +
                "join frx.frxRevisions fr " +
                "join fr.revision rev " +
                "where rev.spr.sourceName = :source and rev.spr.storedPath.path in (:paths)");
        q.setString("source", source.getName());

        // ArrayListMultimap keeps every row per path, including repeats, in the order the helper
        // delivers them.
        final Multimap<String, Object[]> result = ArrayListMultimap.create();

        // The helper binds the path list to the :paths parameter and hands each result row to the
        // visitor below; this visitor never returns false.
        HqlBatchedInClauseHelper<String> helper = new HqlBatchedInClauseHelper<String>(q, "paths", paths);
        helper.execute(new StoppableVisitor<Object[]>() {
            public boolean visit(final Object[] array) {
                // Index 1 is the revision because of the select order "review, rev"; its path
                // becomes the grouping key.
                final CrucibleRevision crucibleRevision = (CrucibleRevision) array[1];
                String path = crucibleRevision.getPath();
                result.put(path, array);
                return true;
            }
        });

        return result;
    }

    /**
     * Returns a list of all usernames available for the specified path. <b>Does not check uploadItem.deleted</b>
     *
     * @param path
     * @return list of users
     */
    public static List<String> getUserNamesForStoredRevisionPath(String path) {
        // The inner joins drop revisions without an upload item, and no distinct is applied, so a
        // username repeats once per matching revision.
        final Query q = session().createQuery("select user.username from CrucibleRevision fr join fr.uploadItem ui join ui.user user where ui != null and fr.spr.storedPath.path = :path");
        q.setString("path", path);
        return HibernateUtil.typedList(q);
    }

    public static List<CrucibleRevision> getRevisions(String source) {
        // Loads every revision of the source with no paging, which is why the size warning below
        // matters here.
        final Query q = session().createQuery("select fileRevision from CrucibleRevision fileRevision where fileRevision.spr.sourceName = :source");
        q.setString("source", source);

        List<CrucibleRevision> results = HibernateUtil.typedList(q);

        if (results.size() > COUNT_WARNING) {
            Logs.APP_LOG.info(String.format("Requesting more than %d revisions may have a negative impact on performance and memory usage of Crucible. %d revisions selected.", COUNT_WARNING, results.size()));
        }

        return results;
    }

    /**
     * Deletes a cruRevision from the session
     *
     * @param cruRev cruRevision to delete
     */
    public static void deleteCruRevision(CrucibleRevision cruRev) {
        // Only the revision entity is deleted from the session; nothing here detaches it from frx
        // revisions that refer to it.
        session().delete(cruRev);
    }
}
