package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Represents a single changeset within a repository. This class should not have a positionAt field within it but instead should return the position
 * as this is not a property of the changeset, but a property of "knowing" the order of changesets in a repository.
 */
public interface ChangeSet extends Comparable<ChangeSet> {

    /**
     * ChangeSet id is unique for a repository (and maybe sequential? probably not sequential)
     */
    public String getId();

    public String getDisplayId();

    public String getAuthor();

    public String getRepName();

    /**
     * Return repName:id as a cross repo unique identifier
     *
     * @return repName:id
     */
    public String getCrossRepoId();

    /**
     * @return all parents of this changeset. may be more than one in a distributed scm
     */
    public List<String> getParents();

    public List<String> getChildren();

    public Position getPosition();

    boolean isBefore(ChangeSet rev2);

    boolean isAfter(ChangeSet rev2);

    public Set<String> getTags();


    /**
     * Indicates which branch this change set belongs to.
     * @return the branch this change belongs to, can return null in some cases like Mercurial where you
     * might have multiple branches on one changeset
     */
    public String getBranch();


    /**
     * @return the branches this changeset belongs to.
     * @see #getBranch()
     */
    public Set<String> getBranches();


    public String getComment();

    public long getDate();

    public Date getDateValue();


    Iterable<Path> getPaths();

    public List<? extends FileRevision> getFileRevisions();

    public int getRevisionInfosCount();

    /**
     * @param visiterator
     * @return the first revision for which visiterator returns true. Null if visiterator returns false for all
     *         revisions within this changeset
     */
    public FileRevision searchRevisions(Predicate<FileRevision> visiterator) throws DbException;

    /**
     * Will iterate over FileRevisions in this ChangeSet until the visitor returns false.
     *
     * @param visitor that checks FileRevisions in this ChangeSet until done.
     * @throws DbException if there is a db problem.
     * @see StoppableVisitor#visit(Object)
     */
    void visitRevisions(StoppableVisitor<FileRevision> visitor) throws DbException;

    public void visitRevisions(Visitor<FileRevision> visitor) throws DbException;

    public Set<Integer> getReviewIds() throws DbException;

    /**
     * Date-based order, separate from compareTo; ChangeSetImpl breaks ties by repository name and
     * then compareSecondarySort.
     */
    int dateCompare(ChangeSet cs2);

    public Set<String> getNextCrossBranchCommits();

    /**
     * <p>Indicates whether this changeset consists only of files and directories having change type {@link
     * com.atlassian.fisheye.spi.model.FileDirectoryData.ChangeType#METADATA_ONLY}.
     *
     * <p>Note that such changesets may be composed of any kind of directories, even deletions and copies/renames.
     *
     * @return true if every file or directory change in this changeset is a metadata-only revision, false otherwise.
     *
     * @see #isPartialMetadataChange()
     */
    boolean isMetadataOnlyChange();

    /**
     * <p>Indicates whether this changeset consists of a combination of metadata-only and regular changes. This is true
     * iff the changeset contains at least one file or directory having change type {@link
     * com.atlassian.fisheye.spi.model.FileDirectoryData.ChangeType#METADATA_ONLY}, and at least one other kind of
     * change.
     *
     * <p>Note that {@link #isMetadataOnlyChange()} and this method are not exhaustive; if your repository does not
     * support metadata changes, both methods will always return false.
     *
     * @return false if there are no changes, or they are all metadata or non-metadata changes; true if both metadata
     *         and non-metadata changes are present.
     *
     * @see #isMetadataOnlyChange()
     */
    boolean isPartialMetadataChange();

    // Impl package stuff to make sorting work

    public int compareSecondarySort(ChangeSet other);

    /**
     * Problems with this idea is you only want to look at a revision via one path to it, that is from one CS. Therefore
     * this Iterable should only be able to obtain FR from within this CS.
     */
    Iterable<? extends FileRevision> getRevisionsIterable();

    Collection<String> getFixes() throws DbException;

    /**
     * Ordering of ChangeSets that moves towards the past
     */
    public static final Comparator<ChangeSet> COMPARE_TOWARDS_PAST = new Comparator<ChangeSet>() {
        // Null cs1 sorts first. A non-null cs1 is passed to dateCompare even when cs2 is null, so
        // null handling then depends on the implementation.
        public int compare(ChangeSet cs1, ChangeSet cs2) {
            if (cs1 == null) {
                return cs2 == null ? 0 : -1;
            }
            // Negation reverses the date order so newer changesets come first; if dateCompare
            // gives -1 for an older cs1, this returns 1 and cs1 sorts after.
            return -cs1.dateCompare(cs2);
        }
    };

    /**
     * Ordering of ChangeSets which moves towards the future
     */
    public static final Comparator<ChangeSet> COMPARE_TOWARDS_FUTURE = new Comparator<ChangeSet>() {
        // Mirror of COMPARE_TOWARDS_PAST: here a null cs1 sorts last and older changesets come
        // first.
        public int compare(ChangeSet cs1, ChangeSet cs2) {
            if (cs1 == null) {
                return cs2 == null ? 0 : 1;
            }
            return cs1.dateCompare(cs2);
        }
    };

    /**
     * The input must not be null.
     */
    public static final Function<ChangeSet, String> TO_CSID = new Function<ChangeSet, String>() {
        public String apply(ChangeSet input) {
            return input.getId();
        }
    };

}
