package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.CompareUtil;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single change or list of changes, on a given branch of a given repository; a set of files with new or patched revisions in them.
 */
public abstract class ChangeSetImpl<F extends FileRevision> implements MutableChangeSet {
  private FileRevisionDAO<F> dao;
  private Set<String> tags;

  private List<String> parents;
  private List<String> children;
  private String id = null; // globally unique within the repository
  private String comment = null;
  private String author = null;
  private long date = 0;
  private Position position = null;
  private Integer numberOfRevisions = null;
  private Boolean isMetaDataOnlyChange;
  private Boolean isPartialMetaDataChange;

  /**
   * Revisions are loaded on demand through load(). A DbException is logged and rethrown, so no
   * partial list is returned or kept.
   */
  private LazySoftReference<List<F>> readonlyRevisions = new LazySoftReference<List<F>>() {
    protected List<F> load() {
      final List<F> revs = new ArrayList<F>();
      try {
        dao.visitChangeSetRevisions(getId(), new StoppableVisitor<FileRevision>() {
          @Override
          public boolean visit(FileRevision revision) {
            revs.add((F)revision);
            return true;
          }
        });
      } catch (DbException e) {
        Logs.APP_LOG.info("Problem loading file revisions for changeset " + getId(), e);
        throw e;
      }
      return revs;
    }
  };

  private Set<String> branches;

  private Set<String> branchesContributedTo;

  private String repName = null;

  private Set<String> nextCrossBranchCommits;

  protected ChangeSetImpl() {
  }

  /**
   * Only this constructor creates the collections. After the no-arg constructor they stay null,
   * and the setters and most getters fail until they are set.
   */
  public ChangeSetImpl(String id, FileRevisionDAO<F> dao) {
    this.id = id;
    this.dao = dao;
    tags = new HashSet<String>(1);
    branches = new HashSet<String>(1);
    parents = new ArrayList<String>(2);
    children = new ArrayList<String>(2);
    branchesContributedTo = new HashSet<String>(0);
    nextCrossBranchCommits = new HashSet<String>(0);
  }

  public int compareTo(ChangeSet changeSet) {
    // Using Position here. position.compareTo is defined to never return 0 for
    // non-equal instances.
    // Null objects will always go at the end of the list.
    return CompareUtil.compare(getPosition(), changeSet.getPosition());
  }

  protected FileRevisionDAO<F> getDao() {
    return dao;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  /**
   * Return the author of the change-set
   *
   * @return the author of the change-set
   */
  public String getAuthor() {
    return this.author;
  }

  public void setAuthor(String author) {
    // The author must not be null. It is stored trimmed.
    this.author = author.trim();
  }

  public String getRepName() {
    return repName;
  }

  public String getCrossRepoId() {
    // Example: repository "repA" and id "42" give "repA:42".
    return getRepName() + (":") + getId();
  }

  public void setRepName(String repName) {
    this.repName = repName;
  }

  public String getBranch() {
    // branches is a HashSet, so when there are several branches the one returned does not follow
    // insertion order.
    return branches != null && !branches.isEmpty() ? branches.iterator().next() : null;
  }

  /**
   * Returns the live set, so later setBranchesContributedTo calls show through and callers can
   * change it. getTags, getParents and getChildren return read-only views instead.
   */
  public Set<String> getBranchesContributedTo() {
    return branchesContributedTo;
  }

  public void setBranchesContributedTo(List<String> branches) {
    this.branchesContributedTo.clear();
    this.branchesContributedTo.addAll(branches);
  }

  public Set<String> getBranches() {
    return branches;
  }

  public void setBranches(List<String> branches) {
    //todo make this share if we can
    this.branches.clear();
    this.branches.addAll(branches);
  }

  public void setBranch(String branch) {
    this.branches.clear();
    this.branches.add(branch);
  }

  public String getDisplayId() {
    return getId();
  }

  /**
   * Returns the globally unique numerical position of this revision.
   *
   * The scheme used to provide a numeric position is permitted
   * to vary between implementations.  However, it is guaranteed
   * to be unique within an implementation, and increase over time.
   *
   * The resolution of the position is permitted to be low.  That is,
   * there may be many changeset instances in any given position.
   */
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
    // Read-only view of the field. A later setTags still changes what the view shows.
    return Collections.unmodifiableSet(tags);
  }

  public void setTags(Collection<String> tags) {
    this.tags.clear();
    this.tags.addAll(tags);
  }

  public List<String> getParents() {
    return Collections.unmodifiableList(parents);
  }

  public void setParents(List<String> parents) {
    this.parents.clear();
    this.parents.addAll(parents);
  }

  public List<String> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public void setChildren(List<String> children) {
    this.children.clear();
    this.children.addAll(children);
  }

  public List<F> getFileRevisions() {
    return Collections.unmodifiableList(readonlyRevisions.get());
  }

  public int getRevisionInfosCount() {
    // The count is queried once and then cached for the life of this object.
    if (numberOfRevisions == null) {
      numberOfRevisions = dao.countChangeSetRevisions(getId());
    }
    return numberOfRevisions;
  }

  /**
   * Order is date, then repository name, then compareSecondarySort (by id). Only changesets with
   * the same date read getRepName, which must then be non-null on cs1.
   */
  public static int dateCompare(ChangeSet cs1, ChangeSet cs2) {
    int c = CompareUtil.compare(cs1.getDate(), cs2.getDate());
    if (c == 0) {
      if (cs1.getRepName().equals(cs2.getRepName())) {
        return cs1.compareSecondarySort(cs2);
      }
      return CompareUtil.compare(cs1.getRepName(), cs2.getRepName());
    } else {
      return c;
    }

  }

  /**
   * Compare this changeset with another by date, to establish sort order
   *
   * @param changeSet - the bound for the comparison
   * @return a negative value if this is earlier, a positive value if this is later
   */
  public int dateCompare(ChangeSet changeSet) {
    return dateCompare(this, changeSet);
  }

  /**
   * Compare this changeset with another for secondary sort order once primary sorting and 
   * repository name sorting is unable to establish precedence. 
   *
   * @param changeSet - the bound for the comparison
   * @return a negative value if this is earlier in the sort order, a positive value if this is later
   */
  public int compareSecondarySort(ChangeSet changeSet) {
    return CompareUtil.compare(getId(), changeSet.getId());
  }

  public Set<Integer> getReviewIds() throws DbException {
    return getDao().getCommonRevInfoDAO().getReviewsForChangeset(getId());
  }

  public F searchRevisions(Predicate<FileRevision> predicate) throws DbException {
    return (F) dao.searchChangeSetRevisions(getId(), predicate);
  }

  public void visitRevisions(StoppableVisitor<FileRevision> visitor) throws DbException {
    dao.visitChangeSetRevisions(getId(), visitor);
  }

  public void visitRevisions(final Visitor<FileRevision> visitor) throws DbException {
    visitRevisions(new StoppableVisitor<FileRevision>() {
      public boolean visit(FileRevision object) {
        visitor.visit(object);
        return true;
      }
    });
  }

  public void visitRevisions(final Visitor<FileRevision> visitor, Predicate<Integer> breakCondition) throws DbException {
    dao.visitChangeSetRevisions(getId(), (Visitor<F>)visitor, breakCondition);
  }

  public boolean isAfter(ChangeSet other) {
    // Both isAfter and isBefore return false when either position is missing. So !isAfter does not
    // imply isBefore or equality.
    return (getPosition() == null || other == null || other.getPosition() == null
        ) ? false : (getPosition().compareTo(other.getPosition()) > 0);
  }

  public boolean isBefore(ChangeSet other) {
    return (getPosition() == null || other == null || other.getPosition() == null
        ) ? false : (getPosition().compareTo(other.getPosition()) < 0);
  }

  public Set<String> getNextCrossBranchCommits() {
    return nextCrossBranchCommits;
  }

  public void setNextCrossBranchCommits(Collection<String> commits) {
    nextCrossBranchCommits.clear();
    nextCrossBranchCommits.addAll(commits);
  }

  public Iterable<Path> getPaths() {
    return dao.getPathsInChangeset(getId());
  }

  /**
   * Determines whether all of the {@link #getFileRevisions() file revisions}
   * are meta-data only changes.
   *
   * @return True if all of the revisions have {@link com.evbevex.fisheye.rep.FileRevision#isMetadataOnlyChange()} return true.
   * If there are no revisions for this changeset, the result will be false.
   * @see #isPartialMetadataChange()
   */
  public boolean isMetadataOnlyChange() {
    // Computed once and cached. When DETECT_METADATA_REVISION_CHANGES is off, nothing is visited
    // and the result is false.
    if (isMetaDataOnlyChange == null) {
      calculateMetaDataProperties(false);
    }
    return isMetaDataOnlyChange.booleanValue();
  }

  /**
   * Determines whether at least one of the {@link #getFileRevisions() file
   * revisions} is a meta-data change but at least one is not.
   *
   * @return True if at least one is metadata, and at least one is not.
   * Note that this method can potentially return false even
   * if at least one revision is a meta-data change.
   * @see #isMetadataOnlyChange()
   */
  public boolean isPartialMetadataChange() {
    if (isPartialMetaDataChange == null) {
      calculateMetaDataProperties(true);
    }
    return isPartialMetaDataChange.booleanValue();
  }

  /**
   * Visits revisions until the break predicate holds. For the metadata-only query it stops at the
   * first non-metadata revision. For the partial query it stops once both kinds are seen. The
   * partial flag is set only when the visit settles it. An early stop on a non-metadata revision,
   * with no metadata revision seen yet, leaves it null, so a later partial query recomputes.
   * Example: the first revision is non-metadata and the query is metadata-only. The result is
   * metadata-only false and partial unknown.
   */
  private void calculateMetaDataProperties(boolean testForPartial) {
    if (isPartialMetaDataChange == null) {
      final boolean[] foundMetaDataChange = new boolean[]{false};
      final boolean[] foundNonMetaDataChange = new boolean[]{false};
      final boolean[] brokeEarly = new boolean[]{false};

      if (CrucibleSysProps.DETECT_METADATA_REVISION_CHANGES) {
        visitRevisions(new Visitor<FileRevision>() {
          public void visit(FileRevision rev) {
            if (rev.isMetadataOnlyChange()) {
              foundMetaDataChange[0] = true;
            } else {
              // non-metadata description change have been seen
              foundNonMetaDataChange[0] = true;
            }
          }
        }, new Predicate<Integer>() {
          public boolean apply(Integer input) {
            boolean result;
            if (testForPartial) {
              result = foundMetaDataChange[0] && foundNonMetaDataChange[0];
            } else {
              result = foundNonMetaDataChange[0];
            }
            // Records whether the visit was cut short. Only a full pass can prove the changeset is
            // not partial.
            brokeEarly[0] = result;
            return result;
          }
        });
      }
      // With no revisions both flags stay false, so this is false, as documented.
      isMetaDataOnlyChange = foundMetaDataChange[0] && !foundNonMetaDataChange[0];
      if (foundMetaDataChange[0] && foundNonMetaDataChange[0]) {
        isPartialMetaDataChange = true;
      } else if (!brokeEarly[0] && (!foundMetaDataChange[0] || !foundNonMetaDataChange[0])) {
        isPartialMetaDataChange = false;
      }
    }
  }

  /**
   * Hash and equality both use only id, which keeps them consistent. equals also requires the same
   * runtime class.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ChangeSetImpl other = (ChangeSetImpl) obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public Iterable<F> getRevisionsIterable() {
    return dao.getRevisionIterable(getId());
  }

}
