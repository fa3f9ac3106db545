/*
 * Holds one file's CVS revision history in memory, keyed by revision string, and answers lookups
 * by revision, tag, branch or HEAD over that map. Most queries copy the map's values into a fresh
 * list and scan it in full, so each call costs one pass over all revisions. Sorting casts every
 * revision to CvsRevInfo, so that call needs every stored value to be of that type or it throws
 * ClassCastException.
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

    public CvsFileHistory(boolean binary, String expand, Path path, String head, String mainBranch,
        Map<String, CommonFileRevision> revisions) {
        this.binary = binary;
        // A null expansion mode stays null; any other string is parsed once here, not on each
        // read.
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
        // Returns a new list so callers can reorder or trim it without touching the backing map.
        return new ArrayList<FileRevision>(revisions.values());
    }

    @Override
    public FileRevision getRevision(String rev) {
        return revisions.get(rev);
    }

    @Override
    public List<FileRevision> getRevisionsForRev(String rev) {
        // An unknown revision still yields a one-element list, whose single element is null.
        return Collections.singletonList(getRevision(rev));
    }

    public List<FileRevision> getRevisionsSorted() {
        List<FileRevision> result = new ArrayList<FileRevision>(revisions.values());

        Collections.sort(result, new Comparator<FileRevision>() {
            @Override
            public int compare(FileRevision o1, FileRevision o2) {
                CvsRevInfo a = (CvsRevInfo) o1;
                CvsRevInfo b = (CvsRevInfo) o2;

                // Arguments are swapped (b against a), so the highest CVS revision comes first.
                return b.getCvsRevision().compareTo(a.getCvsRevision());
            }
        });

        return result;
    }

    /**
     * Resolution order is: exact revision key, then the first revision in map order whose tags
     * contain sym, then the newest revision on a branch named sym, then "HEAD" as the head
     * revision, else null. A tag literally named "HEAD" therefore wins over the head revision.
     */
    public String resolveRevisionFromString(Path lpath, String sym) {
        if (revisions.containsKey(sym)) return sym;

        FileRevision br = null;
        for (FileRevision info : getRevisions()) {
            if (info.getTags().contains(sym)) return info.getRevision();

            if (info.getBranch().equals(sym)) {
                // choose the newest.
                if (br == null)
                    br = info;
                else if (info.getDate() > br.getDate())
                    br = info;
            }
        }

        if (br != null) return br.getRevision();

        if ("HEAD".equals(sym))
            return getHead();

        return null;
    }

    @Override
    public MinMaxLongRange getDateRange() {
        MinMaxLongRange range = new MinMaxLongRange();
        for (FileRevision info : getRevisions()) {
            range.add(info.getDate());

        }
        return range;
    }

    @Override
    public List<String> getRevisions(String br) {
        // Revisions the comparator ranks as equal collapse into a single entry; the values come
        // back oldest first.
        TreeMap<FileRevision, String> result = new TreeMap<FileRevision, String>(FileRevision.OLDEST_FIRST_COMPARATOR);

        for (FileRevision info : getRevisions()) {
            if (info.getBranch().equals(br)) {
                result.put(info, info.getRevision());
            }
        }
        return new ArrayList(result.values());
    }

    /**
     * Returns the first revision, in map order, that lists the branch among its branch points, or
     * null if none does.
     */
    public String getBranchPoint(String branch) {
        for (FileRevision info : getRevisions()) {
            if (info.getBranchPoints().contains(branch))
                return info.getRevision();
        }
        return null;
    }

    public Collection<String> getBranches() {
        // Collects the branch of each revision plus all its branch points; duplicates collapse in
        // the set.
        Set<String> result = new HashSet<String>();
        for (FileRevision info : getRevisions()) {
            result.add(info.getBranch());
            result.addAll(info.getBranchPoints());
        }
        return result;
    }

    @Override
    public String getFirstRevisionOnBranch(String branch) {
        List<String> revs = getRevisions(branch);
        // Index 0 is the oldest revision, because getRevisions(branch) orders oldest first.
        if (revs.size() > 0) return revs.get(0);
        return null;
    }

    @Override
    public boolean containsRevision(String revision) {
        return revisions.containsKey(revision);
    }
}
