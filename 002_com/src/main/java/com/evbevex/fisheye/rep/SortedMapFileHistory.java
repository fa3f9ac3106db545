package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.fisheye.util.MultiMapList;
import com.evbevex.fisheye.util.SortedMultiMap;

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

/**
 * Holds all revision information for a specific path.
 */
public abstract class SortedMapFileHistory implements FileHistory {

    private final SortedMultiMap<Long, FileRevision> revisions;
    private final Path path;


    public SortedMapFileHistory(Path path, SortedMultiMap<Long, FileRevision> revisions) {
        this.path = path;
        this.revisions = revisions;
    }

    /**
     * Get the first revision in the map.
     *
     * @return the first FileRevision (based on natural ordering of revision)
     */

    private FileRevision getFirst() {
        if (revisions.isEmpty())
            return null;
        // The first key may hold several revisions; the earliest is taken from the first entry,
        // and getLast takes the last entry of the last key.
        return revisions.getFirst(revisions.firstKey());
    }

    /**
     * Get the last revision in the map.
     *
     * @return the last FileRevision (based on natural ordering of revision)
     */

    private FileRevision getLast() {
        if (revisions.isEmpty())
            return null;
        return revisions.getLast(revisions.lastKey());
    }

    /**
     * Check for a binary file based on the history.  ASSUMES the binary status doesnt change over revisions.
     *
     * @return true if this file is a binary file
     */

    @Override
    public boolean isBinary() {
        FileRevision last = getLast();
        // An empty history reports false.
        return last != null && last.isBinary();
    }

    /**
     * Returns the path for the current file being represented.
     *
     * @return file path
     */

    @Override
    public Path getPath() {
        return path;
    }

    /**
     * Returns the date range between the oldest revision and the most recent revision.
     *
     * @return MinMaxLongRange object with the date range, in millis.
     */
    @Override
    public MinMaxLongRange getDateRange() {
        FileRevision last = getLast();

        long now = System.currentTimeMillis();

        // An empty history gives a zero-width range at the current time, not an exception.
        long firstDate = last == null ? now : getFirst().getDate();
        long lastDate = last == null ? now : last.getDate();

        return new MinMaxLongRange(true, firstDate, lastDate);
    }

    /**
     * Returns all revisions in the history.
     *
     * @return Collection of FileRevision objects for each revision in the file history.
     */

    @Override
    public Collection<FileRevision> getRevisions() {
        return revisions.values();
    }

    @Override
    public List<FileRevision> getRevisionsSorted() {
        // Sorting oldest first and then reversing yields newest first. Equal revisions also come
        // out in reverse of their stable-sort order.
        List<FileRevision> revs = new ArrayList<FileRevision>(getRevisions());
        Collections.sort(revs, FileRevision.OLDEST_FIRST_COMPARATOR);
        Collections.reverse(revs);
        return revs;
    }

    /**
     * Find a specific revision.  Converts the String to a long, since revisions are stored as longs in
     * the histories.
     *
     * @param rev the revision to find.
     * @return the first FileRevision for that changeset, or null if there is none or rev is not a number.
     */
    @Override
    public FileRevision getRevision(String rev) {
        if (rev == null)
            return null;
        Long changeSetId;
        try {
            changeSetId = Long.valueOf(rev);
        } catch (NumberFormatException e) {
            return null;
        }
        return revisions.getFirst(changeSetId);
    }

    @Override
    public List<FileRevision> getRevisionsForRev(String rev) {
        // Unlike getRevision, a null or non-numeric rev throws NumberFormatException here rather
        // than returning null.
        return revisions.getList(Long.valueOf(rev));
    }

    /**
     * Get the head revision (in the entire repository) that this file was committed by.
     * If there were no commits then null is returned.
     *
     * @return the last revision that this file was committed by.  Iterates through all the revisions in the map
     *         and returns the last rev that affected this file. Therefore if this list is unsorted, a wrong result
     *         may be found.
     * @throws DbException if there's a db exception in fetching the last revision
     */
    @Override
    public String getHead() throws DbException {
        // Walks changeset ids from highest to lowest and returns the newest revision whose path
        // matches this history's path. Entries stored under other paths are passed over. Null when
        // none match.
        List<Long> csids = new ArrayList<Long>(revisions.keySet());
        ListIterator<Long> i = csids.listIterator(csids.size());
        while (i.hasPrevious()) {
            Long key = i.previous();
            for (FileRevision revision : revisions.getList(key)) {
                if (revision.getPath().equals(getPath())) {
                    return revision.getRevision();
                }
            }
        }
        return null;
    }

    /**
     * Return all the revisions on this History object which are on the specified branch.  For efficiency the
     * revisions are not wrapped, and instead just the changeset Ids are returned.
     *
     * @param br the Branch we want to view the revisions for.
     * @return List&lt;String> of changesetIds.
     */
    @Override
    public List<String> getRevisions(String br) {
        // Keeps each changeset id once, in the order first met while iterating. br must not be
        // null.
        Set<String> addedRevs = new HashSet<String>();
        List<String> branchRevisions = new ArrayList<String>();
        for (FileRevision revision : revisions) {
            String csid = revision.getChangeSetId();
            if (br.equals(revision.getBranch())) {
                if (!addedRevs.contains(csid)) {
                    branchRevisions.add(csid);
                    addedRevs.add(csid);
                }
            }
        }
        return branchRevisions;
    }

    /**
     * Iterates through the FileRevision objects in the history and the returns the branches in a set.
     *
     * @return Set of Strings, each of which represents a branch name.
     */
    @Override
    public Collection<String> getBranches() {
        Set<String> branches = new HashSet<String>();
        for (FileRevision revision : revisions) {
            // Both the branch a revision sits on and the branches created from it are counted.
            branches.add(revision.getBranch());
            branches.addAll(revision.getBranchPoints());
        }
        return branches;
    }

    /**
     * Find the revision from which the given branch was created, by searching for the revision
     * whose branch points contain the branch.
     *
     * @param branch the branch name
     * @return the revision at the branch point, or null if none is found.
     */
    @Override
    public String getBranchPoint(String branch) {
        // Returns the first match in iteration order, even if several revisions list the branch.
        for (FileRevision info : revisions) {
            if (info.getBranchPoints().contains(branch)) {
                return info.getRevision();
            }
        }
        return null;
    }

    /**
     * Returns the string description of the file history
     *
     * @return String of the History for the file in the form of a String.
     */

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        pw.println("History for :" + path);
        for (FileRevision fileRevision : revisions) {
            pw.println(fileRevision);
        }
        pw.println("-----");
        pw.flush();
        return writer.toString();
    }


    @Override
    public boolean containsRevision(String revision) {
        // Null or non-numeric revisions report false rather than throwing.
        if (revision == null) return false;
        try {
            return revisions.containsKey(Long.valueOf(revision));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Retrieve the sequentially first revision in a branch.
     *
     * @param branch the branch to get the first revision from
     * @return the changeset id of the earliest FileRevision on the branch, or null if there is none.
     */

    @Override
    public String getFirstRevisionOnBranch(String branch) {
        List<FileRevision> branchRevisions = getBranchRevisions(branch);

        if (branchRevisions.isEmpty()) {
            return null;
        }

        // The first element in the map's iteration order is taken as the earliest on the branch.
        FileRevision firstOnBranch = branchRevisions.get(0);
        return firstOnBranch.getChangeSetId();
    }


    /**
     * Return the revisions on a particular branch.  This is done by examining every revision held,
     * and the revisions are returned in increasing order.
     *
     * @param branch the branch we want to constraint to
     * @return a List of the FileRevisions on the branch.
     */
    private List<FileRevision> getBranchRevisions(String branch) {
        List<FileRevision> branchRevisions = new ArrayList<FileRevision>();
        for (FileRevision fileRevision : revisions) {
            // Every revision must have a non-null branch, since equals is called on it.
            if (fileRevision.getBranch().equals(branch)) {
                branchRevisions.add(fileRevision);
            }
        }
        return branchRevisions;
    }

    /**
     * Returns the backing map itself, so changes to it change this history.
     */
    public SortedMultiMap<Long, FileRevision> getRevisionMap() {
        return revisions;
    }


    /**
     * Recurse the entire history of the file with a particular revision and add ancestors.
     *
     * @param cache RevisionCache that this History is held in.
     * @param ancestry the ancestry for the revision that is built by this method.
     * @param key the {@link RevInfoKey} for the revision to add the ancestry to.
     * @param includeDead flag whether to include dead revisions in the ancestry
     * @param physOnly flag whether we want only our own history, or that of delegates (where appropriate)
     * @throws DbException thrown if there's an error while retrieving the history, or itereating over its files.
     */

    public static void addFileAncestry(BaseRevisionCache cache, MultiMapList<Long, FileRevision> ancestry, RevInfoKey key, boolean includeDead, boolean physOnly) throws DbException {

        // The revision must parse as a long; a non-numeric value throws NumberFormatException. A
        // changeset already present in the ancestry ends the recursion, which is what stops cycles
        // between linked histories.
        long rev = Long.parseLong(key.getRev());
        if (ancestry.containsKey(rev))
            return; // done it already

        SortedMultiMap<Long, FileRevision> revisionMap;
        // The cache must hand back a SortedMapFileHistory here, or the cast fails.
        SortedMapFileHistory history = (SortedMapFileHistory) cache.getFileHistory(key.getPath(), physOnly); // load file history

        // Takes keys up to and including rev, so rev 42 keeps changesets 0..42 and drops 43
        // onward.
        revisionMap = history.getRevisionMap().headMap(rev + 1);
        if (revisionMap.isEmpty()) return;

        // If the earliest revision at or before rev was not an add, the file came from somewhere
        // else. The earliest revision's own key is then followed first, skipping it when it is the
        // key being processed, to avoid recursing into itself.
        List<FileRevision> firstList = revisionMap.getList(revisionMap.firstKey());
        FileRevision firstRevision = firstList.get(0);
        if (!firstRevision.isAdded()) {
            RevInfoKey firstRevKey = firstRevision.getRevInfoKey();
            if (!firstRevKey.equals(key)) {     // only if it's not the start of this branch
                addFileAncestry(cache, ancestry, firstRevKey, false, physOnly);
            }
        }

        for (Long csid : revisionMap.keySet()) {
            List<FileRevision> csidRevisions = revisionMap.getList(csid);

                for (FileRevision fileRevision : csidRevisions) {
                    if (!fileRevision.isDead() || includeDead) {
                        // Adds a revision to a changeset's list only once, so repeated visits
                        // through different ancestors do not duplicate entries. Dead revisions are
                        // kept only when includeDead is set.
                        if (ancestry.containsKey(csid)) {
                            if (!ancestry.getList(csid).contains(fileRevision)) {
                                ancestry.add(csid, fileRevision);
                            }
                        } else {
                            ancestry.add(csid, fileRevision);
                        }
                    }

                    // Indirect ancestor links are followed recursively; ids with no key in the
                    // cache are skipped. Recursive calls never include dead revisions, whatever
                    // the caller asked for.
                    AncestorLink ancestorLink = fileRevision.getAncestorLink();
                    if (ancestorLink != null && !ancestorLink.isDirect()) {
                        for (Iterator iterator = ancestorLink.getRevids().iterator(); iterator.hasNext();) {
                            int arevid = (Integer) iterator.next();
                            RevInfoKey ancestorKey = cache.getKey(arevid);
                            if (ancestorKey != null && !ancestorKey.equals(key))
                                addFileAncestry(cache, ancestry, ancestorKey, false, physOnly);
                        }
                    }
                }
        }
    }

}
