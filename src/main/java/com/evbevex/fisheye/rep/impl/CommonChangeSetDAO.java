/*
 * Stores and queries repository changesets in an item database. Each changeset id is mapped to a
 * numeric id through stringTables.changeSetIdDB, and its attributes are kept under
 * ChangeSetInfo.ENTITY; separate indexes map positions, branches, tags, indexing states, parents
 * and children back to changesets. Storing a changeset writes its attributes and its parent/child
 * links, assigns it a Position when it has none (after its latest parent, or by date), indexes
 * that position, and then records cross-branch next-commit links, which need the position just
 * assigned. Reads either build a full changeset or return a cglib proxy built around a
 * LazyChangeSetInterceptor that is given only the id and this DAO. Indexing-state changes keep the
 * state index, the stored attribute and the shared counters in repositoryStatus in step.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.ClassUtils;
import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dag.GraphUtils;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.atlassian.util.concurrent.LazyReference;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Position;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Function;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.NoOp;

import static com.evbevex.fisheye.rep.impl.CommonSchema.*;

public abstract class CommonChangeSetDAO<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
    implements ChangeSetDAO<F, C> {
    /**
     * Built on first use by getProxyFactory and then reused for every lazy changeset; it stays
     * null until then.
     */
    private Factory proxyFactory;

    /**
     * Each method asks this handle for the current item space with dbh.get() rather than holding
     * one across calls.
     */
    protected final InfinityDbHandle dbh;
    /**
     * String tables that map changeset ids, comments, branch names and tags to numeric ids and
     * back; add is used where an id may need to be created, find where an entry is only looked up.
     */
    protected final T stringTables;
    protected final FileRevisionDAO<F> fileRevDAO;
    protected final LicenseEnforcer licenseEnforcer;

    /**
     * Set of every author name, filled from the E_AUTHOR_TO_REVID index on the first get; store
     * adds new authors to it only once it has been built.
     */
    private final LazyReference<Set<String>> authors = new LazyReference<Set<String>>() {
        @Override
        protected Set<String> create() throws Exception {
            return createAllAuthorsSet();
        }
    };

    /**
     * Copied from fileRevDAO in the constructor and set on every fully loaded changeset; it is
     * null when no fileRevDAO is given.
     */
    private String repName;

    /**
     * Graph walks tell changesets apart by this id rather than by object, because every lazy load
     * returns a new proxy instance.
     */
    private Function<C, String> changesetIdExtractor = new Function<C, String>() {
        public String apply(C changeset) {
            return changeset.getId();
        }
    };

    /**
     * Supplies edges for ancestor walks: it reads the stored parent ids from the parent index,
     * maps each through resolveParent and drops any that resolve to null, so stored gaps in the
     * chain are stepped over.
     */
    private Function<C, Collection<C>> changesetParentsProvider = new Function<C, Collection<C>>() {
        public Collection<C> apply(C changeset) {
            List<C> parents = new ArrayList<C>();
            List<String> parentIds = loadParentIds(changeset.getId());
            for (String parentId : parentIds) {
                parentId = resolveParent(parentId);
                if (parentId != null) {
                    parents.add(loadLazy(parentId));
                }
            }
            return parents;
        }
    };

    /**
     * Supplies edges for descendant walks in the same way from the child index; each child id also
     * goes through resolveParent and is dropped when that returns null.
     */
    private Function<C, Collection<C>> changesetChildrenProvider = new Function<C, Collection<C>>() {
        public Collection<C> apply(C changeset) {
            List<C> children = new ArrayList<C>();
            List<String> childIds = loadChildIds(changeset.getId());
            for (String childId : childIds) {
                childId = resolveParent(childId);
                if (childId != null) {
                    children.add(loadLazy(childId));
                }
            }
            return children;
        }
    };

    /**
     * Holds the per-state counters that updateIndexingState adjusts and
     * syncChangeSetCountsPerState overwrites.
     */
    private final RepositoryStatus repositoryStatus;

    public CommonChangeSetDAO(RepositoryStatus repositoryStatus, InfinityDbHandle dbh, T stringTables, FileRevisionDAO<F> fileRevDAO, LicenseEnforcer licenseEnforcer) {
        this.repositoryStatus = repositoryStatus;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.fileRevDAO = fileRevDAO;
        this.licenseEnforcer = licenseEnforcer;
        this.repName = fileRevDAO == null ? null : fileRevDAO.getRepName();
    }

    private Factory getProxyFactory() {
        if (proxyFactory == null) {
            // Index 1 picks C out of the type arguments <F, C, T> that the concrete subclass binds
            // on CommonChangeSetDAO, so the enhancer is built for the real changeset class.
            Class<C> changesetClazz = (Class<C>) ClassUtils.getTypeArguments(CommonChangeSetDAO.class, getClass()).get(1);
            // The interceptor passed here carries no changeset id; loadLazy gives each new
            // instance its own interceptor bound to an id.
            proxyFactory = ClassUtils.createEnhancer(changesetClazz, new LazyChangeSetInterceptor<F, C>(null, this));
        }
        return proxyFactory;
    }

    /**
     * When a subclass returns false, branch queries fall back to the descendant index
     * E_BRANCH_TO_DESCENDANT_CS_POSITION, and storePosition writes no E_BRANCH_TO_POSITION
     * entries.
     */
    public boolean supportsCreatedOnBranch() {
        return true;
    }

    /**
     * Builds a fresh attribute accessor for one changeset's numeric id on each call; nothing is
     * cached between calls.
     */
    protected EavEntityCu makeEav(long csStringId) throws DbException {
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, ChangeSetInfo.ENTITY, csStringId);
    }

    public List<String> getChangeSetIds() throws DbException {
        List<String> ids = new LinkedList<String>();
        _Cu cu = _Cu.alloc().append(ChangeSetInfo.ENTITY);
        int pl = cu.length();

        try {
            _ItemSpace db = dbh.get();
            while (db.next(cu, pl)) {
                long id = cu.longAt(pl);
                // After an id is read, the key is cut back to just past it and its suffix is
                // incremented. The next step then jumps over that changeset's attributes to the
                // next id, so each changeset appears once, in numeric-id order.
                cu.setLength(cu.skipLong(pl));
                cu.incrementSuffix(pl);
                // Numeric ids are turned back into changeset id strings before they are returned.
                ids.add(stringTables.changeSetIdDB.get(id));
            }

        } catch (IOException ex) {
            throw new DbException(ex);
        } finally {
            _Cu.dispose(cu);
        }
        return ids;
    }

    /**
     * load and getChangeSet both hand out the lazy proxy, or null for an unknown id.
     */
    public C load(String csid) throws DbException {
        return loadLazy(csid);
    }

    /**
     * Lazily load the changeset
     *
     * @param csid The ID of the changeset to load
     * @return The changeset with the given ID or <code>null</code> if non exists
     * @throws DbException Any DB error while loading.
     */
    protected C loadLazy(String csid) throws DbException {
        // The existence check runs first, so unknown ids give null instead of a proxy.
        if (exists(csid)) {
            // Each call makes a new proxy whose interceptor is bound to csid, so two loads of the
            // same id are different objects and must be compared by getId().
            return (C) getProxyFactory().newInstance(new Callback[]{new LazyChangeSetInterceptor<F, C>(csid, this), NoOp.INSTANCE});
        }

        return null;
    }

    /**
     * Load a non-lazy, full copy of the changest
     *
     * @param csid The changeset id of the changest to fetch
     * @return The changeset or <code>null</code> if no such changeset exists
     * @throws DbException Any exception while loading the changeset
     */
    public C loadNonLazy(String csid) throws DbException {
        try {
            long id = stringTables.changeSetIdDB.find(csid);

            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) return null;

            // createChangeSet is supplied by subclasses; loadAttributes then fills in every stored
            // field.
            C changeset = createChangeSet(csid);
            loadAttributes(eav, changeset);
            return changeset;
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public String getComment(long csdbid) throws DbException {
        try {
            EavEntityCu eav = makeEav(csdbid);
            if (!eav.exists()) return null;
            // A missing comment id reads as 0, which is passed straight to commentDB.get.
            return stringTables.commentDB.get(eav.getLong(ChangeSetInfo.A_COMMENT_ID, 0));
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    /**
     * Missing attributes fall back to defaults: date 0, author "no_author", and indexing state
     * UNKNOWN.
     */
    protected void loadAttributes(EavEntityCu eav, C changeset) throws DbException, IOException {
        changeset.setRepName(repName);
        changeset.setDate(eav.getLong(ChangeSetInfo.A_DATE, 0));
        changeset.setAuthor(eav.getString(ChangeSetInfo.A_AUTHOR, "no_author"));
        changeset.setComment(stringTables.commentDB.get(eav.getLong(ChangeSetInfo.A_COMMENT_ID, 0)));
        changeset.setBranches(eav.getStrings(stringTables.branchDB, ChangeSetInfo.A_BRANCHES));
        changeset.setBranchesContributedTo(eav.getStrings(stringTables.branchDB, ChangeSetInfo.A_ON_BRANCH));
        changeset.setNextCrossBranchCommits(eav.getStrings(stringTables.changeSetIdDB, ChangeSetInfo.A_NEXT_COMMITS));

        // A changeset with no stored position is left without one rather than failing.
        long[] posValue = eav.getLongArray(ChangeSetInfo.A_POSITION);
        if (posValue != null) {
            changeset.setPosition(new Position(posValue));
        }

        {
            // Parents keep their stored order. Each one is mapped through resolveParent, and an id
            // that cannot be resolved is kept as is with a warning, so the list still has one
            // entry per stored parent. For example, stored [a, b], where a is not stored and has
            // the single stored parent c, becomes [c, b].
            List<String> parentIds = eav.getStringsOrdered(stringTables.changeSetIdDB, ChangeSetInfo.A_PARENTS);
            List<String> resolvedIds = new ArrayList<String>();
            for (String parentId : parentIds) {
                String resolvedId = resolveParent(parentId);
                if (resolvedId == null) {
                    Logs.APP_LOG.warn("Cannot resolve changeset parent id " + parentId + " "
                        + "for changeset " + changeset.getId() + " in " + repName);
                    resolvedIds.add(parentId);
                } else {
                    resolvedIds.add(resolvedId);
                }
            }

            changeset.setParents(resolvedIds);
        }

        // Children come unchanged from the child index; unlike parents, they are not resolved.
        changeset.setChildren(loadChildIds(changeset.getId()));

        changeset.setTags(eav.getStrings(stringTables.tagDB, ChangeSetInfo.A_TAGS));

        long indexingStateValue =
            eav.getLong(ChangeSetInfo.A_INDEXING_STATE, ChangeSetIndexingState.UNKNOWN.getValue());
        // The state is stored as a long and narrowed to int before the lookup.
        changeset.setIndexingState(ChangeSetIndexingState.getState((int) indexingStateValue));

        Map<Long, Long> rawStateVersionMap =
            eav.getKeyValueMap(ChangeSetInfo.A_INDEXING_STATE_VERSION);
        // Versions are stored with state values as long keys and are turned back into states here;
        // for example {2L -> 7L} becomes {getState(2) -> 7}.
        Map<ChangeSetIndexingState, Long> stateVersionMap =
            new HashMap<ChangeSetIndexingState, Long>();
        for (Map.Entry<Long, Long> entry : rawStateVersionMap.entrySet()) {
            stateVersionMap.put(ChangeSetIndexingState.getState(entry.getKey().intValue()),
                entry.getValue());
        }
        changeset.setIndexingStateVersions(stateVersionMap);
    }

    public boolean exists(String csid) throws DbException {
        long id = stringTables.changeSetIdDB.find(csid);
        // Only a positive id from find counts as known. The changeset then exists if at least one
        // item lies under its ENTITY/id prefix.
        if (id > 0) {
            _Cu cu = _Cu.alloc(ChangeSetInfo.ENTITY).append(id);
            try {
                return dbh.get().first(cu, cu.length());
            } catch (IOException ex) {
                throw new DbException(ex);
            } finally {
                cu.dispose();
            }
        } else {
            return false;
        }
    }

    public void store(C changeset) throws DbException, LicensePolicyException {
        // The committer limit is checked before anything is written, so a LicensePolicyException
        // leaves the database unchanged.
        licenseEnforcer.validateCommitterLimit(changeset.getAuthor(), dbh);

        storeWithoutLimits(changeset);

        // The author cache is touched only once it has been built, so storing never triggers the
        // full author scan; an unbuilt cache is created from the database when it is first read.
        if (authors.isInitialized()) {
            authors.get().add(changeset.getAuthor());
        }

    }

    /**
     * Does the same work as store, but without the committer check and without updating the author
     * cache.
     */
    public void storeWithoutLimits(C changeset) throws DbException {
        try {
            String csid = changeset.getId();
            // add returns the numeric id, creating it when the changeset is new.
            long id = stringTables.changeSetIdDB.add(csid);

            EavEntityCu eav = makeEav(id);
            storeAttributes(eav, id, changeset);
            // This must follow storeAttributes, which assigns the position that
            // getPreviousChangeSet and isBefore rely on inside updateNextCrossBranchCommits.
            updateNextCrossBranchCommits(id, changeset);
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    // Records the cross-branch "next commit" links for a newly stored changeset: it takes over the next commits of the
    // changeset positioned just before it, plus that changeset's other children, and every changeset positioned
    // between its earliest parent and itself that is not one of its parents gets a link to it.
    private void updateNextCrossBranchCommits(long thisCsId, C changeset) throws DbException {
        List<String> parentIds = changeset.getParents();
        // Root changesets have no parents and get no cross-branch links.
        if (parentIds.isEmpty())
            return;

        // getEarliest skips parents that cannot be loaded; if none load, or the earliest has no
        // position, nothing is linked and only a warning is logged.
        C earliestParent = getEarliest(parentIds);
        if (earliestParent == null || earliestParent.getPosition() == null) {
            StringBuilder message = new StringBuilder("Could not determine position of earliest parent for changeset ").append(changeset.getId());
            if (earliestParent == null)
                message.append("; earliestParent == null");
            else
                message.append("; parent ").append(earliestParent.getId()).append(" has no position");
            Logs.APP_LOG.warn(message.toString());
            return;
        }

        _Cu cu = _Cu.alloc();
        _ItemSpace db = dbh.get();

        try {
            // prev is the changeset positioned just before this one in the whole repository, not
            // necessarily one of its parents.
            ChangeSet prev = getPreviousChangeSet(changeset);
            if (prev != null) {
                long prevCsId = stringTables.changeSetIdDB.find(prev.getId());
                _Cu fromCu = _Cu.alloc(ChangeSetInfo.ENTITY)
                    .append(prevCsId)
                    .append(ChangeSetInfo.A_NEXT_COMMITS);
                cu.clear().append(ChangeSetInfo.ENTITY).append(thisCsId).append(ChangeSetInfo.A_NEXT_COMMITS);
                // This changeset starts with all of prev's next-commit entries under its own id.
                db.copyFrom(cu, db, fromCu);
                fromCu.dispose();

                // prev's other children also become next commits of this changeset; this changeset
                // is skipped when it is one of them.
                for (String nextCommit : loadChildIds(prev.getId())) {
                    if (!nextCommit.equals(changeset.getId())) {
                        long nextCsId = stringTables.changeSetIdDB.find(nextCommit);
                        cu.clear().append(ChangeSetInfo.ENTITY).append(thisCsId).append(ChangeSetInfo.A_NEXT_COMMITS).append(nextCsId);
                        db.insert(cu);
                    }
                }
            }

            // Walks forward in position order from the earliest parent and stops at the first
            // changeset that is this one or not before it. For example, with the earliest parent
            // at P1, others at P2 and P3, this changeset at P4 and another at P5, only P2 and P3
            // get a link (parents excluded) and the walk ends at P4.
            for (C cs : getChangeSets(earliestParent)) {
                if (!cs.getId().equals(changeset.getId()) && cs.isBefore(changeset)) {
                    if (!parentIds.contains(cs.getId())) {
                        long prevCsId = stringTables.changeSetIdDB.find(cs.getId());
                        cu.clear().append(ChangeSetInfo.ENTITY).append(prevCsId).append(ChangeSetInfo.A_NEXT_COMMITS).append(thisCsId);
                        db.insert(cu);
                    }
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Writes only values taken from the changeset object; A_ON_BRANCH and A_NEXT_COMMITS are
     * maintained by other methods.
     */
    protected void storeAttributes(EavEntityCu eav, long csDbId, C changeset) throws DbException, IOException {
        eav.updateLong(ChangeSetInfo.A_DATE, changeset.getDate());
        eav.updateString(ChangeSetInfo.A_AUTHOR, changeset.getAuthor());
        eav.updateLong(ChangeSetInfo.A_COMMENT_ID, stringTables.commentDB.add(changeset.getComment()));
        eav.updateStrings(stringTables.branchDB, ChangeSetInfo.A_BRANCHES, changeset.getBranches());
        updateIndexingState(eav, changeset.getId(), changeset.getIndexingState());

        eav.updateStringsOrdered(stringTables.changeSetIdDB, ChangeSetInfo.A_PARENTS, changeset.getParents());
        eav.updateStrings(stringTables.tagDB, ChangeSetInfo.A_TAGS, changeset.getTags());

        // Both directions of each parent link are written, so loadParentIds and loadChildIds can
        // answer from either side.
        updateParentGraph(changeset.getId(), changeset.getParents());

        // A position is computed and indexed only when the changeset has none, so a changeset that
        // already carries its position keeps its place in the order.
        if (changeset.getPosition() == null) {
            Position position = determinePosition(changeset);
            changeset.setPosition(position);
            storePosition(eav, csDbId, changeset);
        }
    }

    /**
     * The old index entry is removed and its counter decremented before the new entry and counter
     * are added, so setting the same state again nets zero. The counters map must already hold an
     * entry for every state, because the result of get is used directly.
     */
    protected void updateIndexingState(EavEntityCu eav, String csid, ChangeSetIndexingState newState) throws IOException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try {
            // A value of -1 means no state has been stored yet, so there is no old index entry or
            // count to remove.
            int currentStateVal = eav.getInt(ChangeSetInfo.A_INDEXING_STATE, -1);
            if (currentStateVal != -1) {
                cu.append(E_INDEXING_STATE_TO_CSID).append(currentStateVal).append(csid);
                db.delete(cu);
                ChangeSetIndexingState currentState = ChangeSetIndexingState.getState(currentStateVal);
                repositoryStatus.getIndexingStateCounts().get(currentState).decrementAndGet();
            }

            cu.clear().append(E_INDEXING_STATE_TO_CSID).append(newState.getValue()).append(csid);
            db.insert(cu);
            repositoryStatus.getIndexingStateCounts().get(newState).incrementAndGet();
        } finally {
            cu.dispose();
        }
        // The attribute is written last, after the index and the counters.
        eav.updateLong(ChangeSetInfo.A_INDEXING_STATE, newState.getValue());
    }

    protected Position determinePosition(C changeset) throws DbException, IOException {
        // getLatest skips parents that cannot be loaded; when no parent loads, including for root
        // changesets, the position is chosen from the date alone.
        C youngestParent = getLatest(changeset.getParents());
        if (youngestParent != null) {
            return createPositionAfter(youngestParent, changeset.getDate());
        } else {
            return createPositionForDate(changeset.getDate());
        }
    }

    protected double getDateDistanceFraction(long before, long between, long after) {
        // Example: before 100, between 150, after 300 gives 50 / 200 = 0.25. Equal before and
        // after returns 0.0 instead of dividing by zero.
        return after != before ? ((double) (between - before)) / ((double) (after - before)) : 0.0;
    }

    /**
     * Searches forward from lowerLimitCs for the first changeset dated later than time. The new
     * position is placed between that changeset and the last one that was not newer, interpolated
     * by date; if no newer changeset is found, the position goes after the last one walked.
     */
    protected Position createPositionAfter(C lowerLimitCs, long time) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
        _Cu dateCu = _Cu.alloc();

        try {
            // Both dates start at time, so if the very next changeset is already newer the
            // fraction is (time - time) / (upper - time) = 0.
            long lowerLimitDate = time;
            long upperLimitDate = time;

            Position lowerLimit = lowerLimitCs.getPosition();
            Position upperLimit = null;

            int valueOffset = cu.length();
            // step onto the lower limit's own entry so that the loop starts after it
            lowerLimit.appendToCu(cu);
            db.next(cu, valueOffset);

            while (db.next(cu, valueOffset)) {
                int csoffset = valueOffset;
                // Finds the offset of the last long in the key, which holds the changeset's
                // numeric id; the values between valueOffset and it make up the position.
                while (cu.skipLong(csoffset) != cu.length())
                    csoffset = cu.skipLong(csoffset);

                upperLimit = new Position(cu, valueOffset, csoffset);

                long csid = cu.longAt(csoffset);
                dateCu.clear().append(ChangeSetInfo.ENTITY).append(csid).append(ChangeSetInfo.A_DATE);
                int dateOffset = dateCu.length();

                // Entries whose changeset has no stored date do not move the lower limit.
                if (!db.next(dateCu, dateOffset)) continue;

                upperLimitDate = dateCu.longAt(dateOffset);
                // Example: time 500 with following dates 400 and then 600. The lower limit moves
                // to the 400 entry, the loop stops at 600, and the fraction is (500 - 400) / (600
                // - 400) = 0.5.
                if (upperLimitDate > time) {
                    break;
                } else {
                    // The next changeset is not newer than the given time: move the lower limit up and keep going
                    lowerLimit = upperLimit;
                    lowerLimitDate = upperLimitDate;
                    upperLimit = null;
                    upperLimitDate = -1;
                }
            }

            if (upperLimit != null) {
                return Position.createBetween(lowerLimit, upperLimit,
                    getDateDistanceFraction(lowerLimitDate, time, upperLimitDate));
            } else {
                return Position.createAfter(lowerLimit);
            }
        } finally {
            cu.dispose();
            dateCu.dispose();
        }
    }

    /**
     * Walks the position index backwards from its end to find the latest changeset dated at or
     * before time and the one just after it, then places the new position between them.
     */
    protected Position createPositionForDate(long time) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
        _Cu dateCu = _Cu.alloc();

        try {
            long lowerLimitDate = time;
            long upperLimitDate = time;

            Position lowerLimit = null;
            Position upperLimit = null;

            int valueOffset = cu.length();
            // Infinity after the prefix puts the starting key past every entry, so the first
            // previous lands on the highest position.
            cu.appendInfinity();

            while (db.previous(cu, valueOffset)) {
                int csoffset = valueOffset;
                while (cu.skipLong(csoffset) != cu.length())
                    csoffset = cu.skipLong(csoffset);

                lowerLimit = new Position(cu, valueOffset, csoffset);

                long csid = cu.longAt(csoffset);
                dateCu.clear().append(ChangeSetInfo.ENTITY).append(csid).append(ChangeSetInfo.A_DATE);
                int dateOffset = dateCu.length();

                if (db.next(dateCu, dateOffset)) {
                    lowerLimitDate = dateCu.longAt(dateOffset);
                    if (lowerLimitDate <= time) {
                        break;
                    }
                }

                // The previous changeset is newer than the given time (or has no date): move the upper limit down
                // and keep going
                upperLimit = lowerLimit;
                upperLimitDate = lowerLimitDate;
                lowerLimit = null;
                lowerLimitDate = -1;
            }

            // There are four outcomes: between both limits; after the lower limit when nothing
            // newer exists; before the upper limit when every dated changeset is newer; or
            // Position.initial() when the index is empty.
            if (lowerLimit != null && upperLimit != null) {
                return Position.createBetween(lowerLimit, upperLimit,
                    getDateDistanceFraction(lowerLimitDate, time, upperLimitDate));
            } else if (lowerLimit != null) {
                return Position.createAfter(lowerLimit);
            } else if (upperLimit != null) {
                return Position.createBefore(upperLimit);
            } else {
                return Position.initial();
            }

        } finally {
            cu.dispose();
            dateCu.dispose();
        }
    }

    /**
     * Writes the position attribute and the position-to-changeset entry, plus one
     * branch-to-position entry per branch when supportsCreatedOnBranch holds; nothing is written
     * when the position is null.
     */
    protected void storePosition(EavEntityCu eav, long csid, C changeset) throws DbException, IOException {
        Position position = changeset.getPosition();
        if (position != null) {
            eav.updateLongArray(ChangeSetInfo.A_POSITION, position.getValue());

            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
            position.appendToCu(cu);
            // The numeric changeset id follows the position values;
            // getChangesetFromPostionToChangesetIndex and getChangeSetAtPosition read it back as
            // the value after the position.
            cu.append(csid);
            db.insert(cu);

            if (supportsCreatedOnBranch()) {
                for (String branch : changeset.getBranches()) {
                    long branchId = stringTables.branchDB.find(branch);
                    cu.clear().append(E_BRANCH_TO_POSITION).append(branchId);
                    position.appendToCu(cu);
                    db.insert(cu);
                }
            }
            cu.dispose();
        }
    }

    public List<String> loadParentIds(String csId) throws DbException {
        return loadChangesetIds(csId, E_CHANGESET_PARENTS);
    }

    public List<String> loadChildIds(String csId) throws DbException {
        return loadChangesetIds(csId, E_CHANGESET_CHILDREN);
    }

    /**
     * Returns the strings stored after entity/csId in key order; an id with no entries gives an
     * empty list.
     */
    private List<String> loadChangesetIds(String csId, _EntityClass entity) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            cu.append(entity).append(csId);
            int pl = cu.length();

            List<String> csIds = new ArrayList<String>();
            while (db.next(cu, pl))
                csIds.add(cu.stringAt(pl));

            return csIds;

        } catch (IOException ex) {
            throw new DbException(ex);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Follows single-parent chains past ids that are not stored until it reaches a stored
     * changeset, and returns null when such an id has no parent or several. For example, with
     * PARENT_RESOLUTION_LIMIT 3 and a chain of unstored ids A->B->C->D, it checks A, B and C, then
     * throws naming D without checking it.
     */
    public String resolveParent(String initialParentId) {
        String parentId = initialParentId;

        int count = 0;
        do {
            // A stored id resolves to itself at once.
            if (exists(parentId)) return parentId;

            List<String> parents = loadParentIds(parentId);

            if (parents.size() == 1) {
                parentId = parents.get(0);
            } else {
                if (parents.size() > 1) {
                    StringBuilder sb =
                        new StringBuilder("Multiple parents found for changeset '" + parentId + "':");
                    String sep = "";
                    for (String p : parents) {
                        sb.append(sep);
                        sb.append(p);
                        sep = ", ";
                    }
                    Logs.APP_LOG.warn(sb.toString());
                }
                return null;
            }
        }
        while (++count < FishEyeSysProps.PARENT_RESOLUTION_LIMIT);

        throw new IllegalStateException("Changeset '" + initialParentId +
            "' could not find a valid parent before reaching resolution limit of " +
            FishEyeSysProps.PARENT_RESOLUTION_LIMIT + "   " +
            "Reached '" + parentId + "'.  Use " + "fisheye.parent.resolution.limit" + " to increase limit.");
    }

    public Set<String> getAllAuthors() throws DbException {
        try {
            // Returns a copy, so callers cannot change the cache. The cache is backed by a
            // ConcurrentHashMap, so store can add to it while this copy is being made.
            return new HashSet<String>(authors.get());
        } catch (LazyReference.InitializationException ex) {
            throw new DbException(ex);
        }
    }

    private Set<String> createAllAuthorsSet() throws DbException {
        Set<String> authors = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            cu.append(E_AUTHOR_TO_REVID);

            int pl = cu.length();
            while (db.next(cu, pl)) {
                String author = cu.stringAt(pl);
                authors.add(author);

                int p2 = cu.skipString(pl);
                // Cutting the key back to just past the author and appending infinity makes the
                // next step jump over that author's remaining revision entries, so the loop takes
                // one step per distinct author.
                cu.setLength(p2).appendInfinity();
            }

        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            _Cu.dispose(cu);
        }

        return authors;
    }

    public void addTag(Tag tag) throws DbException {
        try {
            long id = stringTables.changeSetIdDB.find(tag.getChangesetId());
            EavEntityCu eav = makeEav(id);
            // Tags on unknown changesets are ignored without error.
            if (!eav.exists()) return;

            long tagid = stringTables.tagDB.add(tag.getName());
            // The tag id is added to the changeset's A_TAGS only if it is not already there.
            eav.addNoDupLong(ChangeSetInfo.A_TAGS, tagid);

            _Cu cu = _Cu.alloc().append(E_TAG_HEADS);
            cu.append(tagid);
            int pl = cu.length();
            cu.append(tag.getChangesetId());
            // The update from offset pl replaces whatever follows the tag id, so each tag keeps a
            // single head changeset, and adding an existing tag name to another changeset moves
            // the tag.
            dbh.get().update(cu, pl);
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public void removeTag(Tag tag) throws DbException {

        try {
            long id = stringTables.changeSetIdDB.find(tag.getChangesetId());
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) return;

            long tagid = stringTables.tagDB.find(tag.getName());
            // An unknown tag name (-1) leaves everything unchanged.
            if (tagid != -1) {
                eav.deleteLong(ChangeSetInfo.A_TAGS, tagid);
                _Cu cu = _Cu.alloc().append(E_TAG_HEADS).append(tagid);
                // The whole head entry for this tag id is removed, whichever changeset it pointed
                // at.
                dbh.get().deleteSubspace(cu);
            }
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public Tag getTag(String tagName) throws DbException {

        try {
            _ItemSpace db = dbh.get();

            long tagId = stringTables.tagDB.find(tagName);
            // Unknown tag names, and tags with no stored head, give null.
            if (tagId == -1) return null;

            _Cu cu = _Cu.alloc().append(E_TAG_HEADS);
            cu.append(tagId);
            String result = null;

            int pl = cu.length();
            if (db.next(cu, pl)) {
                result = cu.stringAt(pl);
            }
            return result != null ? new Tag(tagName, result) : null;
        }

        catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public Set<Tag> getAllTags() throws DbException {
        Set<Tag> result = new HashSet<Tag>();

        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(E_TAG_HEADS);

            int pl = cu.length();

            while (db.next(cu, pl)) {
                // Each entry is a tag id followed by the tagged changeset's id string; ids with no
                // name in tagDB are logged and skipped.
                long tagId = cu.longAt(pl);
                String tagName = stringTables.tagDB.get(tagId);
                String taggedCommit = cu.stringAt(cu.skipLong(pl));
                if (tagName != null) {
                    result.add(new Tag(tagName, taggedCommit));
                } else {
                    Logs.APP_LOG.warn("Could not resolve tag id " + tagId + " to a tag name");
                }
            }

            return result;
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    protected _EntityClass getCreatedOnBranchIndexEntityClass() {
        if (supportsCreatedOnBranch()) {
            return E_BRANCH_TO_POSITION;
        } else {
            return E_BRANCH_TO_DESCENDANT_CS_POSITION;
        }
    }

    public void markAsAncestorOfBranch(String csid, String branchName) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) return;

            // The branch name is added to branchDB if it is new.
            long branchId = stringTables.branchDB.add(branchName);
            // Index work happens only when the branch was newly added to A_ON_BRANCH, so marking
            // the same changeset twice does nothing more. A changeset without a position gets the
            // attribute but no index entry.
            if (eav.addNoDupLong(ChangeSetInfo.A_ON_BRANCH, branchId)) {
                long[] posValue = eav.getLongArray(ChangeSetInfo.A_POSITION);
                if (posValue != null) {
                    Position position = new Position(posValue);
                    _Cu cu = _Cu.alloc().append(E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);
                    position.appendToCu(cu);
                    if (!db.exists(cu)) {
                        db.insert(cu);
                    }
                }
            }
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public void unmarkAsAncestorOfBranch(String csid, String branchName) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) return;

            long branchId = stringTables.branchDB.add(branchName);
            // The mirror of markAsAncestorOfBranch: the index entry is removed only when the
            // branch was actually present in A_ON_BRANCH and the changeset has a position.
            if (eav.deleteLong(ChangeSetInfo.A_ON_BRANCH, branchId)) {
                long[] posValue = eav.getLongArray(ChangeSetInfo.A_POSITION);
                if (posValue != null) {
                    Position position = new Position(posValue);
                    _Cu cu = _Cu.alloc().append(E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);
                    position.appendToCu(cu);
                    if (db.exists(cu)) {
                        db.delete(cu);
                    }
                }
            }
        } catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    /**
     * Unmark all changesets as ancestor of branchName, returning a set of the changeset IDs of the CSes
     * affected.
     *
     * @param branchName The branch to unmark ancestry of.
     * @return The ids of the changesets which were modified by this operation.
     * @throws DbException If an error occurs accessing the database.
     */
    public Set<String> unmarkAllAsAncestorOfBranch(String branchName) throws DbException {
        Set<String> modifiedCsIds = new HashSet<String>();
        long branchId = stringTables.branchDB.find(branchName);
        // Unknown branch names give an empty set.
        if (branchId > 0) {
            try {
                _ItemSpace db = dbh.get();
                _Cu cu = _Cu.alloc().append(E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);

                int keyLength = cu.length();

                // Each index entry is deleted as it is read. Its position is then looked up in
                // E_POSITION_TO_CHANGESET to find the changeset at that position, which loses the
                // branch from its A_ON_BRANCH.
                while (db.next(cu, keyLength)) {
                    Position position = new Position(cu, keyLength);
                    db.delete(cu);

                    _Cu cu2 = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
                    position.appendToCu(cu2);
                    int valueOffset = cu2.length();

                    // Only the first changeset stored at that position is updated and reported.
                    if (db.next(cu2, valueOffset)) {
                        long csidkey = cu2.longAt(valueOffset);
                        modifiedCsIds.add(stringTables.changeSetIdDB.get(csidkey));

                        EavEntityCu eav = makeEav(csidkey);
                        eav.deleteLong(ChangeSetInfo.A_ON_BRANCH, branchId);
                    }
                }

            }
            catch (IOException ex) {
                throw new DbException(ex);
            }
        }
        return modifiedCsIds;
    }

    /**
     * Only adds links; existing links for csId are never removed here, so repeated stores add to
     * the graph.
     */
    public void updateParentGraph(String csId, List<String> parentIds) throws DbException {
        _Cu cu = _Cu.alloc();

        try {
            _ItemSpace db = dbh.get();

            for (String parentId : parentIds) {
                cu.clear().append(E_CHANGESET_PARENTS).append(csId).append(parentId);
                db.insert(cu);

                cu.clear().append(E_CHANGESET_CHILDREN).append(parentId).append(csId);
                db.insert(cu);
            }

        } catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            _Cu.dispose(cu);
        }
    }

    public List<String> resolveParents(List<String> parentIds) throws DbException {
        // The result has one entry per input, in the same order; ids that cannot be resolved stay
        // as null entries.
        List<String> resolvedIds = new ArrayList<String>(parentIds.size());
        for (String parentId : parentIds) {
            resolvedIds.add(resolveParent(parentId));
        }

        return resolvedIds;
    }

    // find greatest position csid that has this branch in its attributes
    public C getLatestChangesetOnBranchUpTo(String branchName, String csId, boolean inclusive) throws DbException {
        _Cu cu = _Cu.alloc();

        try {
            _ItemSpace db = dbh.get();

            long branchId = stringTables.branchDB.find(branchName);
            Position position = getPositionForChangeset(csId);
            // Returns null when the branch is unknown or the changeset has no stored position.
            if (branchId <= 0 || position == null) return null;

            cu.append(getCreatedOnBranchIndexEntityClass()).append(branchId);
            int valueOffset = cu.length();
            position.appendToCu(cu);

            // With inclusive set, infinity after the position lets previous land on the entry at
            // that position; without it, only earlier positions are found. For example, with
            // branch entries at P2, P5 and P7 and csId at P5, inclusive gives P5's changeset and
            // exclusive gives P2's.
            if (inclusive) cu.appendInfinity();

            if (!db.previous(cu, valueOffset))
                return null;

            return getChangeSetAtPosition(new Position(cu, valueOffset));

        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            cu.dispose();
        }
    }

    /**
     * Returns the first changeset stored at pos, or null when there is none.
     */
    private C getChangeSetAtPosition(Position pos) throws DbException {
        _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
        try {
            _ItemSpace db = dbh.get();
            pos.appendToCu(cu);
            int valueOffset = cu.length();
            if (!db.next(cu, valueOffset)) { return null; }
            long csid = cu.longAt(valueOffset);
            return loadLazy(stringTables.changeSetIdDB.get(csid));
        }
        catch (IOException ex) {
            throw new DbException(ex);
        } finally {
            cu.dispose();
        }
    }

    public Position getPositionForChangeset(String cs) throws DbException {
        long csid = stringTables.changeSetIdDB.find(cs);
        return getPositionForChangeset(csid);
    }

    public Position getPositionForChangeset(long csdbid) throws DbException {
        _Cu cu = _Cu.alloc().append(ChangeSetInfo.ENTITY).append(csdbid).append(ChangeSetInfo.A_POSITION);
        int valueOffset = cu.length();
        _ItemSpace db = dbh.get();
        try {
            // A changeset with no stored position gives null.
            if (!db.next(cu, valueOffset)) return null;
            return new Position(cu, valueOffset);
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            cu.dispose();
        }
    }

    public C getLatestChangesetOnBranch(String branchName) throws DbException {
        _Cu cu = _Cu.alloc();

        try {
            _ItemSpace db = dbh.get();

            long branchId = stringTables.branchDB.find(branchName);
            if (branchId <= 0) return null;

            cu.append(getCreatedOnBranchIndexEntityClass()).append(branchId);
            int valueOffset = cu.length();
            // Infinity after the branch prefix lets previous return the greatest position on the
            // branch, that is, its newest changeset.
            cu.appendInfinity();

            if (!db.previous(cu, valueOffset))
                return null;

            return getChangeSetAtPosition(new Position(cu, valueOffset));

        } catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            cu.dispose();
        }
    }

    public C getChangeSet(String csId) throws DbException {
        return loadLazy(csId);
    }

    public ListIterable<C> getChangeSets() throws DbException {
        return getChangeSets(null);
    }

    public ListIterable<C> getChangeSets(final ChangeSet startPosition) throws DbException {
        _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
        final int l = cu.length();
        // With a start changeset, the key begins at that changeset's position, which must be set;
        // without one, the iteration covers the whole position index.
        if (startPosition != null) {
            startPosition.getPosition().appendToCu(cu);
        }

        return new InfDbIterable<C>(dbh, cu, l) {
            public C getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                return getChangesetFromPostionToChangesetIndex(cu, elementOffset);
            }
        };
    }

    public ListIterable<C> getChangeSetsInState(final ChangeSetIndexingState state) throws DbException {
        _Cu cu = _Cu.alloc().append(E_INDEXING_STATE_TO_CSID).append(state.getValue());
        final int l = cu.length();

        return new InfDbIterable<C>(dbh, cu, l) {
            public C getElement(_Cu cu, int offset) throws IOException, DbException {
                // Elements are lazy changesets loaded from the csid string stored after the state
                // value.
                return loadLazy(cu.stringAt(offset));
            }
        };
    }

    /**
     * Counts each state by walking the state index and overwrites the shared counters so they
     * match it; every state must already have a counter in the map.
     */
    public void syncChangeSetCountsPerState() {
        ConcurrentMap<ChangeSetIndexingState, AtomicInteger> counts =
            repositoryStatus.getIndexingStateCounts();
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            for (ChangeSetIndexingState state : ChangeSetIndexingState.values()) {
                int count = 0;
                cu.clear().append(E_INDEXING_STATE_TO_CSID).append(state.getValue());
                int csidOffset = cu.length();

                while (db.next(cu, csidOffset)) {
                    count++;
                }

                counts.get(state).set(count);
            }
        } catch (IOException e) {
            throw new DbException("Error getting state counts: " + e.getMessage(), e);
        } finally {
            cu.dispose();
        }
    }

    private C getChangesetFromPostionToChangesetIndex(_Cu cu, int elementOffset) {
        int offset = elementOffset;
        // The changeset id is the last long in the key, and the loop steps over the position
        // values before it. For a key of prefix, p1, p2, csid, the offset ends on csid.
        while (cu.skipLong(offset) < cu.length())
            offset = cu.skipLong(offset);

        long csid = cu.longAt(offset);
        return loadLazy(stringTables.changeSetIdDB.get(csid));
    }

    public ListIterable<C> getChangeSetsOnBranch(String branchName, ChangeSet startPosition) throws DbException {
        // Uses the created-on-branch index, or the descendant index when supportsCreatedOnBranch
        // is false.
        return getChangeSetsForBranch(branchName, startPosition, getCreatedOnBranchIndexEntityClass());
    }

    public ListIterable<C> getChangeSetsInAncestryOfBranch(String branchName) throws DbException {
        return getChangeSetsForBranch(branchName, null, E_BRANCH_TO_DESCENDANT_CS_POSITION);
    }

    private ListIterable<C> getChangeSetsForBranch(String branchName, ChangeSet startPosition, _EntityClass indexEntity) throws DbException {
        long branchId = stringTables.branchDB.find(branchName);
        if (branchId > 0) {
            _Cu cu = _Cu.alloc().append(indexEntity).append(branchId);
            // keyLength stays at the branch prefix, so iteration never leaves this branch.
            final int keyLength = cu.length();
            if (startPosition != null) {
                startPosition.getPosition().appendToCu(cu);
                try {
                    _ItemSpace db = dbh.get();

                    // the start position might not be a changeset on this branch so lets find the next lowest value and use that
                    final boolean b = db.previous(cu, keyLength);
                    if (b) {
                        cu.appendInfinity();
                    } else {
                        // When nothing on the branch lies at or before the start position, the key
                        // is cut back to the bare branch prefix and iteration covers the whole
                        // branch.
                        cu.setLength(keyLength);
                    }
                }
                catch (IOException e) {
                    throw new DbException(e);
                }
            }

            return new InfDbIterable<C>(dbh, cu, keyLength) {
                public C getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                    Position pos = new Position(cu, elementOffset);
                    return getChangeSetAtPosition(pos);
                }
            };

        } else {
            // Unknown branch names give an empty iterable.
            return ListIterable.UTILS.emptyListIterable();
        }
    }

    // If there is an old branch that is not removed, its tip differs from the new tip, and the new tip is not
    // a descendant of the old tip, then the ref has "warped" and the branch memberships have to be rebuilt.
    private Set<String> clearOnBranchesIfRefWarped(Branch oldBranch, Branch newBranch) throws DbException {
        if (oldBranch != null
            && oldBranch.getLatestChangeSetId() != null
            && oldBranch.getState() != BranchState.REMOVED
            && !oldBranch.getLatestChangeSetId().equals(newBranch.getLatestChangeSetId())) {
            // Walks all descendants of the old tip breadth-first and stops as soon as it meets the
            // new tip.
            GraphIterator<C> it = iterateDescendants(oldBranch.getLatestChangeSetId());

            while (it.hasNext()) {
                C changeset = it.next();
                if (changeset.getId().equals(newBranch.getLatestChangeSetId())) {
                    //No need to do anything.  The branch was moved to some CS on the descendent branch!
                    return Collections.emptySet();
                }
            }

            Logs.APP_LOG
                .info("Branch " + oldBranch.getName() + " has been moved from "
                    + oldBranch.getLatestChangeSetId() + " to "
                    + newBranch.getLatestChangeSetId()
                    + ", which is not a descendant of its old value. Rebuilding branch memberships for the branch");
            // Every changeset marked for this branch is unmarked, and their ids are returned so
            // updateBranchAncestry can re-mark them from the new tip.
            return unmarkAllAsAncestorOfBranch(oldBranch.getName());

        } else {
            return Collections.emptySet();
        }
    }


    /**
     * True when the branch id is stored among the changeset's A_ON_BRANCH values.
     */
    private boolean contributesToBranch(long csId, long branchId) throws DbException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc(ChangeSetInfo.ENTITY)
            .append(csId).append(ChangeSetInfo.A_ON_BRANCH).append(branchId);
        try {
            return db.exists(cu);
        }
        catch (IOException e) {
            throw new DbException(e);
        }
        finally {
            cu.dispose();
        }
    }

    public Set<String> updateBranchAncestry(Branch oldBranch, Branch branch)
        throws DbException {
        // Starts from the ids cleared by a tip move that left the old tip's descendants, if any.
        Set<String> modifiedCsIds = new HashSet<String>(
            clearOnBranchesIfRefWarped(oldBranch, branch));
        if (branch != null && branch.getLatestChangeSetId() != null) {

            // Walks breadth-first from the new tip toward the roots and marks each changeset not
            // yet on the branch.
            GraphIterator<C> it = iterateAncestors(branch.getLatestChangeSetId());
            String branchName = branch.getName();
            long branchId = stringTables.branchDB.find(branchName);
            while (it.hasNext()) {
                C changeset = it.next();

                if (contributesToBranch(stringTables.changeSetIdDB
                    .find(changeset.getId()), branchId)) {
                    // A changeset already marked is not followed further, so its parents are not
                    // visited through it.
                    it.prune();
                } else {
                    // An id both cleared above and re-marked here ends with the membership it had,
                    // so it is dropped from the result; any other newly marked id is added.
                    if (!modifiedCsIds.remove(changeset.getId())) {
                        modifiedCsIds.add(changeset.getId());
                    }
                    markAsAncestorOfBranch(changeset.getId(), branchName);
                }
            }
        }
        return modifiedCsIds;
    }


    public GraphIterator<C> iterateAncestors(String csid) throws DbException {
        // Starts a breadth-first walk from the lazily loaded changeset, with edges from
        // changesetParentsProvider and identity by changeset id.
        return GraphUtils.iterateBreadthFirst(Collections
            .singleton(load(csid)), changesetParentsProvider, changesetIdExtractor);
    }

    public GraphIterator<C> iterateAncestors(Collection<String> csids) {
        List<C> changeSets = new ArrayList<C>();
        for (String csid : csids) {
            changeSets.add(load(csid));
        }
        return GraphUtils
            .iterateBreadthFirst(changeSets, changesetParentsProvider, changesetIdExtractor);
    }


    public GraphIterator<C> iterateDescendants(String csid) throws DbException {
        // The same walk in the other direction, with edges from changesetChildrenProvider.
        return GraphUtils
            .iterateBreadthFirst(Collections.singleton(load(csid)), changesetChildrenProvider,
                changesetIdExtractor);
    }

    /**
     * Get the earliest changeset from a changeset ID list
     *
     * @param csIds A list of changeset IDs; ids of missing changesets are skipped
     * @return The earliest of the set of changesets
     */
    private C getEarliest(List<String> csIds) throws DbException {
        return getEarliestOrLatest(csIds, false);
    }

    /**
     * Get the latest changeset from a changeset ID list
     *
     * @param csIds A list of changeset IDs
     * @return The latest of the set of changesets
     */
    private C getLatest(List<String> csIds) throws DbException {
        return getEarliestOrLatest(csIds, true);
    }

    /**
     * Changesets that cannot be loaded are logged at debug level and skipped. On ties, where
     * neither isAfter the other, the first one in the list is kept; an empty list or no loadable
     * ids gives null.
     */
    private C getEarliestOrLatest(List<String> csIds, boolean latest) throws DbException {
        C result = null;
        for (String csId : csIds) {
            C cs = load(csId);
            if (cs == null) {
                Logs.APP_LOG.debug("ChangeSet " + csId + " not found");
                continue;
            }
            if ((result == null) ||
                (latest && cs.isAfter(result)) ||
                (!latest && result.isAfter(cs))) {
                result = cs;
            }
        }
        return result;
    }

    public C getNextChangeSet(ChangeSet cs) {
        return getNextOrPreviousChangeSet(cs, true);
    }

    public C getPreviousChangeSet(ChangeSet cs) {
        return getNextOrPreviousChangeSet(cs, false);
    }

    private C getNextOrPreviousChangeSet(ChangeSet cs, boolean next) {
        // The key starts at cs's position; with cs null, next starts at the beginning of the index
        // and previous starts from infinity, so getPreviousChangeSet(null) is the newest changeset
        // overall.
        _Cu cu = _Cu.alloc().append(E_POSITION_TO_CHANGESET);
        final int l = cu.length();
        if (cs != null) {
            cs.getPosition().appendToCu(cu);
        } else if (!next) {
            cu.appendInfinity();
        }

        _ItemSpace db = dbh.get();
        try {
            while (next ? db.next(cu, l) : db.previous(cu, l)) {
                C result = getChangesetFromPostionToChangesetIndex(cu, l);
                // The walk can land on cs's own entry, which is skipped.
                if (cs == null || !result.getId().equals(cs.getId())) {
                    return result;
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return null;
    }

    /**
     * Returns the newest changeset on one branch from the created-on-branch index; null for
     * unknown branches or branches with no entries.
     */
    private C getTipChangeSet(String branch) {
        final _EntityClass indexEntity = getCreatedOnBranchIndexEntityClass();
        long branchId = stringTables.branchDB.find(branch);
        if (branchId > 0) {
            _Cu cu = _Cu.alloc().append(indexEntity).append(branchId);
            final int l = cu.length();
            cu.appendInfinity();

            _ItemSpace db = dbh.get();
            try {
                if (!db.previous(cu, l)) { return null; }
                Position pos = new Position(cu, l);
                return getChangeSetAtPosition(pos);
            } catch (IOException e) {
                throw new DbException(e);
            }
        } else {
            return null;
        }
    }

    public C getTipChangeSet(Set<String> branches) {
        // A null or empty set gives the newest changeset in the repository. Otherwise the result
        // is the newest branch tip by isAfter, skipping branches with no tip, or null when none
        // has one.
        if (branches == null || branches.isEmpty()) {
            return getPreviousChangeSet(null);
        } else {
            C result = null;
            for (Object branch : branches) {
                C branchTip = getTipChangeSet((String) branch);
                if (branchTip != null && (result == null || branchTip.isAfter(result))) {
                    result = branchTip;
                }
            }
            return result;
        }
    }

    public long getDbId(String csid) throws DbException {
        return stringTables.changeSetIdDB.find(csid);
    }

    /**
     * Reads the raw author attribute and returns null when none is stored, unlike loadAttributes,
     * which substitutes "no_author".
     */
    public String getAuthor(long csdbid) {
        _Cu cu = _Cu.alloc().append(ChangeSetInfo.ENTITY).append(csdbid).append(ChangeSetInfo.A_AUTHOR);
        int valueOffset = cu.length();
        _ItemSpace db = dbh.get();
        try {
            if (!db.next(cu, valueOffset)) return null;
            return cu.stringAt(valueOffset);
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            cu.dispose();
        }
    }

    public List<String> getBranches(long csdbid) {
        EavEntityCu eav = makeEav(csdbid);
        try {
            // null means the changeset does not exist, as opposed to an empty list of branches.
            if (!eav.exists()) return null;
            return eav.getStrings(stringTables.branchDB, ChangeSetInfo.A_BRANCHES);
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<String> getBranchesContributedTo(long csdbid) {
        EavEntityCu eav = makeEav(csdbid);
        try {
            if (!eav.exists()) return null;
            return eav.getStrings(stringTables.branchDB, ChangeSetInfo.A_ON_BRANCH);
        } catch (IOException e) {
            throw new DbException(e);

        }
    }

    public Date getDateValue(long csdbid) {
        _Cu cu = _Cu.alloc().append(ChangeSetInfo.ENTITY).append(csdbid).append(ChangeSetInfo.A_DATE);
        int valueOffset = cu.length();
        _ItemSpace db = dbh.get();
        try {
            // The stored long is used as epoch milliseconds; null when no date is stored.
            if (!db.next(cu, valueOffset)) return null;
            return new Date(cu.longAt(valueOffset));
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
        finally {
            cu.dispose();
        }
    }

    /**
     * Gets the overall indexing state stored for the changeset.
     *
     * @param csid Get changeset indexing status for this
     * @return The stored changeset state, or UNKNOWN if none is stored
     */
    public ChangeSetIndexingState getIndexingState(String csid) {
        try {
            long id = stringTables.changeSetIdDB.add(csid);
            EavEntityCu eav = makeEav(id);
            long indexingStateValue =
                eav.getLong(ChangeSetInfo.A_INDEXING_STATE, ChangeSetIndexingState.UNKNOWN.getValue());
            return ChangeSetIndexingState.getState((int) indexingStateValue);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Explicitly set the indexing state for this changeset, regardless of the state it was previously in.
     *
     * @param csid          The changeset to set the indexing state for
     * @param indexingState The new indexing state
     */
    public void setIndexingState(String csid, ChangeSetIndexingState indexingState) {
        try {
            long id = stringTables.changeSetIdDB.add(csid);
            EavEntityCu eav = makeEav(id);
            // Goes through updateIndexingState, so the state index and the counters follow the
            // change.
            updateIndexingState(eav, csid, indexingState);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Update the indexing state for this changeset.  This call returns regardless of the state that the state
     * was previously set in.
     *
     * @param csid              The changeset to set the indexing state for
     * @param handlerVersion    The version of the handler used to index the changeset.
     * @param newIndexingHandlerState The new indexing state.
     */
    public void updateIndexingState(String csid, long handlerVersion,
                                    ChangeSetIndexingState newIndexingHandlerState) {
        try {
            long id = stringTables.changeSetIdDB.add(csid);
            EavEntityCu eav = makeEav(id);

            // The version is recorded under the new state's value before the state itself changes.
            eav.updateKeyedValue(ChangeSetInfo.A_INDEXING_STATE_VERSION, newIndexingHandlerState.getValue(), handlerVersion);
            updateIndexingState(eav, csid, newIndexingHandlerState);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Record the handler version used for the given indexing state of this changeset, without changing the
     * changeset's indexing state.
     *
     * @param csid              The changeset to record the handler version for
     * @param state             The indexing state the version belongs to.
     * @param handlerVersion    The version of the handler used to index the changeset.
     */
    public void setIndexingStateVersion(String csid, ChangeSetIndexingState state, long handlerVersion) {
        try {
            long id = stringTables.changeSetIdDB.add(csid);
            EavEntityCu eav = makeEav(id);

            eav.updateKeyedValue(ChangeSetInfo.A_INDEXING_STATE_VERSION, state.getValue(), handlerVersion);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public int getRevisionCount(String csid) {
        // Gives 0 for a null csid or when no count is stored; the count is stored as a long and
        // narrowed to int.
        if (csid != null) {
            try {
                _Cu cu = _Cu.alloc();
                cu.append(E_CSID_TO_REV_COUNT).append(csid);
                int cuLength = cu.length();
                if (!dbh.get().next(cu, cuLength)) { return 0; }
                return (int) cu.longAt(cuLength);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
        return 0;
    }

    public void setRevisionCount(String csid, int count) {
        try {
            _Cu cu = _Cu.alloc();
            cu.append(E_CSID_TO_REV_COUNT).append(csid);
            int countOffset = cu.length();
            cu.append(count);
            // The update from countOffset replaces any earlier count for this changeset.
            dbh.get().update(cu, countOffset);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Long getChangesetHandlerVersion(String csid, ChangeSetIndexingState state) {
        try {
            long id = stringTables.changeSetIdDB.add(csid);
            EavEntityCu eav = makeEav(id);

            long key = state.getValue();
            Map<Long, Long> stateVersionMap = eav.getKeyValueMap(ChangeSetInfo.A_INDEXING_STATE_VERSION);
            // null when no version has been recorded for that state.
            return stateVersionMap.get(key);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Collects up to limit distinct long keys of the given index, starting at start and walking upwards, or
     * downwards when reverse is set.
     */
    protected LongLinkedOpenHashSet getLongIndexKeysWithLimit(_EntityClass entityClass, long start, long limit, boolean reverse) {
        LongLinkedOpenHashSet result = new LongLinkedOpenHashSet();
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try {
            cu.append(entityClass);
            int pl = cu.length();
            if (reverse) {
                // Forward iteration starts from start - 1 plus infinity, so next lands on the
                // first key at or above start; reverse starts from start plus infinity, so
                // previous lands on the first key at or below start. With start 10, forward gives
                // 10, 11 and so on, and reverse gives 10, 9 and so on.
                cu.append(start).appendInfinity();
            } else {
                cu.append(start - 1).appendInfinity();
            }
            while (reverse ? db.previous(cu, pl) : db.next(cu, pl)) {
                long csid = cu.longAt(pl);
                result.add(csid);
                // Stops once limit distinct keys are collected; repeated keys do not grow the set.
                // Because the check follows the add, a limit of 0 or less still returns one key.
                if (result.size() < limit) {
                    continue;
                } else {
                    return result;
                }

            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        return result;
    }

    public FileRevisionDAO<F> getFileRevDAO() {
        return fileRevDAO;
    }
}
