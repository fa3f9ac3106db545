package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.TreeMultimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * An implementation of FileHistory that's built upon a SortedMap.
 * The map is keyed by changeset id in ascending order.
 */
public abstract class SortedMapFileHistory implements FileHistory {

  /**
   * The keys are changeset ids in ascending order. Each key holds a sorted set of file revisions,
   * and a changeset can hold more than one.
   */
  private final TreeMultimap<Long, FileRevision> revisions;

  private final Path path;

  public SortedMapFileHistory(Path path, TreeMultimap<Long, FileRevision> revisions) {
    this.path = path;
    this.revisions = revisions;
  }

  private FileRevision getFirst() {
    if (revisions.isEmpty())
      return null;

    SortedSet<FileRevision> fileRevisions = revisions.get(revisions.asMap().firstKey());
    return (fileRevisions == null || fileRevisions.isEmpty() ? null : fileRevisions.first());
  }

  private FileRevision getLast() {
    if (revisions.isEmpty())
      return null;

    long lastKey = revisions.asMap().lastKey();
    return revisions.get(lastKey).last();
  }

  public boolean isBinary() {
    FileRevision last = getLast();
    return (last != null && last.isBinary());
  }

  public Path getPath() {
    return path;
  }


  public MinMaxLongRange getDateRange() {
    FileRevision last = getLast();
    long now = System.currentTimeMillis();
    // An empty history gives a zero-length range at the current time. When a last revision exists
    // the map is non-empty, so getFirst() is also non-null.
    long firstDate = (last == null ? now : getFirst().getDate());
    long lastDate = (last == null ? now : last.getDate());
    return new MinMaxLongRange(firstDate, lastDate);
  }

  public Collection<FileRevision> getRevisions() {
    return revisions.values();
  }

  public List<FileRevision> getRevisionsSorted() {
    List<FileRevision> revs = new ArrayList<FileRevision>(getRevisions());
    // The list is sorted oldest first and then reversed, so the result is newest first.
    Collections.sort(revs, FileRevision.OLDEST_FIRST_COMPARATOR);
    Collections.reverse(revs);
    return revs;
  }

  public FileRevision getRevision(String rev) {
    if (rev == null) return null;
    Long changeSetId;
    try {
      // Revision strings are decimal changeset ids; anything else gives null. When a changeset
      // holds several revisions, the first in sort order is returned.
      changeSetId = Long.valueOf(rev);
    } catch (NumberFormatException e) {
      return null;
    }

    SortedSet<FileRevision> fileRevisions = revisions.get(changeSetId);
    return (fileRevisions == null || fileRevisions.isEmpty() ? null : fileRevisions.first());
  }

  public List<FileRevision> getRevisionsForRev(String rev) {
    // Unlike getRevision, a null or non-numeric rev throws NumberFormatException here. An unknown
    // id gives an empty list, because TreeMultimap.get never returns null.
    SortedSet<FileRevision> fileRevisions = revisions.get(Long.valueOf(rev));
    return fileRevisions == null ? null : ImmutableList.copyOf(fileRevisions);
  }


  /**
   * Get the head revision of this history: the revision from the latest changeset
   * that has a file revision at this history's path.
   */
  public String getHead() throws DbException {
    // The keys are copied so they can be walked from the newest id backwards. Revisions at the
    // same id that belong to other paths are skipped.
    List<Long> csids = new ArrayList<Long>(revisions.keySet());
    ListIterator<Long> i = csids.listIterator(csids.size());

    while (i.hasPrevious()) {
      Long key = i.previous();
      // need to check if any of the file revisions is actually the
      // one we're looking for as that's the real index
      for (FileRevision revision : revisions.get(key)) {
        if (revision.getPath().equals(getPath())) {
          return revision.getRevision();
        }
      }
    }

    return null;
  }

  public List<String> getRevisions(String br) {
    Set<String> addedRevs = new HashSet<String>();
    List<String> branchRevisions = new ArrayList<String>();
    for (FileRevision revision : revisions.values()) {
      String csid = revision.getChangeSetId();
      // br must not be null. Ids are returned once each, in ascending changeset order.
      if (br.equals(revision.getBranch()) && !addedRevs.contains(csid)) {
        branchRevisions.add(csid);
        addedRevs.add(csid);
      }
    }

    return branchRevisions;
  }

  public Collection<String> getBranches() {
    Set<String> branches = new HashSet<String>();
    for (FileRevision revision : revisions.values()) {
      branches.add(revision.getBranch());
      branches.addAll(revision.getBranchPoints());
    }

    return branches;
  }

  public String getBranchPoint(String branch) {
    // This returns the lowest-changeset revision whose branch points include the branch.
    for (FileRevision info : revisions.values()) {
      if (info.getBranchPoints().contains(branch))
        return info.getRevision();
    }

    return null;
  }

  public String toString() {
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    pw.println("History for :" + path);
    for (FileRevision revision : revisions.values()) {
      pw.println(revision);
    }
    pw.println("-----");
    pw.flush();
    return writer.toString();
  }

  public boolean containsRevision(String revision) {
    if (revision == null) return false;
    try {
      return revisions.containsKey(Long.valueOf(revision));
    } catch (NumberFormatException nfe) {    // we're using them from webwork - so we have no idea what they might enter
      return false;
    }
  }

  /**
   * Return the first revision on the given branch.
   * Note that the first revision may not be the first of the given branch as it is possible for
   * the file to be removed and re-added in some systems.
   *
   * @param branch branch to find first revision for
   * @return the first change set id for the given branch or null if the branch does not exist
   */
  public String getFirstRevisionOnBranch(String branch) {
    List<FileRevision> branchRevisions = getBranchRevisions(branch);
    if (branchRevisions.isEmpty()) {
      return null;
    }

    // Map order is by changeset id, so this is the lowest id on the branch.
    FileRevision firstOnBranch = branchRevisions.get(0);
    return firstOnBranch.getChangeSetId();
  }

  private List<FileRevision> getBranchRevisions(String branch) {
    List<FileRevision> branchRevisions = new ArrayList<FileRevision>();
    for (FileRevision fileRevision : revisions.values()) {
      if (fileRevision.getBranch().equals(branch)) {
        branchRevisions.add(fileRevision);
      }
    }

    return branchRevisions;
  }

  public TreeMultimap<Long, FileRevision> getRevisionMap() {
    return revisions;
  }

  public static void addFileAncestry(BaseRevisionCache cache,
                                     TreeMultimap<Long, FileRevision> ancestry,
                                     RevInfoKey key,
                                     boolean includeDead,
                                     boolean physicalOnly) throws DbException {
    // don't process the same one twice, or we'll get a nested looping hell
    long rev = Long.parseLong(key.getRev());
    // The guard is keyed on changeset id alone, so a key whose id is already in the ancestry is
    // skipped even when its path differs. This check is what ends the mutual recursion.
    if (ancestry.containsKey(rev)) return;

    // The cache must return a SortedMapFileHistory here, or this cast throws ClassCastException.
    SortedMapFileHistory history = (SortedMapFileHistory) cache.getFileHistory(key.getPath(), physicalOnly);
    // headMap(rev + 1) includes rev itself, so the history is taken up to and including the given
    // changeset.
    SortedMap<Long, Collection<FileRevision>> revisionMap = history.getRevisionMap().asMap().headMap(rev + 1);

    // nothing in this history up to the given revision
    if (revisionMap.isEmpty()) return;

    // Drill down through our file history to find the real 'first-file'
    // If the first in our revision map is actually just a copied from another file then we want
    // to add that file too since we need to do the same for that one (copied implies new ancestry)
    Collection<FileRevision> firstList = revisionMap.get(revisionMap.firstKey());

    FileRevision firstRevision = firstList.iterator().next();
    // When the earliest revision is not an add, the file came from elsewhere, so that revision's
    // own ancestry is followed first. Recursive calls always leave out dead revisions.
    if (!firstRevision.isAdded()) {
      RevInfoKey firstRevKey = firstRevision.getRevInfoKey();
      if (!firstRevKey.equals(key)) {
        addFileAncestry(cache, ancestry, firstRevKey, false, physicalOnly);
      }
    }

    // now visit all our locations (paths) from the first to the given key.
    // any files that show up along the way can be included as ancestors
    for (Long csid : revisionMap.keySet()) {
      Collection<FileRevision> csidRevisions = revisionMap.get(csid);
      for (FileRevision fileRevision : csidRevisions) {
        // dead revisions are only added when includeDead is set
        if (!fileRevision.isDead() || includeDead) {
          if (ancestry.containsKey(csid)) { // but make sure we don't add it twice.
            if (!ancestry.get(csid).contains(fileRevision)) {
              ancestry.put(csid, fileRevision);
            }
          } else {
            ancestry.put(csid, fileRevision);
          }
        }


        // Ancestor links are followed even for dead revisions that were left out above.
        AncestorLink ancestorLink = fileRevision.getAncestorLink();

        // Only need to consider if the ancestor link is indirect - ie represents different files
        if (ancestorLink != null && !ancestorLink.isDirect()) {
          // add any ancestors in the ancestor link as also being ancestors
          for (Iterator iterator = ancestorLink.getRevids().iterator(); iterator.hasNext();) {
            // The ids in the ancestor link must be Integer values, or this line throws
            // ClassCastException.
            int arevid = (Integer) iterator.next();
            RevInfoKey ancestorKey = cache.getKey(arevid);
            if (ancestorKey != null && !ancestorKey.equals(key)) {
              addFileAncestry(cache, ancestry, ancestorKey, false, physicalOnly);
            }
          }
        }
      }
    }
  }

}
