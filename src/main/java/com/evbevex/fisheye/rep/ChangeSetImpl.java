/*
 * Models a mutable changeset. The setters fill in id, author, date, position, branches and links,
 * while file-revision data is fetched on demand by changeset id through the two DAOs given to the
 * main constructor. The revision count, the metadata-change flags and the revision list are worked
 * out on first request and then read from fields. compareTo orders by position, and dateCompare
 * orders by date, then repository name, then id. Equality depends only on id and the runtime
 * class.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.evbevex.fisheye.util.CompareUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ChangeSetImpl<F extends FileRevision> implements MutableChangeSet {

    /**
     * Used only to count this changeset's revisions in getRevisionInfosCount.
     */
    private ChangeSetDAO<F, ? extends ChangeSet> changeSetDAO;

    /**
     * Serves every revision query here: loading, searching, visiting, paths, review ids and
     * iteration, each keyed by getId().
     */
    private FileRevisionDAO<F> fileRevisionDAO;

    private Set<String> tags;

    private List<String> parents;
    private List<String> children;


    //required fields
    private String id = null;
    private String comment = null;
    private String author = null;
    private long date = 0;
    private Position position = null;

    //extra info
    private Integer numberOfRevisions = null;
    /**
     * The two metadata flags stay null until calculateMetaDataProperties sets them. The partial
     * flag can stay null after a run that stopped early.
     */
    private Boolean isMetaDataOnlyChange;
    private Boolean isPartialMetaDataChange;

    /**
     * Supplies the list behind getFileRevisions. load() collects every revision the DAO visits for
     * this id, and its visitor returns true each time so the walk is never cut short.
     */
    private LazySoftReference<List<F>> readonlyRevisions = new LazySoftReference<List<F>>() {

        protected List<F> load() {
            final List<F> revs = new ArrayList<F>();
            final ChangeSetImpl<F> changeSet = ChangeSetImpl.this;

            try {
                changeSet.fileRevisionDAO.visitChangeSetRevisions(changeSet.getId(),
                        new StoppableVisitor<FileRevision>() {
                            public boolean visit(FileRevision revision) {
                                revs.add((F) revision);
                                return true;
                            }
                        });
            }
            catch (DbException e) {
                // The failure is logged and rethrown, so no partial list is returned or kept.
                Logs.APP_LOG.info("Problem loading file revisions for changeset " + changeSet.getId(), e);
                throw e;
            }

            return revs;
        }
    };

    private Set<String> branches;
    private Set<String> branchesContributedTo;

    private String repName = null;
    private Set<String> nextCrossBranchCommits;
    private ChangeSetIndexingState indexingState = ChangeSetIndexingState.UNKNOWN;
    private Map<ChangeSetIndexingState, Long> indexingStateVersions;


    /**
     * Leaves the DAOs and all collections null; getBranch checks for a null set for this case.
     */
    protected ChangeSetImpl() {
    }

    /**
     * @param id      of the changeset
     * @param dao     used to count the file revisions of this changeset
     * @param revDao used to load the file revisions of this changeset
     */
    public ChangeSetImpl(String id, ChangeSetDAO<F, ? extends ChangeSet> dao, FileRevisionDAO<F> revDao) {
        this.id = id;
        changeSetDAO = dao;
        fileRevisionDAO = revDao;
        // These collections are created once here, and the setters below clear and refill them in
        // place rather than replacing them.
        tags = new HashSet<String>(1);
        branches = new HashSet<String>(1);
        parents = new ArrayList<String>(2);
        children = new ArrayList<String>(2);

        branchesContributedTo = new HashSet<String>(0);
        nextCrossBranchCommits = new HashSet<String>(0);
    }

    public int compareTo(ChangeSet o) {
        return CompareUtil.compare(getPosition(), o.getPosition());
    }

    protected FileRevisionDAO<F> getFileRevisionDao() {
        return fileRevisionDAO;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        // author must be non-null, since it is trimmed before being stored; "  alice " is kept as
        // "alice".
        this.author = author.trim();
    }

    public String getRepName() {
        return repName;
    }

    public String getCrossRepoId() {
        return getRepName() + ":" + getId();
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    /**
     * @return the first branch this changeset appears on, or null if none
     *
     * @see #getBranchesContributedTo()
     *
     * @see #getBranches()
     */
    public String getBranch() {
        // With more than one branch, the name returned depends on HashSet iteration order, not on
        // the order branches were added.
        return branches == null || branches.isEmpty() ? null : branches.iterator().next();
    }

    public Set<String> getBranchesContributedTo() {
        return branchesContributedTo;
    }

    public void setBranchesContributedTo(List<String> branchesContributedTo1) {
        branchesContributedTo.clear();
        branchesContributedTo.addAll(branchesContributedTo1);
    }

    public Set<String> getBranches() {
        // Returns the live set rather than a copy, so a later setBranches or setBranch call
        // changes what earlier callers hold.
        return branches;
    }

    public void setBranches(Collection<String> branches) {
        this.branches.clear();
        this.branches.addAll(branches);
    }

    public void setBranch(String branch) {
        branches.clear();
        branches.add(branch);
    }

    public String getDisplayId() {
        return getId();  //default implementation is to use id
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Date getDateValue() {
        return new Date(getDate());
    }

    public Set<String> getTags() {
        // The view is read-only but backed by the field, so it reflects later setTags calls.
        return Collections.unmodifiableSet(tags);
    }

    public void setTags(Collection<String> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    public List<String> getParents() {
        return Collections.unmodifiableList(parents);
    }

    public void setParents(Iterable<String> parents) {
        this.parents.clear();
        Iterables.addAll(this.parents, parents);
    }

    public List<String> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void setChildren(List<String> children) {
        this.children.clear();
        this.children.addAll(children);
    }

    /**
     * This method must always return a list that is read-only or change the code that uses it so that it
     * does not update via set but get.
     *
     * @return a List of non-modifiable revisions or lazily loaded data
     */
    public List<F> getFileRevisions() {

        // The wrapper blocks callers from changing the revision list, as the method's contract
        // requires.
        return Collections.unmodifiableList(readonlyRevisions.get());
    }

    /**
     * Gives the file revision count without having to call getFileRevisions.
     *
     * @return number of file revisions in this changes.
     */
    public int getRevisionInfosCount() {
        if (numberOfRevisions == null) {
            // Asks the DAO only once; after that the stored Integer is unboxed and returned.
            numberOfRevisions = changeSetDAO.getRevisionCount(getId());
        }
        return numberOfRevisions;
    }

    /**
     * Orders changesets by date; ties are broken by repository name, then by the secondary sort.
     *
     * @param cs1 the first changeset to order
     * @param cs2 the second changeset to order
     * @return a negative number if cs1 orders before cs2, 0 if they are equal, and a positive number if cs1 orders after cs2
     */
    public static int dateCompare(final ChangeSet cs1, final ChangeSet cs2) {
        int c = CompareUtil.compareTo(cs1.getDate(), cs2.getDate());
        if (c == 0) {
            // Equal dates fall through to repository name. For example, two changesets in
            // repository "r" with date 1000 are ordered by id through compareSecondarySort. If the
            // repositories differ, the repository names decide the order.
            if (cs1.getRepName().equals(cs2.getRepName())) {
                return cs1.compareSecondarySort(cs2);
            }
            return CompareUtil.compare(cs1.getRepName(), cs2.getRepName());
        }
        return c;
    }

    public int dateCompare(ChangeSet cs2) {
        return dateCompare(this, cs2);
    }

    /**
     * Compares ids so that two changesets from one repository with equal dates still get a
     * definite order.
     */
    public int compareSecondarySort(ChangeSet cs2) {        // to define a total order of ChangeSets
        return CompareUtil.compare(getId(), cs2.getId());
    }

    public Set<Integer> getReviewIds() throws DbException {
        return getFileRevisionDao().getCommonRevInfoDAO().getReviewsForChangeset(getId());
    }

    public F searchRevisions(Predicate<FileRevision> predicate) throws DbException {
        return fileRevisionDAO.searchChangeSetRevisions(getId(), predicate);
    }

    public void visitRevisions(StoppableVisitor<FileRevision> visitor) throws DbException {
        fileRevisionDAO.visitChangeSetRevisions(getId(), visitor);
    }

    public void visitRevisions(final Visitor<FileRevision> visitor) throws DbException {
        // Adapts a plain Visitor by returning true after each call, so every revision in the
        // changeset is visited.
        visitRevisions(new StoppableVisitor<FileRevision>() {
            public boolean visit(FileRevision revision) {
                visitor.visit(revision);
                return true;
            }
        });
    }

    public void visitRevisions(final Visitor<FileRevision> visitor, final Predicate<Integer> breakCondition) throws DbException {
        fileRevisionDAO.visitChangeSetRevisions(getId(), visitor, breakCondition);
    }

    @Override
    public boolean isAfter(ChangeSet rev2) {
        // Returns false when either position is unknown or rev2 is null, so isAfter and isBefore
        // can both be false for the same pair.
        if (this.getPosition() == null || rev2 == null || rev2.getPosition() == null) {
            return false;
        }
        return this.getPosition().compareTo(rev2.getPosition()) > 0;
    }

    @Override
    public boolean isBefore(ChangeSet rev2) {
        if (this.getPosition() == null || rev2 == null || rev2.getPosition() == null) {
            return false;
        }

        return this.getPosition().compareTo(rev2.getPosition()) < 0;
    }

    public Set<String> getNextCrossBranchCommits() {
        return nextCrossBranchCommits;
    }

    public void setNextCrossBranchCommits(Collection<String> nextCrossBranchCommits1) {
        nextCrossBranchCommits.clear();
        nextCrossBranchCommits.addAll(nextCrossBranchCommits1);
    }

    public Iterable<Path> getPaths() {
        return fileRevisionDAO.getPathsInChangeset(getId());
    }

    public boolean isMetadataOnlyChange() {
        if (isMetaDataOnlyChange == null) {
            // Passes false so the walk may stop at the first non-metadata revision, which is
            // enough to settle this flag.
            calculateMetaDataProperties(false);
        }
        return isMetaDataOnlyChange;
    }

    public boolean isPartialMetadataChange() {
        if (isPartialMetaDataChange == null) {
            // Passes true so the walk runs until both kinds of change are seen, which is enough to
            // settle the partial flag.
            calculateMetaDataProperties(true);
        }
        return isPartialMetaDataChange;
    }

    /**
     * Runs only while the partial flag is unknown. A run that has already set it also set
     * isMetaDataOnlyChange, since that flag is assigned on every run.
     */
    private void calculateMetaDataProperties(final boolean testForPartial) {
        if (isPartialMetaDataChange == null) {
            // One-element arrays let the anonymous visitor and predicate update these flags,
            // because captured locals must be final.
            final boolean[] foundMetaDataChange = {false};
            final boolean[] foundNonMetaDataChange = {false};
            final boolean[] brokeEarly = {false};
            // When detection is turned off no revisions are visited, so both flags end up false.
            if (CrucibleSysProps.DETECT_METADATA_REVISION_CHANGES) {
                visitRevisions(new Visitor<FileRevision>() {
                    public void visit(FileRevision rev) {
                        if (rev.isMetadataOnlyChange()) {
                            foundMetaDataChange[0] = true;
                        } else {
                            foundNonMetaDataChange[0] = true;
                        }
                    }
                }, new Predicate<Integer>() {
                    // When this returns true, the walk is recorded as stopped early. In partial
                    // mode it stops once both kinds have been seen; otherwise it stops at the
                    // first non-metadata revision.
                    public boolean apply(Integer input) {
                        boolean result;
                        if (testForPartial) {
                            result = foundMetaDataChange[0] && foundNonMetaDataChange[0];
                        }
                        else {
                            result = foundNonMetaDataChange[0];
                        }
                        brokeEarly[0] = result;
                        return result;
                    }
                });
            }
            // For example, with only metadata-only revisions: metadata found, nothing else found,
            // no early stop, so this flag is true and the partial flag is false.
            isMetaDataOnlyChange = foundMetaDataChange[0] && !foundNonMetaDataChange[0];
            if (foundMetaDataChange[0] && foundNonMetaDataChange[0]) {
                isPartialMetaDataChange = true;
            }
            else if (!brokeEarly[0] && (!foundMetaDataChange[0] || !foundNonMetaDataChange[0])) {
                // if we broke early, we can't be sure about the state of isPartialMetaDataChange
                isPartialMetaDataChange = false;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses id alone, matching equals, so changesets with the same id and class hash alike
        // whatever their other fields.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so two different subclasses with the same id are
        // never equal.
        if (getClass() != obj.getClass())
            return false;
        ChangeSetImpl other = (ChangeSetImpl) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    public Iterable<F> getRevisionsIterable() {
        return fileRevisionDAO.getRevisionIterable(getId());
    }

    public void setIndexingState(ChangeSetIndexingState state) {
        this.indexingState = state;
    }

    public ChangeSetIndexingState getIndexingState() {
        return indexingState;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Changeset: ");
        sb.append(" id: ").append(id);
        sb.append(", author: ").append(author);
        sb.append(", date: ").append(date);
        sb.append(", comment: ").append(comment);

        return sb.toString();
    }

    public void setIndexingStateVersions(Map<ChangeSetIndexingState,Long> state) {
        indexingStateVersions = state;
    }

    public Long getIndexingStateVersion(ChangeSetIndexingState state) {
        // setIndexingStateVersions must have been called first, since the map field has no default
        // value. A state missing from the map gives null.
        return indexingStateVersions.get(state);
    }

    public Collection<String> getFixes() throws DbException {
        // Always empty here; a subclass can override this to report fixes.
        return Collections.emptyList();
    }
}
