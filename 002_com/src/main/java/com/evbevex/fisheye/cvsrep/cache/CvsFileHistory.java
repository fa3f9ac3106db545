/*
 * Holds one CVS file's revisions, keyed by CVS revision string, along with its path, head, main
 * branch, binary flag and parsed keyword expansion mode, and answers history queries over that
 * map. Queries scan copies of the map values, so callers cannot change the map through the
 * returned collections. Symbolic names resolve in a fixed order: exact revision, then tag, then
 * the newest revision on a branch, then HEAD.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CvsFileHistory implements FileHistory {

    private final boolean binary;
    private final KeywordExpansion expand;
    private final Path path;
    private final String head;
    private final String mainBranch;

    private final Map<String, CommonFileRevision> revisions;


    public CvsFileHistory(boolean binary, String expand, Path path, String head, String mainBranch, Map<String, CommonFileRevision> revisions) {
        this.binary = binary;
        // A null mode string stays null rather than being parsed.
        this.expand = expand == null ? null : KeywordExpansion.parse(expand);
        this.path = path;
        this.head = head;
        this.mainBranch = mainBranch;
        this.revisions = revisions;
    }

    public boolean isBinary() {
        return binary;
    }

    public KeywordExpansion getExpand() {
        return expand;
    }

    public Path getPath() {
        return path;
    }

    public String getHead() {
        return head;
    }

    public String getMainBranch() {
        return mainBranch;
    }

    public Collection<FileRevision> getRevisions() {
        // Returns a fresh list, so callers may modify it without touching the map.
        return new ArrayList<FileRevision>(revisions.values());
    }

    public FileRevision getRevision(String rev) {
        return revisions.get(rev);
    }

    public List<FileRevision> getRevisionsForRev(String rev) {
        return Collections.singletonList(getRevision(rev));
    }

    /**
     * Newest first by CVS revision: sorted ascending through compareTo on getCvsRevision, then
     * reversed. Every map value must be a CvsRevInfo, or the cast throws ClassCastException.
     */
    public List<FileRevision> getRevisionsSorted() {
        List<FileRevision> result = new ArrayList<FileRevision>(revisions.values());
        Collections.sort(result, new Comparator<FileRevision>() {
            public int compare(FileRevision o1, FileRevision o2) {
                final CvsRevInfo a = (CvsRevInfo) o1;
                final CvsRevInfo b = (CvsRevInfo) o2;
                return a.getCvsRevision().compareTo(b.getCvsRevision());
            }
        });
        Collections.reverse(result);
        return result;
    }

    public String resolveRevisionFromString(Path lpath, String sym) {
        if (revisions.containsKey(sym)) {
            return sym;
        }

        FileRevision br = null;

        for (FileRevision info : getRevisions()) {
            if (info.getTags().contains(sym)) {
                return info.getRevision();
            }
            if (info.getBranch().equals(sym)) {
                if (br == null) {
                    br = info;
                } else if (info.getDate() > br.getDate()) {
                    br = info;
                }
            }
        }
        if (br != null) {
            return br.getRevision();
        }
        if ("HEAD".equals(sym)) {
            return getHead();
        }
        return null;
    }

    /**
     * Widens the range by each revision's date; with no revisions the range is left as a new
     * MinMaxLongRange has it.
     */
    public MinMaxLongRange getDateRange() {
        final MinMaxLongRange range = new MinMaxLongRange();
        for (FileRevision info : getRevisions()) {
            range.add(info.getDate());
        }

        return range;
    }

    /**
     * Collects revisions on branch br ordered oldest first by
     * FileRevision.OLDEST_FIRST_COMPARATOR. Because a TreeMap is used, revisions that the
     * comparator ranks equal keep only one entry.
     */
    public List<String> getRevisions(String br) {
        final TreeMap<FileRevision, String> result = new TreeMap<FileRevision, String>(FileRevision.OLDEST_FIRST_COMPARATOR);
        for (FileRevision info : getRevisions()) {
            if (info.getBranch().equals(br)) {
                result.put(info, info.getRevision());
            }
        }
        return new ArrayList<String>(result.values());
    }

    /**
     * Returns the first revision, in map iteration order, listing the branch among its branch
     * points, or null if none does.
     */
    public String getBranchPoint(String branch) {
        for (FileRevision info : getRevisions()) {
            if (info.getBranchPoints().contains(branch)) {
                return info.getRevision();
            }
        }
        return null;
    }

    /**
     * Includes both branches that hold revisions and branches only rooted here through branch
     * points.
     */
    public Collection<String> getBranches() {
        final Set<String> result = new HashSet<String>();
        for (FileRevision info : getRevisions()) {
            result.add(info.getBranch());
            result.addAll(info.getBranchPoints());
        }
        return result;
    }

    /**
     * Oldest revision on the branch, since getRevisions(String) orders oldest first; null for a
     * branch with no revisions here.
     */
    public String getFirstRevisionOnBranch(String branch) {
        final List<String> revs = getRevisions(branch);
        if (revs.size() > 0) {
            return revs.get(0);
        }
        return null;
    }

    public boolean containsRevision(String revision) {
        return revisions.containsKey(revision);
    }


}
