/*
 * Presents a changeset one file at a time, with one page per file. The constructor walks every
 * file revision in the changeset and records each as a path and revision-id pair. It sorts the
 * pairs by path and works out the current page, either from a requested path or from the page and
 * index it was given. Full revisions are then loaded from the revision cache only for the current
 * page's slice. The diffable ids and changeset revisions returned by the getters cover only that
 * slice.
 */
package com.evbevex.fisheye.web.changeset;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChangeSetPageData {

    /**
     * Compares by path alone and ignores revID, so entries with the same path compare equal.
     * Collections.sort is stable, so such entries keep the order in which the changeset visitor
     * produced them.
     */
    private static class PathAndRevId implements Comparable<PathAndRevId> {
        private final String path;
        private final int revID;

        private PathAndRevId(String path, int revID) {
            this.path = path;
            this.revID = revID;
        }

        public String getPath() {
            return path;
        }

        public int compareTo(PathAndRevId o) {
            return getPath().compareTo(o.getPath());
        }
    }

    private final ChangeSet changeSet;
    private final CookiePreferences userPrefs;
    private final int currentPage;
    private final WaybackSpec wbSpec;
    private final int selectedIndex;
    private final IntList diffableIdsOnCurrentPage;
    private final List<PathAndRevId> allChangesetFileRevisions;
    private final PagingCalculator pagingCalculator;
    private final List<ChangesetRevision> changesetRevisionsOnCurrentPage;

    public ChangeSetPageData(WaybackSpec wbSpec, ChangeSet changeSet, String currentPagePath, int currentPage, int currentIndex, RevisionCache revCache, CookiePreferences userPrefs) throws DbException {
        this.wbSpec = wbSpec;
        this.changeSet = changeSet;
        this.userPrefs = userPrefs;

        allChangesetFileRevisions = new ArrayList<PathAndRevId>();

        Timer t = new Timer("Loading and sorting changeset revisions");
        changeSet.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision rev) {
                allChangesetFileRevisions.add(new PathAndRevId(rev.getRevInfoKey().getPath().getPath(), rev.getRevID()));
            }
        });
        // The binary search in getPageAndIndex relies on this path order, so sorting has to finish
        // before the current page is resolved.
        Collections.sort(allChangesetFileRevisions);

        // A non-null path takes precedence over the currentPage and currentIndex arguments, and
        // the selected index then comes back from getPageAndIndex as 1.
        if (currentPagePath != null) {
            Pair<Integer, Integer> pageAndIndex = getPageAndIndex(currentPagePath);
            this.currentPage = pageAndIndex.getFirst();
            this.selectedIndex = pageAndIndex.getSecond();
        } else {
            this.currentPage = currentPage;
            this.selectedIndex = currentIndex;
        }

        // The calculator gets the resolved 1-based page and the total number of file revisions;
        // its start and end bounds pick the slice of the sorted list loaded below.
        this.pagingCalculator = PagingCalculator.getPagingCalculator(this.currentPage, allChangesetFileRevisions.size(), 1);

        diffableIdsOnCurrentPage = new IntArrayList();
        List<FileRevision> revs = new ArrayList<FileRevision>();
        for (PathAndRevId info : allChangesetFileRevisions.subList(pagingCalculator.getCurrentPageStart(), pagingCalculator.getCurrentPageEnd())) {
            FileRevision rev = revCache.getFileRevision(info.revID);
            revs.add(rev);
            // Only live, non-binary, non-oversize, non-directory revisions count as diffable; the
            // rest are still added to revs and listed on the page.
            if (!rev.isDead() && !rev.isBinaryOrOversize() && !rev.isDir()) {
                diffableIdsOnCurrentPage.add(rev.getRevID());
            }
        }

        changesetRevisionsOnCurrentPage = revCache.getChangesetRevisions(changeSet, revs);
        t.end();
    }

    /**
     * Finds the 1-based page of a path in the sorted list; a missing path maps to its insertion
     * point. Example with paths [a, c, e]: "c" is found at 1 and gives page 2; "d" is missing,
     * binarySearch returns -3, so location becomes 2 and the page is 3.
     */
    public Pair<Integer, Integer> getPageAndIndex(String path) {
        int location = Collections.binarySearch(allChangesetFileRevisions, new PathAndRevId(path, 0));
        if (location < 0) {
            location = -(location + 1);
        }

        return Pair.newInstance(location + 1, 1);
    }

    /**
     * Returns the number of file revisions, which matches the page numbering in getPageAndIndex
     * (sorted position plus one).
     */
    public int getNoOfPages() throws DbException {
        return allChangesetFileRevisions.size();
    }


    public int getCurrentPage() {
        return currentPage;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Iterator<ChangesetRevision> getChangesetRevisions() {
        return changesetRevisionsOnCurrentPage.iterator();
    }

    public Collection<Integer> getDiffableRevIds() {
        return diffableIdsOnCurrentPage;
    }

    public String getRepname() {
        return changeSet.getRepName();
    }

    public Source getSource() {
        return CrucibleFilter.getSource(getRepname());
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public CookiePreferences getUserPrefs() {
        return userPrefs;
    }
}
