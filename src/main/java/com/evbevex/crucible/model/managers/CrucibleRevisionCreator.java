/*
 * Finds or creates StoredPath and CrucibleRevision rows for a repository source, path and
 * revision. Lookups run in the caller's session; when rows are missing, creation runs in its own
 * session and transaction through HibernateUtil.withRetriableTransaction, which looks the keys up
 * again before inserting. The new ids are then loaded back into the caller's session with get.
 * After inserts the query cache is evicted, because the single-revision lookup uses a cacheable
 * query.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.StoredPath;
import com.evbevex.crucible.revision.source.DisplayRevisionMapper;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.CollectionsUtil;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

class CrucibleRevisionCreator {
    /**
     * Number of saves between flush and clear in the bulk creation loop.
     */
    private static final int SESSION_FLUSH_INTERVAL = 20;

    /**
     * results maps each found key to its revision and missing holds the keys not found;
     * createRevisions adds new revisions to results in place.
     */
    private static class PartialResult {
        final Map<RevInfoKey, CrucibleRevision> results;
        final Set<RevInfoKey> missing;

        PartialResult(Map<RevInfoKey, CrucibleRevision> results, Set<RevInfoKey> missing) {
            this.results = results;
            this.missing = missing;
        }
    }

    /*
    ----- StoredPath
    */
    static StoredPath findStoredPath(Session session, String path) {
        // Matching is by exact path string in HQL; how case is compared depends on the column
        // collation.
        Query q = session.createQuery("select storedPath from StoredPath storedPath where storedPath.path = :path");
        q.setString("path", path);
        // there should only ever be one result
        List<StoredPath> result = q.list();
        if (result.isEmpty()) {
            return null;
        }

        // Duplicates are only logged, not removed, and the first row is used.
        if (result.size() > 1) {
            // somehow we may already have a duplication of StoredPath in our database.
            Logs.APP_LOG.info("Database corruption detected in cru_stored_path table. This may indicate that the collation of this table is case-insensitive. It should be case sensitive. Duplicate results for path \"" + path + "\" (" + result.size() + ")");
            for (int i = 0; i < result.size(); i++) {
                Logs.APP_LOG.info("Result " + i + ": '" + result.get(i).getPath() + "'");
            }
        }
        return result.get(0);
    }

    /**
     * Find-or-create: reuses an existing StoredPath, so each path is saved at most once per call.
     */
    private static StoredPath createStoredPathImpl(Session session, String path) {
        StoredPath storedPath = findStoredPath(session, path);
        if (storedPath == null) {
            storedPath = new StoredPath(path);
            session.save(storedPath);
        }
        return storedPath;
    }


    /*
    ---- Crucible Revision
    */
    static CrucibleRevision findRevision(Session session, String source, String path, String rev) {
        StoredPath sp = findStoredPath(session, path);
        if (sp == null) {
            return null;
        }
        return findRevisionImpl(session, source, sp, rev);
    }

    static List<CrucibleRevision> findRevisions(Session session, String source, Collection<RevInfoKey> revInfoKeys) {
        // The query selects every revision of the given paths; the requested revision numbers are
        // filtered in memory below.
        Query revQuery = session.createQuery(
                "select fileRevision from CrucibleRevision fileRevision where " +
                        "fileRevision.spr.sourceName = :source " +
                        "and fileRevision.spr.storedPath.path in (:paths)").
                setString("source", source);

        // Maps each path to its wanted revisions, e.g. keys (a,1), (a,2), (b,1) give paths {a, b}
        // with a -> [1, 2] and b -> [1].
        final MultiMap<String, String> pathToRevMap = new MultiMap<String, String>();
        Set<String> paths = new HashSet<String>();
        for (RevInfoKey rik : revInfoKeys) {
            paths.add(rik.getPath().getPath());
            pathToRevMap.add(rik.getPath().getPath(), rik.getRev());
        }
        final List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>();
        // The helper splits the paths into batches for the in clause and passes each resulting row
        // to the visitor.
        HqlBatchedInClauseHelper<String> helper = new HqlBatchedInClauseHelper<String>(revQuery, "paths", CollectionsUtil.asList(paths));
        helper.execute(new StoppableVisitor<CrucibleRevision>() {
            public boolean visit(CrucibleRevision crucibleRev) {
                // A row such as a@3 comes back because path a was queried, but is dropped here
                // since 3 was not asked for; returning true keeps the visit going.
                List<String> revsForPath = (List) pathToRevMap.get(crucibleRev.getPath());
                if (revsForPath != null && revsForPath.contains(crucibleRev.getRevision())) {
                    revisions.add(crucibleRev);
                }
                return true;
            }
        });

        return revisions;
    }

    private static CrucibleRevision findRevisionImpl(Session session, String source, StoredPath sp, String rev) {
        Query revQuery = session.createQuery(
                "select fileRevision from CrucibleRevision fileRevision where " +
                        "fileRevision.spr.sourceName = :source " +
                        "and fileRevision.spr.storedPath = :path " +
                        "and fileRevision.spr.revision = :rev").
                setString("source", source).
                setEntity("path", sp).
                setString("rev", rev);
        // Cached, which is why each creation path calls evictQueries after saving new rows.
        revQuery.setCacheable(true);
        return (CrucibleRevision) revQuery.uniqueResult();
    }


    // return the subset of "keys" that can be found as persistent objects, and those that can not
    private static PartialResult findPersistedRevisions(Session session, String source, Collection<RevInfoKey> keys) {
        // Relies on getRevInfoKey of a loaded revision being equal to the key that asked for it;
        // otherwise the key stays in missing.
        Map<RevInfoKey, CrucibleRevision> results = new HashMap<RevInfoKey, CrucibleRevision>();
        Set<RevInfoKey> missing = new HashSet<RevInfoKey>(keys);

        List<CrucibleRevision> crucibleRevisions = findRevisions(session, source, keys);
        for (CrucibleRevision cruRev : crucibleRevisions) {
            RevInfoKey rik = cruRev.getRevInfoKey();
            results.put(rik, cruRev);
            missing.remove(rik);
        }
        return new PartialResult(results, missing);
    }

    /**
     * A revision already visible in the caller's session is returned without opening another
     * transaction.
     */
    static CrucibleRevision createRevision(Session originalSession, String source, String path, String revision, String revisionDisplayName, Date createDate) {
        //look for a CR in the current transaction
        CrucibleRevision r = findRevision(originalSession, source, path, revision);
        if (r != null) {
            return r;
        }

        //Now, create the revision in another session.
        Integer id = createRevisionWithSingletonSession(source, path, revision, revisionDisplayName, createDate);

        //Retrieve the CR created in the other session into this session.
        r = (CrucibleRevision) originalSession.get(CrucibleRevision.class, id);
        // The id comes from a committed separate transaction, so get on the original session
        // should find it; a null result is reported as an IllegalStateException.
        if (r == null) {
            throw new IllegalStateException("Could not retrieve revision created on other transaction");
        }
        return r;
    }

    static Map<RevInfoKey, CrucibleRevision> createRevisions(Session originalSession, String source, Collection<RevInfoKey> keys, DisplayRevisionMapper mapper, Date createDate) {
        Timer t = new Timer("createRevisions");
        t.mark("repo = " + source + ", revkey count = " + keys.size());
        // One batched lookup decides which keys already exist.
        PartialResult info = findPersistedRevisions(originalSession, source, keys); //database operation
        t.mark("revs found = " + info.results.size() + ", missing = " + info.missing.size());

        // When all keys exist no other transaction is started.
        if (info.missing.isEmpty()) {
            return info.results;
        }

        // Only the missing keys are passed on, but the ids returned also include rows the other
        // session found already present.
        List<Integer> ids = createRevisionsWithSingletonSession(source, info.missing, mapper, createDate);
        for (Integer id : ids) {
            CrucibleRevision revision = (CrucibleRevision) originalSession.get(CrucibleRevision.class, id);
            if (revision == null) {
                throw new IllegalStateException("Could not retrieve revision created on other transaction");
            }
            // Each result is keyed by the loaded revision's own key, adding to or replacing
            // entries from the first lookup.
            info.results.put(revision.getRevInfoKey(), revision);
        }


        t.end();

        return info.results;
    }

    private static Integer createRevisionWithSingletonSession(final String source, final String path, final String revision, final String revisionDisplayName, final Date createDate) {
        // Looks the revision up again inside the new session, so a row created after the first
        // lookup is reused and not inserted twice.
        Integer id = HibernateUtil.withRetriableTransaction(new HibernateUtil.WithSessionVisitor<Integer>() {
            public Integer withSession(Session s) {
                // The stored path is created here if needed, in the same transaction as the
                // revision.
                StoredPath sp = createStoredPathImpl(s, path);
                CrucibleRevision r = findRevisionImpl(s, source, sp, revision);
                if (r != null) {
                    return r.getId();
                }
                r = new CrucibleRevision(source, sp, revision, revisionDisplayName, createDate);
                s.save(r);

                // Evicted only when a row was inserted; the early return above leaves the cache as
                // is.
                evictQueries();

                return r.getId();
            }
        });
        return id;
    }

    private static List<Integer> createRevisionsWithSingletonSession(final String source, final Collection<RevInfoKey> keys, final DisplayRevisionMapper mapper, final Date createDate) {
        return HibernateUtil.withRetriableTransaction(new HibernateUtil.WithSessionVisitor<List<Integer>>() {
            public List<Integer> withSession(Session s) {
                // look the keys up again within this session
                PartialResult info = findPersistedRevisions(s, source, keys);
                // Ids of revisions found in this second lookup come first, then ids of newly saved
                // ones.
                List<Integer> newids = new ArrayList<Integer>();
                for (CrucibleRevision found : info.results.values()) {
                    newids.add(found.getId());
                }
                int i = 0;
                for (RevInfoKey key : info.missing) {
                    String displayRevision = mapper.getDisplayRevision(key.getRev());
                    StoredPath sp = createStoredPathImpl(s, key.getPath().getPath());
                    CrucibleRevision cruRev = new CrucibleRevision(source, sp, key.getRev(), displayRevision, createDate);
                    s.save(cruRev);

                    //we flush and clear the session every SESSION_FLUSH_INTERVAL saves
                    newids.add(cruRev.getId());
                    i++;
                    // Flushes and clears after the 20th, 40th and later saves; the id is read
                    // before clear, and clear detaches the saved objects from this session.
                    if (i % SESSION_FLUSH_INTERVAL == 0) {
                        s.flush();
                        s.clear();
                    }
                }
                // Cache eviction happens only when this session inserted at least one revision.
                if (info.missing.size() > 0) {
                    evictQueries();
                }
                return newids;
            }
        });
    }

    private static void evictQueries() {
        // Clears the factory's query cache, so later cacheable lookups such as findRevisionImpl
        // see the new rows.
        HibernateUtil.getSessionFactory().evictQueries();
    }
}
