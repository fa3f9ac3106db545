/*
 * Stores change sets in the Infinity DB item space and answers queries over them. Each change
 * set's attributes sit in an EAV entity keyed by a numeric id taken from the string tables, while
 * separate index subspaces map positions to change sets, branches to positions, tags to heads, and
 * change sets to their raw parents and children. Storing computes a position from parent and date
 * order, writes it into the position indexes, and links the new commit into the next-commit lists
 * of its neighbours. Loading hands out cglib proxies whose interceptor holds this DAO. Branch
 * membership is kept up to date by breadth-first walks over the ancestor and descendant graphs.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.ClassUtils;
import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dag.GraphUtils;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.atlassian.util.concurrent.LazyReference;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Position;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

/**
 * DAO for a change set type.
 * <p>
 * The attributes of a change set are stored in a ChangeSetInfo eav inside the Infinity DB.
 */
public abstract class CommonChangeSetDAO<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        implements ChangeSetDAO<F, C> {

    /**
     * Lazily built set of all authors found in the author index of the repository.
     */
    private final LazyReference<Set<String>> authors =
            new LazyReference<Set<String>>() {
                @Override
                protected Set<String> create() throws Exception {
                    // Runs only on the first get(). After that, store() adds each new author to
                    // the built set, so the cache stays in step without another index scan.
                    return createAllAuthorsSet();
                }
            };


    /**
     * Built lazily by getProxyFactory and reused; loadLazy calls newInstance on it with a fresh
     * interceptor for each changeset.
     */
    private Factory proxyFactory;
    /**
     * Copied into every changeset that loadAttributes fills; it is null when the DAO was built
     * without a file revision DAO.
     */
    private String repName;


	/**
	 * create a changeset DAO.
	 *
	 * @param dbh the handle to where the change sets are stored
	 * @param fileRevDAO the file revision DAO of the repository; may be null
	 */
	public CommonChangeSetDAO(InfinityDbHandle dbh, T stringTables, FileRevisionDAO<F> fileRevDAO, LicenseEnforcer licenseEnforcer) {

		this.dbh = dbh;
		// Supplies the id tables (changeset ids, comments, branches, tags) from which every key in
		// this class is built.
		this.stringTables = stringTables;
		this.fileRevDAO = fileRevDAO;
        this.licenseEnforcer = licenseEnforcer;

        // Read once here, so later loads never go back to the file revision DAO for the name.
        this.repName = fileRevDAO == null ? null : fileRevDAO.getRepName();
	}

    private Factory getProxyFactory() {
        if (proxyFactory == null) {
            // Index 1 picks the second type argument, C, as the concrete subclass binds it, so the
            // proxy subclasses the real changeset type. This needs getClass() to be a subclass
            // that fixes the type arguments.
            Class<?> changesetClazz = ClassUtils.getTypeArguments(CommonChangeSetDAO.class, getClass()).get(1);
            // The interceptor given here carries a null id and only serves to create the factory.
            // Each proxy later gets its own interceptor through newInstance.
            proxyFactory = (Factory) Enhancer.create(changesetClazz, new LazyChangeSetInterceptor<C>(null, this));
        }
        return proxyFactory;
    }

    /**
     * Whether changesets are indexed by the branches they were created on.
     */
    protected boolean supportsCreatedOnBranch() {
        // A subclass returning false makes getCreatedOnBranchIndexEntityClass fall back to the
        // descendant index and stops storePosition from writing created-on entries.
        return true;
    }

	protected EavEntityCu makeEav(long csid) throws DbException {
		// The item space is fetched from the handle on every call rather than cached.
		_ItemSpace db = dbh.get();
		return new EavEntityCu(db, CommonSchema.ChangeSetInfo.ENTITY, csid);
	}

	public List<String> getChangeSetIds() throws DbException {
		List<String> ids = new LinkedList<String>();
		// Keys under E_CHANGESET start with the numeric changeset id; pl marks where that id
		// begins.
		_Cu cu = _Cu.alloc().append(CommonSchema.E_CHANGESET);
		int pl = cu.length();
		try {
			_ItemSpace db = dbh.get();
			while (db.next(cu, pl)) {
				long id = cu.longAt(pl);
				// The key is cut back to just the id and its suffix is incremented, so the next
				// call skips any further entries under the same id. Each id is therefore listed
				// once.
				cu.setLength(cu.skipLong(pl));
				cu.incrementSuffix(pl);
				// Numeric ids are mapped back to their string form, in the order the scan yields
				// them.
				ids.add(stringTables.changeSetIdDB.get(id));
			}
		} catch (IOException e) {
			// IOExceptions from the store are wrapped in DbException here and throughout the
			// class.
			throw new DbException(e);
		} finally {
			// Disposed in finally, so the key is released on both the normal and the failing path.
			_Cu.dispose(cu);
		}
		return ids;
	}

    public C load(String csid) throws DbException {
        // Returns a lazy proxy, not a populated object; loadNonLazy reads every attribute up
        // front.
        return loadLazy(csid);
    }

    protected C loadLazy(String csid) throws DbException {
        // A changeset that does not exist yields null rather than a proxy, so callers must
        // null-check. The existence test costs one store lookup per load.
        if (exists(csid)) {
            // Each proxy gets its own interceptor holding the string id and this DAO.
            return (C) getProxyFactory().newInstance(new LazyChangeSetInterceptor<C>(csid, this));
        } else {
            return null;
        }
    }

    public C loadNonLazy(String csid) throws DbException {
        try {
			// Only looks up the numeric id; unlike storeWithoutLimits it never adds one.
			long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            // No ChangeSetInfo entries for the id means no changeset, which is reported as null.
            if (!eav.exists()) return null;
            // The subclass supplies the concrete object. loadAttributes then fills the common
            // fields and can be overridden to add fields specific to the type.
            C changeset = createChangeSet(csid);
            loadAttributes(eav, changeset);
            return changeset;
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns the comment on the given changeset without loading the changeset itself.
     * @param csid changeset id
     * @return the comment, or null if the changeset does not exist
     */
    public String getComment(String csid) throws DbException {
        try {
			long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) return null;
            // The comment text lives once in the comment table, and the EAV keeps only its id. A
            // missing id defaults to 0.
            return stringTables.commentDB.get(eav.getLong(CommonSchema.ChangeSetInfo.A_COMMENT_ID, 0));
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

	protected void loadAttributes(EavEntityCu eav, C changeset) throws DbException, IOException {

        // Every loaded changeset is stamped with the repository name captured at construction.
        changeset.setRepName(repName);
        changeset.setDate(eav.getLong(CommonSchema.ChangeSetInfo.A_DATE, 0));
        changeset.setAuthor(eav.getString(CommonSchema.ChangeSetInfo.A_AUTHOR, null));
        changeset.setComment(stringTables.commentDB.get(eav.getLong(CommonSchema.ChangeSetInfo.A_COMMENT_ID, 0)));
        // These are two distinct attributes. A_BRANCHES holds the branches the changeset was
        // created on, and A_ON_BRANCH holds the branches it is an ancestor of, which
        // markAsAncestorOfBranch and unmarkAsAncestorOfBranch maintain.
        changeset.setBranches(eav.getStrings(stringTables.branchDB, CommonSchema.ChangeSetInfo.A_BRANCHES));
        changeset.setBranchesContributedTo(eav.getStrings(stringTables.branchDB, CommonSchema.ChangeSetInfo.A_ON_BRANCH));
        // These are the ids that updateNextCrossBranchCommits writes, mapped back through the
        // changeset id table.
        changeset.setNextCrossBranchCommits(eav.getStrings(stringTables.changeSetIdDB, CommonSchema.ChangeSetInfo.A_NEXT_COMMITS));
        final long[] posValue = eav.getLongArray(CommonSchema.ChangeSetInfo.A_POSITION);
        // Without a stored position, the changeset's position is left unset.
        if (posValue != null) {
            changeset.setPosition(new Position(posValue));
        }


        // The ordered read keeps parents in the order storeAttributes wrote them.
        List<String> parentIds = eav.getStringsOrdered(stringTables.changeSetIdDB, CommonSchema.ChangeSetInfo.A_PARENTS);
        List<String> resolvedIds = new ArrayList<String>();
        for (String parentId : parentIds) {
            // parents are stored as raw ids and resolved at load time
            final String resolvedId = resolveParent(parentId);
            // An unresolvable parent is kept under its raw id, so the list keeps its length and
            // order; only a warning is logged.
            if (resolvedId == null) {
            	Logs.APP_LOG.warn("Cannot resolve changeset parent id " + parentId + " for changeset " + changeset.getId());
                resolvedIds.add(parentId);
            }
            else {
                resolvedIds.add(resolvedId);
            }
        }
        changeset.setParents(resolvedIds);
        // Children are not an EAV attribute. They come from the E_CHANGESET_CHILDREN index that
        // updateParentGraph builds.
        changeset.setChildren(loadChildIds(changeset.getId()));

        changeset.setTags(eav.getStrings(stringTables.tagDB, CommonSchema.ChangeSetInfo.A_TAGS));
	}

	public boolean exists(String csid) throws DbException {

        long id = stringTables.changeSetIdDB.find(csid);
		// Only a positive id is looked up; any other value counts as absent without touching the
		// store.
		if (id > 0) {
            _Cu cu = _Cu.alloc(CommonSchema.ChangeSetInfo.ENTITY).append(id);
            try {
            	// True when any entry exists under the ChangeSetInfo entity for this id.
            	return dbh.get().first(cu, cu.length());
			} catch (IOException e) {
				throw new DbException(e);
			} finally {
				cu.dispose();
			}
		}
		else {
			return false;
		}
	}

    /**
     * Stores the changeset after checking the committer limit.
     *
     * @param changeset the value object to create in the database
     */
    public void store(C changeset) throws DbException, LicensePolicyException {
        // Runs before anything is written, so a changeset rejected by the committer limit leaves
        // the store untouched.
        licenseEnforcer.validateCommitterLimit(changeset.getAuthor(), dbh);
        storeWithoutLimits(changeset);
        // The cache is only updated once it has been built. The set is concurrent, so this add can
        // run alongside readers copying it in getAllAuthors.
        if (authors.isInitialized()) {
            authors.get().add(changeset.getAuthor());
        }
    }

    /**
     * Store changeset ignoring limits. Client code should usually use {@link #store} to ensure limits are
     * checked.
     */
    public void storeWithoutLimits(C changeset) throws DbException {
        try {
            String csid = changeset.getId();
            // add yields the numeric id used in every key that is written below for this
            // changeset.
            long id = stringTables.changeSetIdDB.add(csid);

            EavEntityCu eav = makeEav(id);

            // Attributes must be written first: storeAttributes assigns the position, and
            // updateNextCrossBranchCommits needs it to find the previous changeset and to walk
            // forward from the earliest parent.
            storeAttributes(eav, id, changeset);
            updateNextCrossBranchCommits(id, changeset);

        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    private void updateNextCrossBranchCommits(long thisCsId, C changeset) throws DbException {
        List<String> parentIds = changeset.getParents();
        // A root commit has no earlier commit to link to, so nothing is written.
        if (parentIds.isEmpty()) {
            // nothing to do for a repo root
            return;
        }

        // Loads each parent and keeps the earliest one; parents that do not load are skipped.
        C earliestParent = getEarliest(parentIds);
        // Without a positioned earliest parent the walk has no starting point, so the else branch
        // only logs a warning.
        if (earliestParent != null && earliestParent.getPosition() != null) {
            // now step through all changesets between the parent and this changeset, and add them as 'next commits'
            // of the previous commit on their branch.
            _Cu cu = _Cu.alloc();
            _ItemSpace db = dbh.get();
            try {
                // The previous changeset is the one just before this changeset in the global
                // position order, whatever its branch.
                ChangeSet prev = getPreviousChangeSet(changeset);
                if (prev != null) {
                    // The numeric id of the previous commit addresses its A_NEXT_COMMITS entries,
                    // which are copied below.
                    final long prevCsId = stringTables.changeSetIdDB.find(prev.getId());

                    // The next commits of the new commit are built as:
                    // branch commits  = prevBranchCommits U prevChildren
                    //
                    // prevBranchCommits are inherited as a base state.
                    // prevChildren are children of the previous commit
                    // and may not have the current commit as a parent.

                    // insert prevBranchCommits to the new commit (inheritance)
                    _Cu fromCu = _Cu.alloc(CommonSchema.ChangeSetInfo.ENTITY).append(prevCsId).append(CommonSchema.ChangeSetInfo.A_NEXT_COMMITS);

                    cu.clear().append(CommonSchema.ChangeSetInfo.ENTITY).append(thisCsId).append(CommonSchema.ChangeSetInfo.A_NEXT_COMMITS);
                    db.copyFrom(cu, db, fromCu);
                    fromCu.dispose();

                    // get the children of the previous commit and add them
                    for (final String nextCommit : loadChildIds(prev.getId())) {
                        // Skips this commit, which may itself be one of prev's children, so it
                        // never lists itself as its own next commit.
                        if (!nextCommit.equals(changeset.getId())) {
                            final long nextCsId = stringTables.changeSetIdDB.find(nextCommit);
                            cu.clear().append(CommonSchema.ChangeSetInfo.ENTITY).append(thisCsId)
                                    .append(CommonSchema.ChangeSetInfo.A_NEXT_COMMITS).append(nextCsId);
                            db.insert(cu);
                        }
                    }
                }

                // go through changesets from the earliest parent to the current changeset and add all non-parent changesets as cross-branch commits
                final Iterable<C> changeSets = getChangeSets(earliestParent);
                // Iterates in position order, starting from the earliest parent's position.
                for (final C cs : changeSets) {
                    // Stops at this commit or at the first changeset not before it, so only
                    // commits between the earliest parent and this one are touched.
                    if (cs.getId().equals(changeset.getId()) || !cs.isBefore(changeset)) {
                        break;
                    }

                    // don't add parent commits as cross branch commits
                    if (!parentIds.contains(cs.getId())) {
                        // Each such changeset gets this commit added to its own next-commit list.
                        // Example: earliest parent P at position 1, this commit C at 4 and a side
                        // commit S at 2; S receives C, while P, being a parent, does not.
                        final long prevCsId = stringTables.changeSetIdDB.find(cs.getId());

                        cu.clear().append(CommonSchema.ChangeSetInfo.ENTITY).append(prevCsId).append(CommonSchema.ChangeSetInfo.A_NEXT_COMMITS).append(thisCsId);
                        db.insert(cu);
                    }
                }
            }
            catch (IOException e) {
                throw new DbException(e);
            } finally {
                cu.dispose();
            }
        } else {
            // The warning says which condition failed: no parent could be loaded, or the earliest
            // parent has no position.
            StringBuilder message =
                new StringBuilder("Could not determine position of earliest parent for changeset ").append(changeset.getId());
            if (earliestParent == null) {
                message.append("; earliestParent == null");
            } else {
                message.append("; parent ").append(earliestParent.getId()).append(" has no position");
            }
            Logs.APP_LOG.warn(message.toString());
        }
    }

    protected void storeAttributes(EavEntityCu eav, long csid, C changeset) throws DbException, IOException {
        eav.updateLong(CommonSchema.ChangeSetInfo.A_DATE, changeset.getDate());
        eav.updateString(CommonSchema.ChangeSetInfo.A_AUTHOR, changeset.getAuthor());
        // commentDB.add returns the id stored under A_COMMENT_ID, which loadAttributes and
        // getComment map back to text.
        eav.updateLong(CommonSchema.ChangeSetInfo.A_COMMENT_ID, stringTables.commentDB.add(changeset.getComment()));
        eav.updateStrings(stringTables.branchDB, CommonSchema.ChangeSetInfo.A_BRANCHES, changeset.getBranches());

        // Parents are stored as raw ids, in order. Loading maps them through resolveParent.
        eav.updateStringsOrdered(stringTables.changeSetIdDB, CommonSchema.ChangeSetInfo.A_PARENTS, changeset.getParents());

        eav.updateStrings(stringTables.tagDB, CommonSchema.ChangeSetInfo.A_TAGS, changeset.getTags());

        // Writes the parent and child index entries that loadChildIds, loadParentIds and
        // resolveParent read.
        updateParentGraph(changeset.getId(), changeset.getParents());

        // Only a changeset without a position gets one computed and indexed. One that already
        // carries a position is neither repositioned nor written to the position indexes here.
        if (changeset.getPosition() == null) {
            Position position = determinePosition(changeset);
            changeset.setPosition(position);

            // csid is the numeric id, which storePosition appends after the position in the
            // position index.
            storePosition(eav, csid, changeset);
        }
    }

    protected Position determinePosition(C changeset) throws DbException, IOException {
        // With parents, the new commit is placed after its latest parent and then among later
        // commits by date; a root commit is placed purely by date.
        C youngestParent = getLatest(changeset.getParents());
        if (youngestParent != null) {
            return createPositionAfter(youngestParent, changeset.getDate());
        } else {
            return createPositionForDate(changeset.getDate());
        }
    }

    /**
     * Interpolates the ratio of the distance between "before" and between an "after" date. If the "before" and "after" dates
     * are the same then the distance is zero.
     *
     * @param before    time of the lower limit
     * @param between   the time that is to be interpolated
     * @param after     time of the upper limit
     * @return the distance of the interpolated time between the lower and upper limits
     */
    protected double getDateDistanceFraction(long before, long between, long after) {
        // Equal limits would divide by zero, hence 0.0. Example: before=100, between=130,
        // after=200 gives 30/100 = 0.3. Values outside the limits are not clamped: between=250
        // gives 1.5.
        if (after != before) {
            return (((double) (between - before)) / ((double) (after - before)));
        }
        return 0.0;
    }

    protected Position createPositionAfter(C lowerLimitCs, long time) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        // Keys in E_POSITION_TO_CHANGESET are the position components followed by the numeric
        // changeset id, as storePosition writes them.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);

        final _Cu dateCu = _Cu.alloc();

        try {
            // lowerLimitDate starts at time, not at the parent's date. So if the first changeset
            // after the parent is already later than time, the fraction is (time - time) / (upper
            // - time) = 0.
            long lowerLimitDate = time;
            long upperLimitDate = time;

            Position lowerLimit = lowerLimitCs.getPosition();
            Position upperLimit = null;

            int valueOffset = cu.length();
            lowerLimit.appendToCu(cu);
            // This call lands on the lower limit's own entry, since that key extends the bare
            // position, so the loop's first next() moves past it.
            db.next(cu, valueOffset);   // move iterator to lowerLimit changeset (TODO: can we start on lowerLimit instead?)

            int csoffset;

            /* Walk forward from the lower limit until a changeset dated later than the given time is found;
               the new position lies between it and the last changeset before it. If there is no such
               changeset, the new position lies after the last one.
             */
            while (db.next(cu, valueOffset)) {
                // Steps over longs until only the last is left. The last component is the
                // changeset id, and everything from valueOffset up to it is the position.
                csoffset = valueOffset;
                while (cu.skipLong(csoffset) != cu.length()) {
                    csoffset = cu.skipLong(csoffset);
                }

                // The position is built from the components between valueOffset and csoffset,
                // excluding the changeset id.
                upperLimit = new Position(cu, valueOffset, csoffset);

                final long csid = cu.longAt(csoffset);
                dateCu.clear().append(CommonSchema.ChangeSetInfo.ENTITY).append(csid).append(CommonSchema.ChangeSetInfo.A_DATE);
                csoffset = dateCu.length();

                // If no date is stored, upperLimit stays set and the loop simply moves on to the
                // next entry.
                if (db.next(dateCu, csoffset)) {
                    upperLimitDate = dateCu.longAt(csoffset);


                    // Only a strictly later date stops the walk. A changeset dated exactly at time
                    // becomes the new lower limit, so ties are placed after existing commits.
                    if (upperLimitDate > time) {
                        break;
                    }

                    /* this changeset is not later than the given time, so it becomes the new lower limit
                       and the search continues.
                     */
                    lowerLimit = upperLimit;
                    lowerLimitDate = upperLimitDate;
                    upperLimit = null;
                    upperLimitDate = -1;
                }
            }

            // Example: lower date 100, upper date 200, time 150 gives a fraction of 0.5 for
            // createBetween. Running off the end of the index places the new position after the
            // last changeset not later than time.
            if (upperLimit != null) {
                return Position.createBetween(lowerLimit, upperLimit, getDateDistanceFraction(lowerLimitDate, time, upperLimitDate));
            } else {
                return Position.createAfter(lowerLimit);
            }
        } finally {
            cu.dispose();
            dateCu.dispose();
        }
    }

    protected Position createPositionForDate(long time) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);

        final _Cu dateCu = _Cu.alloc();

        try {
            long lowerLimitDate = time;
            long upperLimitDate = time;
            Position lowerLimit = null;
            Position upperLimit = null;
            int valueOffset = cu.length();
            // Appending infinity makes the first previous() land on the highest position in the
            // index.
            cu.appendInfinity();


            /* step backwards through all previous changesets and stop at the first changeset
                whose date is older or equal to the given date.
             */
            while (db.previous(cu, valueOffset)) {
                int csoffset = valueOffset;
                while (cu.skipLong(csoffset) != cu.length()) { // move until we arrive behind the eav cs-id reference
                    csoffset = cu.skipLong(csoffset);
                }
                lowerLimit = new Position(cu, valueOffset, csoffset);

                // The numeric changeset id is the last component, and its date is read from the
                // EAV.
                final long csid = cu.longAt(csoffset);
                dateCu.clear().append(CommonSchema.ChangeSetInfo.ENTITY).append(csid).append(CommonSchema.ChangeSetInfo.A_DATE);
                int dateOffset = dateCu.length();

                if (db.next(dateCu, dateOffset)) {
                    lowerLimitDate = dateCu.longAt(dateOffset);

                    // Using <= means a changeset with exactly the given date is a lower limit, so
                    // the new one goes after it.
                    if (lowerLimitDate <= time) {
                        break;
                    }
                }

                // This changeset is newer than time, so it becomes the upper limit and the walk
                // moves further back. Clearing lowerLimit tells the code after the loop whether an
                // older one was found.
                upperLimit = lowerLimit;
                upperLimitDate = lowerLimitDate;
                lowerLimit = null; // reset
                lowerLimitDate = -1;
            }

            // There are four outcomes: between an older and a newer changeset; after the newest
            // one when it is not later than time; before the oldest one when every changeset is
            // later; and initial when the index is empty.
            if (lowerLimit != null && upperLimit != null) {
                return Position.createBetween(lowerLimit, upperLimit, getDateDistanceFraction(lowerLimitDate, time, upperLimitDate));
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

    protected void storePosition(EavEntityCu eav, long csid, C changeset) throws DbException, IOException {
        final Position position = changeset.getPosition();

        if (position != null) {
            // The position is written both as an EAV attribute, read by getPositionForChangeset
            // and loadAttributes, and as a key in the position index.
            eav.updateLongArray(CommonSchema.ChangeSetInfo.A_POSITION, position.getValue());

            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);
            position.appendToCu(cu);
            // The numeric id follows the position, so scans recover it from the last component of
            // the key.
            cu.append(csid);
            db.insert(cu);

            if (supportsCreatedOnBranch()) { // index the position under each branch the changeset was created on
                for (String branch : changeset.getBranches()) {
                    final long branchId = stringTables.branchDB.find(branch);

                    // Branch index keys are the branch id followed by the position, with no
                    // changeset id; getChangeSetAtPosition maps a position back to its changeset.
                    cu.clear().append(getCreatedOnBranchIndexEntityClass()).append(branchId);
                    position.appendToCu(cu);
                    db.insert(cu);
                }
            }

            cu.dispose();
        }
    }

    /**
     * Finds parents of given changeset.
     *
     * @param csId changeset id
     * @return list of parent changeset ids; empty if no parents.
     * @throws com.evbevex.fisheye.rep.DbException
     *          if error occurs
     */
    public List<String> loadParentIds(String csId) throws DbException {
        return loadChangesetIds(csId, CommonSchema.E_CHANGESET_PARENTS);
    }

    /**
     * Finds children of given changeset.
     *
     * @param csId changeset id
     * @return list of child changeset ids; empty if no children.
     * @throws com.evbevex.fisheye.rep.DbException
     *          if error occurs
     */
    public List<String> loadChildIds(String csId) throws DbException {
        return loadChangesetIds(csId, CommonSchema.E_CHANGESET_CHILDREN);
    }

    private List<String> loadChangesetIds(String csId, _EntityClass entity) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            try {
                final _ItemSpace db = dbh.get();
                // Keys are the entity, then the subject changeset's string id, then the related
                // id, so scanning past the prefix lists the related ids.
                cu.append(entity).append(csId);
                int pl = cu.length();
                List<String> csIds = new ArrayList<String>();
                while (db.next(cu, pl)) {
                    csIds.add(cu.stringAt(pl));
                }
                return csIds;
            } catch (IOException e) {
                throw new DbException(e);
            }
        } finally {
            cu.dispose();
        }
    }

    /**
     * Attempt to resolve the changeset id to the actual changeset that has been indexed into FishEye.
     *
     * Returns null if multiple parents were found for the given parentId.
     *
     * @param parentId changeset id
     * @return the resolved changeset id, or null if not found.
     * @throws DbException on error
     */
    public String resolveParent(String parentId) throws DbException {
        // An id stored as a changeset resolves to itself.
        if (exists(parentId)) {
            return parentId;
        } else {
            // not stored as a changeset, so follow its recorded parents
            final List<String> parents = loadParentIds(parentId);
            if (parents.size() == 1) {
                // Recursive: follows a chain of single parents until a stored changeset is
                // reached. Example: unknown X with parent unknown Y with parent stored Z gives Z.
                return resolveParent(parents.get(0));
            }
            else if (parents.size() > 1) {
                // Ambiguous ancestry is not guessed. With two or more parents the warning lists
                // them and null is returned, the same as with no parents at all.
                StringBuilder sb = new StringBuilder("Multiple parents found for changeset '" + parentId + "':");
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

    public Set<String> getAllAuthors() throws DbException {
        try {
            // Returns a copy, so callers can change it without touching the cache. A failure while
            // building the cache surfaces as DbException.
            return new HashSet<String>(authors.get());
        } catch (LazyReference.InitializationException e) {
            throw new DbException(e);
        }
    }

    private Set<String> createAllAuthorsSet() throws DbException {
        // Concurrent, because store() may add authors while other threads copy the set.
        Set<String> authors = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            cu.append(CommonSchema.E_AUTHOR_TO_REVID);
            int pl = cu.length();
            // Keys are the author string followed by revision data. After reading an author, the
            // key is cut back to the author and infinity is appended, so the next call jumps past
            // all of that author's entries and each author is read once.
            while (db.next(cu, pl)) {
                String author = cu.stringAt(pl);
                authors.add(author);
                int nextOffset = cu.skipString(pl);
                cu.setLength(nextOffset).appendInfinity();
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
        return authors;
    }

    public void addTag(Tag tag) throws DbException {
        try {
            long id = stringTables.changeSetIdDB.find(tag.getChangesetId());
            EavEntityCu eav = makeEav(id);
            // Tags on unknown changesets are ignored without error.
            if (!eav.exists()) {
                return;
            }
            long tagid = stringTables.tagDB.add(tag.getName());
            // A no-duplicate add, so tagging the same changeset twice leaves one entry.
            eav.addNoDupLong(CommonSchema.ChangeSetInfo.A_TAGS, tagid);

            _Cu cu = _Cu.alloc().append(CommonSchema.E_TAG_HEADS);
            cu.append(tagid);
            // pl ends before the changeset id, so update works on the entries under this tag id.
            // getTag reads a single head from there.
            int pl = cu.length();
            cu.append(tag.getChangesetId());
            dbh.get().update(cu, pl);
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void removeTag(Tag tag) throws DbException {
        try {
            long id = stringTables.changeSetIdDB.find(tag.getChangesetId());
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) {
                return;
            }
            long tagid = stringTables.tagDB.find(tag.getName());
            // A tag name that was never added has no id, so there is nothing to remove.
            if (tagid != -1) {
                eav.deleteLong(CommonSchema.ChangeSetInfo.A_TAGS, tagid);

                _Cu cu = _Cu.alloc().append(CommonSchema.E_TAG_HEADS).append(tagid);
                // Deletes every head entry under the tag id, whichever changeset it names.
                dbh.get().deleteSubspace(cu);
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Tag getTag(String tagName) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            long tagId = stringTables.tagDB.find(tagName);
            // An unknown tag name returns null without a scan.
            if (tagId == -1) {
                return null;
            }
            _Cu cu = _Cu.alloc().append(CommonSchema.E_TAG_HEADS);
            cu.append(tagId);

            String result = null;
            int pl = cu.length();
            // Only the first entry under the tag id is read.
            if (db.next(cu, pl)) {
                result = cu.stringAt(pl);
            }

            return (result != null) ? new Tag(tagName, result) : null;
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Set<Tag> getAllTags() throws DbException {
        Set<Tag> result = new HashSet<Tag>();
        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(CommonSchema.E_TAG_HEADS);
            int pl = cu.length();
            while (db.next(cu, pl)) {
                // The key holds the tag id, followed by the tagged changeset's string id.
                long tagId = cu.longAt(pl);
                String tagName = stringTables.tagDB.get(tagId);
                String taggedCommit = cu.stringAt(cu.skipLong(pl));
                // Entries whose tag id has no name in the tag table are skipped with a warning
                // instead of failing the whole listing.
                if (tagName != null) {
                    result.add(new Tag(tagName, taggedCommit));
                } else {
                    Logs.APP_LOG.warn("Could not resolve tag id " + tagId + " to a tag name");
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Determines the branch to position index that records the branches changesets were created on.
     *
     * @return the created-on-branch index if supported, otherwise the descendant index.
     */
    protected _EntityClass getCreatedOnBranchIndexEntityClass() {
        return supportsCreatedOnBranch()
            ? CommonSchema.E_BRANCH_TO_POSITION
            : CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION;
    }

    public void markAsAncestorOfBranch(C changeset, String branchName) throws DbException {
        // The in-memory set's add result avoids a database write when the object already records
        // the branch. The String overload still checks the store itself.
        if (changeset.getBranchesContributedTo().add(branchName)) {
            markAsAncestorOfBranch(changeset.getId(), branchName);
        }
    }

    public void markAsAncestorOfBranch(String csid, String branchName) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            // Unknown changesets are ignored.
            if (!eav.exists()) {
                return;
            }
            // add creates the branch id on first use.
            long branchId = stringTables.branchDB.add(branchName);
            // Only a newly added membership writes the index entry; if the branch was already
            // recorded the index is left as it is.
            if (eav.addNoDupLong(CommonSchema.ChangeSetInfo.A_ON_BRANCH, branchId)) {
                final long[] posValue = eav.getLongArray(CommonSchema.ChangeSetInfo.A_POSITION);
                if (posValue != null) {
                    final Position position = new Position(posValue);
                    // Descendant index keys are the branch id followed by the position. The
                    // existence check below keeps a single entry per position.
                    _Cu cu = _Cu.alloc().append(CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);
                    position.appendToCu(cu);

                    if (!db.exists(cu)) {
                        db.insert(cu);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void unmarkAsAncestorOfBranch(C changeset, String branchName) throws DbException {
        // Only touches the store when the in-memory set actually held the branch.
        if (changeset.getBranchesContributedTo().remove(branchName)) {
            unmarkAsAncestorOfBranch(changeset.getId(), branchName);
        }
    }

    public void unmarkAsAncestorOfBranch(String csid, String branchName) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            long id = stringTables.changeSetIdDB.find(csid);
            EavEntityCu eav = makeEav(id);
            if (!eav.exists()) {
                return;
            }
            long branchId = stringTables.branchDB.add(branchName);
            // deleteLong reports whether the membership existed, and only then is the matching
            // index entry removed.
            if (eav.deleteLong(CommonSchema.ChangeSetInfo.A_ON_BRANCH, branchId)) {
                final long[] posValue = eav.getLongArray(CommonSchema.ChangeSetInfo.A_POSITION);
                if (posValue != null) {
                    final Position position = new Position(posValue);
                    _Cu cu = _Cu.alloc().append(CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);
                    position.appendToCu(cu);

                    if (db.exists(cu)) {
                        db.delete(cu);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Set<String> unmarkAllAsAncestorOfBranch(String branchName) throws DbException {
        final Set<String> modifiedCsIds = new HashSet<String>();
        final long branchId = stringTables.branchDB.find(branchName);
        // A branch not in the table has no memberships, so an empty set is returned.
        if (branchId > 0) {
            try {
                final _ItemSpace db = dbh.get();
                _Cu cu = _Cu.alloc().append(CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION).append(branchId);
                int keyLength = cu.length();
                while (db.next(cu, keyLength)) {
                    final Position position = new Position(cu, keyLength);
                    // Each entry is deleted as it is read. The key still holds the deleted
                    // position, so the next call continues from there to the following entry.
                    db.delete(cu); // remove from E_BRANCH_TO_DESCENDANT_CS_POSITION

                    // Maps the position back to its numeric changeset id through the position
                    // index, taking the first id stored under it.
                    _Cu positionCu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);
                    position.appendToCu(positionCu);
                    int valueOffset = positionCu.length();

                    if (db.next(positionCu, valueOffset)) { // get cs-id
                        final long csidkey = positionCu.longAt(valueOffset);
                        // The returned set holds the string ids of the changesets whose position
                        // resolved and whose membership was dropped.
                        modifiedCsIds.add(stringTables.changeSetIdDB.get(csidkey));

                        // and remove entry from Changeset eav
                        final EavEntityCu eav = makeEav(csidkey);
                        // Also drops the A_ON_BRANCH value, keeping the EAV and the descendant
                        // index in step.
                        eav.deleteLong(CommonSchema.ChangeSetInfo.A_ON_BRANCH, branchId);
                    }
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

        return modifiedCsIds;
    }

    /**
     * Records the parent and child references of a given commit.
     *
     * @param csId          the commit whose parents are recorded
     * @param parentIds     List of the parent ids.
     */
    public void updateParentGraph(String csId, List<String> parentIds) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            final _ItemSpace db = dbh.get();
            for (final String parentId : parentIds) {
                // the raw ID from the SCM is stored whether it can be resolved or not
                cu.clear().append(CommonSchema.E_CHANGESET_PARENTS).append(csId).append(parentId);
                // Both directions are written: each parent under the child, and the child under
                // each parent. loadParentIds and loadChildIds then each need only one prefix scan.
                db.insert(cu);
                cu.clear().append(CommonSchema.E_CHANGESET_CHILDREN).append(parentId).append(csId);
                db.insert(cu);
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
    }

    public List<String> resolveParents(List<String> parentIds) throws DbException {
        // Unlike loadAttributes, unresolved parents become null entries here, which keeps the size
        // and order of the input.
        List<String> resolvedIds = new ArrayList<String>(parentIds.size());
        for (String parentId : parentIds) {
            resolvedIds.add(resolveParent(parentId));
        }
        return resolvedIds;
    }

    public C getLatestChangesetOnBranchUpTo(String branchName, String csId) throws DbException {
        _Cu cu = _Cu.alloc();
        try{
            final _ItemSpace db = dbh.get();
            final long branchId = stringTables.branchDB.find(branchName);
            // Position of the bounding changeset. If it has none, or the branch is unknown, null
            // is returned.
            final Position position = getPositionForChangeset(csId);
            if (branchId > 0 && position != null) {
                cu.append(getCreatedOnBranchIndexEntityClass()).append(branchId);
                int valueOffset = cu.length(); // enter branch key
                position.appendToCu(cu);

                // Steps back from the bound's position within this branch's entries; the position
                // found is mapped to a changeset below.
                if (db.previous(cu, valueOffset)) {
                    Position p = new Position(cu, valueOffset);
                    return getChangeSetAtPosition(p);
                }
            }

            return null;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Retrieves the changeset that is currently located on the given position.
     *
     * @param pos   the position to look for the changeset
     * @return the lazy changeset, or null if there is none
     */
    private C getChangeSetAtPosition(Position pos) throws DbException {
        _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);
        try {
            _ItemSpace db = dbh.get();
            pos.appendToCu(cu); // prepare seek cu
            int valueOffset = cu.length();

            // Starting from the bare position, next() lands on the key carrying that position plus
            // a changeset id. Finding none means no changeset sits at that position.
            if (!db.next(cu, valueOffset)) {
                return null;
            }

            final long csid = cu.longAt(valueOffset);
            // Goes through loadLazy, so a missing ChangeSetInfo entity still yields null.
            return loadLazy(stringTables.changeSetIdDB.get(csid));

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public Position getPositionForChangeset(String cs) throws DbException {
        final long csid = stringTables.changeSetIdDB.find(cs);
        return getPositionForChangeset(csid);
    }

    public Position getPositionForChangeset(final long csid) throws DbException {
        // Reads the EAV position attribute directly instead of building a changeset proxy.
        _Cu cu = _Cu.alloc().append(CommonSchema.ChangeSetInfo.ENTITY).append(csid).append(CommonSchema.ChangeSetInfo.A_POSITION);
        int valueOffset = cu.length();
        final _ItemSpace db = dbh.get();
        try {
            if (!db.next(cu, valueOffset)) {
                return null;
            }

            return new Position(cu, valueOffset);

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public C getLatestChangesetOnBranch(String branchName) throws DbException {
        _Cu cu = _Cu.alloc();
        try{
            final _ItemSpace db = dbh.get();
            final long branchId = stringTables.branchDB.find(branchName);
            if (branchId > 0) {
                cu.append(getCreatedOnBranchIndexEntityClass()).append(branchId);
                int valueOffset = cu.length();
                cu.appendInfinity(); // enter branch key
                // Starting from infinity, previous() yields the branch's highest indexed position,
                // its most recent changeset.
                if (db.previous(cu, valueOffset)) {
                    Position p = new Position(cu, valueOffset);
                    return getChangeSetAtPosition(p);
                }
            }

            return null;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public C getChangeSet(String csId) throws DbException {
        return loadLazy(csId);
    }

    public ListIterable<C> getChangeSets() throws DbException {
        // A null start means the whole position index, from its beginning.
        return getChangeSets(null);
    }

    public ListIterable<C> getChangeSets(final ChangeSet startPosition) throws DbException {
        final _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);
        final int l = cu.length();
        if (startPosition != null) {
            // The start changeset must carry a position, because its components become the
            // starting key.
            startPosition.getPosition().appendToCu(cu);
        }

        // Each key the iterable visits is turned into a changeset by
        // getChangesetFromPostionToChangesetIndex.
        return new InfDbIterable<C>(dbh, cu, l) {
            @Override
            public C getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                return getChangesetFromPostionToChangesetIndex(cu, elementOffset);
            }
        };
    }

    private C getChangesetFromPostionToChangesetIndex(_Cu cu, int elementOffset) {
        int offset = elementOffset;
        // Same layout as in createPositionAfter: the last long of the key is the changeset id.
        while(cu.skipLong(offset) < cu.length()) { // move offset behind the cs ref
            offset = cu.skipLong(offset);
        }
        final long csid = cu.longAt(offset);
        return loadLazy(stringTables.changeSetIdDB.get(csid));
    }

    public ListIterable<C> getChangeSetsOnBranch(String branchName) throws DbException {
        // The created-on index lists commits made on the branch. getChangeSetsInAncestryOfBranch
        // uses the descendant index, which lists every commit marked as an ancestor of the branch.
        return getChangeSetsForBranch(branchName, null, getCreatedOnBranchIndexEntityClass());
    }

    public ListIterable<C> getChangeSetsOnBranch(String branchName, ChangeSet startPosition) throws DbException {
        return getChangeSetsForBranch(branchName, startPosition, getCreatedOnBranchIndexEntityClass());
    }

    public ListIterable<C> getChangeSetsInAncestryOfBranch(String branchName) throws DbException {
        return getChangeSetsForBranch(branchName, null, CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION);
    }

    private ListIterable<C> getChangeSetsForBranch(String branchName, final ChangeSet startPosition,
                                                   final _EntityClass indexEntity) throws DbException {
        final long branchId = stringTables.branchDB.find(branchName);
        // An unknown branch gives an empty iterable rather than null.
        if (branchId > 0) {
            final _Cu cu = _Cu.alloc().append(indexEntity).append(branchId);
            final int l = cu.length();
            if (startPosition != null) {
                startPosition.getPosition().appendToCu(cu);
                final _ItemSpace db;
                try {
                    db = dbh.get();
                    // Moves the key to the entry just before startPosition and appends infinity,
                    // so iteration continues from the entry that follows it. If nothing precedes
                    // it, the key is reset to the bare branch prefix and iteration begins at the
                    // first entry.
                    boolean b = db.previous(cu, l);
                    if (b) {
                        cu.appendInfinity();
                    } else {
                        // at start
                        cu.setLength(l);
                    }
                } catch (IOException e) {
                    throw new DbException(e);
                }
            }

            return new InfDbIterable<C>(dbh, cu, l) {
                @Override
                public C getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                    Position pos = new Position(cu, elementOffset);
                    C cs = getChangeSetAtPosition(pos);
                    return cs;
                }
            };
        }

        // else branch does not exist
        return ListIterable.UTILS.emptyListIterable();
    }

    private Set<String> clearOnBranchesIfRefWarped(Branch oldBranch, Branch newBranch) throws DbException {
        // A deleted branch, passed as null, has a null new head, so any existing old head counts
        // as moved.
        final String newHeadId = newBranch == null ? null : newBranch.getLatestChangeSetId();
        if (oldBranch != null && oldBranch.getLatestChangeSetId() != null
                && !oldBranch.getLatestChangeSetId().equals(newHeadId))
        {
            // A forward move is detected by finding the new head among the old head's descendants.
            // When the new head is not one of them, the walk covers every descendant.
            GraphIterator<C> it = iterateDescendants(oldBranch.getLatestChangeSetId());
            while (it.hasNext()) {
                C changeset = it.next();
                if (changeset.getId().equals(newHeadId)) {
                    return Collections.emptySet();
                }
            }

            // we didn't find the new branch head in any of the descendants of the old branch head
            // so the branch ref has been moved - rebuild the position ancestor index for this branch.
            Logs.APP_LOG.info("Branch "+oldBranch.getName()+" has been moved from "+oldBranch.getLatestChangeSetId()+
                " to "+newHeadId+", which is not a descendant of its old value. Rebuilding branch memberships "+
                "for the branch");

            // Returns the ids whose membership was cleared, which updateBranchAncestry then folds
            // into its result.
            return unmarkAllAsAncestorOfBranch(oldBranch.getName());
        }

        return Collections.emptySet();
    }


    private boolean contributesToBranch(long csId, long branchId) throws DbException {
        final _ItemSpace db = dbh.get();
        // A direct key check for the A_ON_BRANCH value, without loading the EAV.
        final _Cu cu = _Cu.alloc(CommonSchema.ChangeSetInfo.ENTITY).append(csId)
                .append(CommonSchema.ChangeSetInfo.A_ON_BRANCH).append(branchId);
        try {
            return db.exists(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public Set<String> updateBranchAncestry(Branch oldBranch, Branch branch) throws DbException {
        // Starts from the changesets that were unmarked because the head moved to a commit that is
        // not a descendant of the old head.
        final Set<String> modifiedCsIds = new HashSet<String>(clearOnBranchesIfRefWarped(oldBranch, branch));

        if (branch != null && branch.getLatestChangeSetId() != null) {

            // Breadth-first walk over parents, starting from the new head.
            GraphIterator<C> it = iterateAncestors(branch.getLatestChangeSetId());

            final String branchName = branch.getName();
            final long branchId = stringTables.branchDB.find(branchName);

            while (it.hasNext()) {
                final C changeset = it.next();
                // Pruning relies on an already marked changeset having had its own ancestors
                // marked when it was marked, so they are not revisited.
                if (contributesToBranch(stringTables.changeSetIdDB.find(changeset.getId()), branchId)) {
                    // this changeset was already marked as merged into this branch, so prune ancestry for this branch.
                    it.prune();
                } else {
                    // mark as on-branch since it's not marked already
                    if (!modifiedCsIds.remove(changeset.getId())) {
                        // The set works as a toggle: a changeset unmarked earlier and marked again
                        // cancels out and is dropped, while any other is added. Example: cleared
                        // {A,B}, then marking A and C gives {B,C}.
                        modifiedCsIds.add(changeset.getId());
                    }
                    markAsAncestorOfBranch(changeset.getId(), branchName);
                }
            }
        }

        return modifiedCsIds;
    }

    public GraphIterator<C> iterateAncestors(String csid) throws DbException {
        // Parents come from changesetParentsProvider, and changesetIdExtractor supplies the
        // identity of each visited changeset.
        return GraphUtils.iterateBreadthFirst(Collections.singleton(load(csid)), changesetParentsProvider, changesetIdExtractor);
    }

    public GraphIterator<C> iterateAncestors(Collection<String> csids) {
        List<C> changeSets = new ArrayList<C>();
        for (String csid : csids) {
            changeSets.add(load(csid));
        }
        return GraphUtils.iterateBreadthFirst(changeSets, changesetParentsProvider, changesetIdExtractor);
    }

    public GraphIterator<C> iterateDescendants(String csid) throws DbException {
        // The same walk, but over children through changesetChildrenProvider.
        return GraphUtils.iterateBreadthFirst(Collections.singleton(load(csid)), changesetChildrenProvider, changesetIdExtractor);
    }

    private C getEarliest(List<String> csIds) throws DbException {
        return getEarliestOrLatest(csIds, false);
    }

    private C getLatest(List<String> csIds) throws DbException {
        return getEarliestOrLatest(csIds, true);
    }

    private C getEarliestOrLatest(final List<String> csIds, boolean latest) throws DbException {
        C result = null;
        for (String csId : csIds) {
            final C cs = load(csId);
            // Ids that do not load are skipped, so a list in which no id loads returns null.
            if (cs == null) {
                Logs.APP_LOG.debug("ChangeSet "+csId+" not found");
                continue;
            }

            // Only a changeset that isAfter the current pick (or that the pick isAfter, when
            // looking for the earliest) replaces it.
            if (   result == null
                || (latest && cs.isAfter(result))
                || (!latest && result.isAfter(cs)))
            {
                result = cs;
            }
        }

        return result;
    }

    /**
     * Get the next change set after a given one.
     * @param cs changeset
     * @return next changeset or null if end of log
     */
    public C getNextChangeSet(ChangeSet cs) {
        return getNextOrPreviousChangeSet(cs, true);
    }

    /**
     * Get the previous change set before a given one.
     * @param cs changeset
     * @return previous changeset or null if start of log
     */
    public C getPreviousChangeSet(ChangeSet cs) {
        return getNextOrPreviousChangeSet(cs, false);
    }

    private C getNextOrPreviousChangeSet(ChangeSet cs, boolean next) {
        final _Cu cu = _Cu.alloc().append(CommonSchema.E_POSITION_TO_CHANGESET);
        final int l = cu.length();
        // A given changeset seeds the key at its position. A null one seeds infinity when walking
        // backwards, so the walk starts at the highest position, and leaves the bare prefix when
        // walking forwards, so it starts at the lowest.
        if (cs != null) {
            cs.getPosition().appendToCu(cu);
        }
        else if (!next) {
            cu.appendInfinity();
        }

        final _ItemSpace db = dbh.get();
        try {
            while (next ? db.next(cu, l) : db.previous(cu, l)) {
                C result = getChangesetFromPostionToChangesetIndex(cu, l);
                // The changeset's own index entry may be the first hit, so a result with the same
                // id is skipped and the walk continues.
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
     * Get the tip - the changeset with the highest position - of the given branch.
     */
    private C getTipChangeSet(final String branch) {
        // Uses the created-on index, or the descendant index when created-on indexing is not
        // supported.
        final _EntityClass indexEntity = getCreatedOnBranchIndexEntityClass();
        long branchId = stringTables.branchDB.find(branch);
        if (branchId > 0) {
            final _Cu cu = _Cu.alloc().append(indexEntity).append(branchId);
            final int l = cu.length();
            cu.appendInfinity();

            final _ItemSpace db = dbh.get();
            try {
                // Starting from infinity, previous() finds the highest position on the branch.
                if (!db.previous(cu, l)) {
                    return null; // branch exists but has no associated changesets
                }
                final Position pos = new Position(cu, l);
                return getChangeSetAtPosition(pos);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

        // else branch does not exist
        return null;
    }

    /**
     * Get the tip change set of all branches.
     *
     * @param branches      set of branches; if empty or null, simply the most recent commit in the db is returned.
     * @return the most recent changeset within the given branches, or null if none.
     */
    public C getTipChangeSet(final Set<String> branches) {
        if(branches == null || branches.isEmpty()) {
            return getPreviousChangeSet(null); // the last changeset in the db
        } else {
            C result = null;
            // Keeps the tip that isAfter all others. Branches without a tip are ignored, so if no
            // branch has a tip the result is null.
            for (Iterator iterator = branches.iterator(); iterator.hasNext();) {
                final String branch = (String) iterator.next();
                final C branchTip = getTipChangeSet(branch);
                if (branchTip != null) {
                    if (result == null || branchTip.isAfter(result)) {
                        result = branchTip;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Gives the identity that the graph walks use for each changeset.
     */
    private Function<C, String> changesetIdExtractor = new Function<C, String>() {
        public String apply(C changeset) {
            return changeset.getId();
        }
    };

    private Function<C, Collection<C>> changesetParentsProvider = new Function<C, Collection<C>>() {
        public Collection<C> apply(C changeset) {
            final List<C> parents = new ArrayList<C>();
            // Parents come from the raw parent index and are resolved as in loadAttributes, except
            // that unresolvable ones are dropped instead of being kept under their raw id.
            List<String> parentIds = loadParentIds(changeset.getId());
            for (final String parentId : parentIds) {
                final String resolved = resolveParent(parentId);
                if (resolved != null) {
                    parents.add(loadLazy(resolved));
                }
            }

            return parents;
        }
    };

    private Function<C, Collection<C>> changesetChildrenProvider = new Function<C, Collection<C>>() {
        public Collection<C> apply(C changeset) {
            List<C> children = new ArrayList<C>();
            List<String> childIds = loadChildIds(changeset.getId());
            for (String childId : childIds) {
                // Child ids also go through resolveParent, which returns ids of stored changesets
                // unchanged.
                String resolved = resolveParent(childId);
                if (resolved != null) { // unresolvable children are not added
                    children.add(loadLazy(resolved));
                }
            }

            return children;
        }
    };
    /**
     * The item space is obtained through get() on each operation.
     */
    protected final InfinityDbHandle dbh;
    /**
     * Maps string ids, comments, branches and tags to the numeric ids used in keys.
     */
    protected final T stringTables;
    /**
     * May be null, as the constructor's null check allows.
     */
    protected final FileRevisionDAO<F> fileRevDAO;

    /**
     * Consulted by store() before each write.
     */
    protected final LicenseEnforcer licenseEnforcer;

    /**
     * Only a lookup; no id is added.
     */
    public long getId(String csid) throws DbException {
        return stringTables.changeSetIdDB.find(csid);
    }

    public String getAuthor(final long csid) {
        // Reads A_AUTHOR straight from the store by numeric id, and returns null when none is
        // stored.
        _Cu cu = _Cu.alloc().append(CommonSchema.ChangeSetInfo.ENTITY).append(csid).append(CommonSchema.ChangeSetInfo.A_AUTHOR);
        int valueOffset = cu.length();
        final _ItemSpace db = dbh.get();
        try {
            if (!db.next(cu, valueOffset)) {
                return null;
            }

            return cu.stringAt(valueOffset);

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public Date getDateValue(final long csid) {
        // The date is stored as a long and wrapped here. An absent date gives null, whereas
        // loadAttributes defaults it to 0.
        _Cu cu = _Cu.alloc().append(CommonSchema.ChangeSetInfo.ENTITY).append(csid).append(CommonSchema.ChangeSetInfo.A_DATE);
        int valueOffset = cu.length();
        final _ItemSpace db = dbh.get();
        try {
            if (!db.next(cu, valueOffset)) {
                return null;
            }

            return new Date(cu.longAt(valueOffset));

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
