/*
 * Finds or creates CrucibleRevision rows keyed by source name, stored path and revision string,
 * with each path held once as a StoredPath row looked up by a hex digest of its text. The create
 * methods first search the caller's session. Anything missing is written inside a separate
 * retriable transaction from HibernateUtil, and the resulting ids are then loaded back through the
 * caller's session so the returned objects belong to it. The single-revision lookup uses a
 * cacheable query in a named region, so each path that inserts a new revision also evicts that
 * region. Batch lookups and reloads go through batched IN-clause helpers, and batch inserts flush
 * the session every SESSION_FLUSH_INTERVAL saves.
 */
package com.evbevex.crucible.revision.managers;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.StoredPath;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.DisplayRevisionMapper;
import com.evbevex.crucible.util.CriteriaBatchedInClauseHelper;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.CollectionsUtil;
import com.evbevex.fisheye.util.HashUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CrucibleRevisionCreator {
	/**
	 * Query cache region used by the exact single-revision lookup; evictQueries clears it after
	 * inserts so that later cached lookups do not miss a row that was just created.
	 */
	public static final String CRU_REVISION_QUERY_CACHE_REGION_NAME = "com.evbevex.crucible.model.CrucibleRevision.QUERY";

	/**
	 * Number of new revisions saved between session flushes in a batch insert; with 45 missing
	 * keys the session is flushed after the 20th and the 40th save.
	 */
	public static final int SESSION_FLUSH_INTERVAL = 20;

    /**
     * Matches on the hex digest of the path rather than the path text; uniqueResult gives null
     * when no row has that hash and expects at most one row per hash.
     */
    public static StoredPath findStoredPath(Session session, String path) {
        return (StoredPath) session.createQuery("from StoredPath storedPath " + "where storedPath.hash = :pathHash")
                .setString("pathHash", HashUtils.getDefaultDigestHexEncoded(path))
                .uniqueResult();
    }

    /**
     * An existing row is returned only when its stored text equals the path exactly; a row with
     * the same hash but different text is treated as a fatal collision. A new row is saved in the
     * given session but not flushed here.
     */
    private static StoredPath createPathIfNotFound(Session session, String path) {
        StoredPath storedPath = findStoredPath(session, path);

        if (storedPath == null) {
            storedPath = new StoredPath(path, HashUtils.getDefaultDigestHexEncoded(path));
            session.save(storedPath);
        } else if (!storedPath.getPath().equals(path)) {
            throwStoredPathInconsitencyException(storedPath, path);
        }

        return storedPath;
    }

    /**
     * Logs the colliding id, path and hash at fatal level and then always throws, so a collision
     * stops the whole operation and the caller sees only the generic message.
     */
    private static void throwStoredPathInconsitencyException(StoredPath storedPath, String path) {
        Logs.APP_LOG
                .fatal(
                        "Hash (SHA-256) conflict found: StoredPath(" + storedPath.getId() + ","
                                + storedPath.getPath() + ") is found to have same hash [" + storedPath.getHash()
                                + "] as path [" + path + "]"
                );
        throw new RuntimeException(
                "System error occurred, unable to complete requested operation. "
                        + "Please consult system logs for more details."
        );
    }

    /**
     * Returns null when the path has never been stored, without running the revision query at all.
     */
    public static CrucibleRevision findRevision(Session session, String source, String path, String rev) {
        final StoredPath sp = findStoredPath(session, path);
        if (sp == null) {
            return null;
        }
        return findRevision(session, source, sp, rev);
    }

    /**
     * The query filters only by source and path hash, so it can return other revisions of the same
     * paths; the visitor keeps just the revisions whose RevInfoKey is in the requested collection.
     */
    static List<CrucibleRevision> findRevisions(Session session, String source, final Collection<RevInfoKey> revInfoKeys) {
        final Query revQuery = session
                .createQuery("from CrucibleRevision crucibleRevision join crucibleRevision.storedPath path "
                        + "where crucibleRevision.sourceName = :source and path.hash in (:pathHashes)"
                );

        revQuery.setString("source", source);
        final Set<String> pathHashes = new HashSet<String>();
        for ( RevInfoKey revInfoKey : revInfoKeys ) {
            pathHashes.add(HashUtils.getDefaultDigestHexEncoded(revInfoKey.getPath().getPath()));
        }

        final List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>();
        HqlBatchedInClauseHelper<String> helper = new HqlBatchedInClauseHelper<String>(revQuery, "pathHashes", CollectionsUtil.asList(pathHashes));

        helper.execute(new StoppableVisitor<Object[]>() {
            public boolean visit(Object[] revPathPair) {
                CrucibleRevision rev = (CrucibleRevision)revPathPair[0];
                // have to check the revInfoKeys anyways since multiple paths can have identical hash
                if(revInfoKeys.contains(rev.getRevInfoKey())) {
                    revisions.add(rev);
                    // Ends the batched iteration once the number of matches equals the number of
                    // keys; with 3 keys, the third match stops any remaining batches.
                    if ( revisions.size() == revInfoKeys.size() ) {
                        return false;
                    }
                }
                return true;
            }
        });

        return revisions;
   }

    /**
     * Exact match on source, StoredPath entity and revision string, cached in the query region
     * that evictQueries clears.
     */
    private static CrucibleRevision findRevision(Session session, String source, StoredPath sp, String rev) {
        return (CrucibleRevision) session.createQuery("from CrucibleRevision fileRevision " +
                "where fileRevision.sourceName = :source " +
                "and fileRevision.storedPath = :path " +
                "and fileRevision.revision = :rev ")
                .setString("source", source)
                .setEntity("path", sp)
                .setString("rev", rev)
                .setCacheable(true)
                .setCacheRegion(CRU_REVISION_QUERY_CACHE_REGION_NAME)
                .uniqueResult();
    }

    /**
     * Result of a batch lookup: the revisions found, keyed by their own RevInfoKey, plus the
     * requested keys that had no row.
     */
    private static class PartialResult {
        final Map<RevInfoKey,CrucibleRevision> results;
        final Set<RevInfoKey> missing;

        PartialResult(Map<RevInfoKey, CrucibleRevision> results, Set<RevInfoKey> missing) {
            this.results = results;
            this.missing = missing;
        }
    }

    /**
     * Every key starts as missing and is removed when a found revision reports that key, so
     * missing ends up holding exactly the unmatched keys.
     */
    private static PartialResult findPersistedRevisions(Session session, String source, Collection<RevInfoKey> keys) {
        final Map<RevInfoKey,CrucibleRevision> results = new HashMap<RevInfoKey, CrucibleRevision>();
        final Set<RevInfoKey> missing = new HashSet<RevInfoKey>(keys) ;

        final List<CrucibleRevision> crucibleRevisions = findRevisions(session, source, keys);
        for ( CrucibleRevision cruRev : crucibleRevisions ) {
            final RevInfoKey rik = cruRev.getRevInfoKey();
            results.put(rik, cruRev);
            missing.remove(rik);
        }

        return new PartialResult(results, missing);
    }


    /**
     * When the revision already exists in the caller's session it is returned unchanged, and fri,
     * deleted and maybeDetails are ignored; they are applied only on the separate-transaction
     * path.
     */
    public static CrucibleRevision createRevision(Session originalSession, String source, FileRevisionInfo fri, String path, String revision, String revisionDisplayName, Date createDate, Boolean deleted, Map<String,String> maybeDetails) {

        final CrucibleRevision r = findRevision(originalSession, source, path, revision);
		if (r != null) {
			return r;
		}

        // create in a separate transaction, then load into the original session
        final Integer id = createRevisionInSeparateTransaction(source, fri, path, revision, revisionDisplayName, createDate, deleted, maybeDetails);
        // The id is loaded through the caller's session; a null means that session cannot see the
        // row the other transaction wrote.
        CrucibleRevision r2 = (CrucibleRevision)originalSession.get(CrucibleRevision.class, id);
        if ( r2 == null ) {
            throw new IllegalStateException("Could not retrieve revision created on other transaction");
        }
        return r2;
    }

	/**
	 * Returns the persisted rows at once when every key already exists; otherwise all keys of fris
	 * are processed again in a separate transaction and the whole result is rebuilt from the
	 * returned ids.
	 */
	public static Map<RevInfoKey,CrucibleRevision> createRevisions(Session originalSession,
                                                            final String source,
                                                            Map<RevInfoKey,FileRevisionInfo> fris,
                                                            final DisplayRevisionMapper mapper,
                                                            final Date createDate) {
        final Map<RevInfoKey,CrucibleRevision> results = new HashMap<RevInfoKey, CrucibleRevision>(fris.size());
        PartialResult info = findPersistedRevisions(originalSession, source, fris.keySet());
        if ( info.missing.isEmpty() ) {
            // we can just return so we don't need to update anything
            return info.results;
        }
        // we do the update in another session and then reload in the current one
        final List<Integer> ids = createRevisionsInSeparateTransaction(source, fris, mapper, createDate);

        // Reloads the ids in batches through the caller's session, with JOIN fetch mode set on the
        // stored path association.
        CriteriaBatchedInClauseHelper<Integer> batcher = new CriteriaBatchedInClauseHelper<Integer>(originalSession, CrucibleRevision.class, new CriteriaBatchedInClauseHelper.CriteriaBuilder() {
            public Criteria build(Criteria baseCriteria) {
                return baseCriteria.setFetchMode("spr.storedPath", FetchMode.JOIN);
            }
        }, "id", ids);

        batcher.execute(new StoppableVisitor<CrucibleRevision>(){
            public boolean visit(CrucibleRevision revision) {
                results.put(revision.getRevInfoKey(), revision);
                return true;
            }
        });

        // Fewer loaded revisions than ids means some rows were not visible to this session, or two
        // ids produced the same RevInfoKey in the results map.
        if ( ids.size() > results.size() ) {
            throw new IllegalStateException("Only "+results.size()+" of requested "+ ids.size() + " revisions successfully load.");
        }
        return results;
    }


    /**
     * Repeats the persisted lookup inside its own session, since rows may have been added after
     * the caller's check; ids of rows found there are returned alongside the newly created ones.
     */
    private static List<Integer> createRevisionsInSeparateTransaction(final String source, final Map<RevInfoKey,FileRevisionInfo> fris, final DisplayRevisionMapper mapper, final Date createDate) {
        return HibernateUtil.withRetriableTransaction(new HibernateUtil.WithSessionVisitor<List<Integer>>(){
            private final String stringRepresentation = CrucibleRevisionCreator.class.getSimpleName() +".createRevisionsInSeparateTransaction";
            public List<Integer> withSession(Session s) {
                final PartialResult info = findPersistedRevisions(s, source, fris.keySet());
                List<Integer> newids = new ArrayList<Integer>();
                newids.addAll(Collections2.transform(info.results.values(), new Function<CrucibleRevision,Integer>(){
                    public Integer apply(CrucibleRevision input) { return input.getId(); }
                }));
                int i = 0;

                // sort the missing keys by path, then revision
                SortedSet<RevInfoKey> missingRevKeysSorted = new TreeSet<RevInfoKey>(new Comparator<RevInfoKey>() {
                    public int compare(RevInfoKey o1, RevInfoKey o2) {
                        boolean pathComparisonResult = o1.getPath().equals(o2.getPath());
                        return pathComparisonResult ? o1.getRev().compareTo(o2.getRev()) : o1.getPath().compareTo(o2.getPath());
                    }
                });
                missingRevKeysSorted.addAll(info.missing);
                
                for ( RevInfoKey key : missingRevKeysSorted ) {
                    final StoredPath sp = createPathIfNotFound(s, key.getPath().getPath());
                    final CrucibleRevision cruRev = new CrucibleRevision(source, sp, key.getRev(), mapper.getDisplayRevision(key.getRev()), createDate);
                    s.save(cruRev);
                    newids.add(cruRev.getId());
                    final FileRevisionInfo fri = fris.get(key);
                    // Details are copied only when the map holds a non-null FileRevisionInfo for
                    // the key.
                    if ( fri != null ) {
                        DefaultContentManager.updateCrucibleRevisionDetails(s, cruRev, fri);
                    }
                    // The pre-increment counts saves from one, so the flush happens after each
                    // full group of SESSION_FLUSH_INTERVAL saves.
                    if ( ++i % SESSION_FLUSH_INTERVAL == 0 ) {
                        s.flush();
                    }
                }

                // Clears the cached single-revision queries whenever at least one row was
                // inserted.
                if ( info.missing.size() > 0 ) {
                    evictQueries();
                }

                return newids;
            }

            public String toString() {
                return stringRepresentation;
            }
        });
    }

	/**
	 * Unlike the batch path, fri, deleted and maybeDetails are applied here even when the revision
	 * already exists in this session.
	 */
	private static Integer createRevisionInSeparateTransaction(final String source, final FileRevisionInfo fri, final String path, final String revision, final String revisionDisplayName, final Date createDate, final Boolean deleted, final Map<String,String> maybeDetails) {
        return HibernateUtil.withRetriableTransaction(new HibernateUtil.WithSessionVisitor<Integer>(){
            private final String stringRepresentation = CrucibleRevisionCreator.class.getSimpleName() +".createRevisionInSeparateTransaction";
            public Integer withSession(Session s) {
                final StoredPath sp = createPathIfNotFound(s, path);
                CrucibleRevision r = findRevision(s, source, sp, revision);
                if ( r == null ) {
                    r = new CrucibleRevision(source, sp, revision, revisionDisplayName, createDate);
                    s.save(r);
                    // The cache region is cleared only when a row was inserted, not when an
                    // existing row is updated.
                    evictQueries();
                }
                if ( fri != null ) {
                    DefaultContentManager.updateCrucibleRevisionDetails(s, r, fri);
                }
                if ( deleted != null ) {
                    r.setDeletion(deleted);
                }
                if (maybeDetails != null) {
                    // Details are merged into the existing map, replacing values under the same
                    // keys; the author and commit_date entries also set their own fields.
                    r.getDetails().putAll(maybeDetails);
                    String authorName = maybeDetails.get("author");
                    if( authorName != null ) {
                        r.setAuthorName(authorName);
                    }
                    String commitDateStr = maybeDetails.get("commit_date");
                    // The commit date is set only when the commit_date key is present.
                    if ( commitDateStr != null ) {
                        // The commit date is parsed from its string form by StringUtil.strToDate
                        // before it is stored.
                        Date commitDate = StringUtil.strToDate(commitDateStr);
                        r.setCommitDate(commitDate);
                    }
                }

                // The id is read after save, and the caller loads the revision by this id into its
                // own session.
                return r.getId();
            }
            public String toString(){
                return stringRepresentation;
            }
        });
    }

    /**
     * Evicts the whole query region rather than entries for a single revision, so every cached
     * single-revision lookup is dropped.
     */
    private static void evictQueries() {
		final SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
		Cache cache = sessionFactory.getCache();
		cache.evictQueryRegion(CRU_REVISION_QUERY_CACHE_REGION_NAME);
	}

}
