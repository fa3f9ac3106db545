/*
 * Holds one path's file revisions keyed by date in ascending order, as built by
 * DvcsCache.getFileHistory, and answers history queries from them. A second map indexes the same
 * revisions by changeset id for exact lookups. Branch, head, tag and branch-point queries scan the
 * revisions oldest first, while resolveRevisionFromString also calls back into the cache to expand
 * abbreviated hashes, resolve commits and walk the full commit list.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class DvcsFileHistory implements FileHistory
{

    private Path path;
    /**
     * Every scan in this class depends on this multimap iterating oldest date first.
     */
    private TreeMultimap<Long, FileRevision> history;
    /**
     * Filled once in the constructor from history and not updated afterwards.
     */
    private Map<String, FileRevision> revMap;
    private DvcsCache cache;

    public DvcsFileHistory(DvcsCache cache, Path path, TreeMultimap<Long, FileRevision> history)
    {
        this.cache = cache;
        this.path = path;
        this.history = history;
        revMap = new HashMap<String, FileRevision>();
        for (FileRevision revision : history.values())
        {
            // A changeset id shared by several revisions keeps the one iterated last, the newest
            // by date.
            revMap.put(revision.getChangeSetId(), revision);
        }
    }

     private FileRevision getLast()
     {
         if (history.isEmpty())
         {
             return null;
         }
         // Takes the revisions under the latest date and returns the greatest of them by natural
         // ordering.
         SortedSet<FileRevision> fileRevisions = history.get(history.asMap().lastKey());
         return fileRevisions != null && !fileRevisions.isEmpty() ? fileRevisions.last() : null;
     }

    @Override
    public boolean isBinary()
    {
        FileRevision last = getLast();
        return last != null && last.isBinary();
    }

    @Override
    public Path getPath()
    {
        return path;
    }

    @Override
    public MinMaxLongRange getDateRange()
    {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public Collection<FileRevision> getRevisions()
    {
        // A live view of the multimap's values in ascending date order, not a copy.
        return history.values();
    }

    @Override
    public List<FileRevision> getRevisionsSorted()
    {
        List<FileRevision> revs = new ArrayList<FileRevision>();
        revs.addAll(history.values());
        // Reversing the ascending copy puts the newest revisions first.
        Collections.reverse(revs);
        return revs;
    }

    @Override
    public FileRevision getRevision(String rev)
    {
        return revMap.get(rev);
    }

    @Override
    public List<FileRevision> getRevisionsForRev(String rev)
    {
        // An unknown rev yields a list holding a single null rather than an empty list.
        return Collections.singletonList(getRevision(rev));
    }

    @Override
    public String getHead() throws DbException
    {
        String mainBranch = getMainBranch();
        // The main branch may be null for an empty history; revisions on a branch come back in
        // date order, so the last is the newest.
        List<String> revisions = mainBranch == null ? Collections.<String>emptyList() : getRevisions(mainBranch);
        if (revisions.isEmpty())
        {
            return null;
        }
        return revisions.get(revisions.size() - 1);
    }

    @Override
    public String resolveRevisionFromString(Path lpath, String s) throws DbException
    {
        if (s == null)
        {
            return null;
        }
        // A short string that expands to a commit returns at once without checking that this path
        // has a revision there; an unmatched prefix falls through to the checks below.
        if (s.length() < 40)
        {
            final String hash = cache.getFirstMatchingHashExpansion(s);
            if (hash != null)
            {
                s = hash;
                return s;
            }
        }
        if (revMap.containsKey(s))
        {
            return s;
        }

        final DvcsChangeSetDAO dao = cache.getChangeSetDAO();
        final List<String> commits = dao.resolveCommit(s);
        for (String commit : commits)
        {
            // Returns the DAO's first match, if any, before the HEAD, branch and tag checks are
            // reached.
            return commit;
        }

        if ("HEAD".equals(s))
        {   // special case for it here
            s = getMainBranch();
            if (s == null)
            {
                return null;
            }
        }

        // A branch name resolves to the newest changeset on that branch that has a revision of
        // this path.
        if (getBranches().contains(s))
        {
            final List<String> revs = getRevisions(s);
            if (revs.isEmpty())
            {
                return null;
            }
            else
            {
                return revs.get(revs.size() - 1);
            }
        }

        // Tags are matched against revisions oldest first.
        for (FileRevision revision : history.values())
        {
            if (revision.getTags().contains(s))
            {
                return revision.getChangeSetId();
            }
        }

        // For a known changeset, walk back through the commit list to the latest
        // revision of this path on the changeset's branch.
        final ChangeSet cs = cache.getChangeSet(s);
        if (cs != null)
        {
            String branch = cs.getBranch();
            List<String> fileRevsOnBranch = getRevisions(branch);
            List<String> allCommits = cache.getCommitList();
            // Walks backward from the changeset's position in the full commit list: with commits
            // [a, b, c, d], s = d and this path changed on the branch only in b, the loop checks
            // d, then c, and returns b. If s is not in the list, indexOf gives -1 and the loop is
            // skipped.
            for (int i = allCommits.indexOf(s); i >= 0; i--)
            {
                String rev = allCommits.get(i);
                if (fileRevsOnBranch.contains(rev))
                {
                    return rev;
                }
            }
        }
        return null;
    }

    @Override
    public String getMainBranch()
    {
        // The configured main branch wins if any revision lies on it or lists it as a branch
        // point; otherwise the branch of the oldest revision is returned, and null for an empty
        // history.
        String mainBranch = cache.getContext().getMainBranchName();
        String firstBranch = null;

        for (FileRevision revision : history.values())
        {
            String branch = revision.getBranch();
            if (firstBranch == null)
            {
                firstBranch = branch;
            }
            if (revision.getBranches().contains(mainBranch) || revision.getBranchPoints().contains(mainBranch))
            {
                return mainBranch;
            }
        }

        return firstBranch;
    }

    @Override
    public List<String> getRevisions(String br)
    {
        List<String> branchRevisions = new ArrayList<String>();
        for (FileRevision revision : history.values())
        {
            if (br.equals(revision.getBranch()))
            {
                branchRevisions.add(revision.getChangeSetId());
            }
        }
        return branchRevisions;
    }

    @Override
    public Collection<String> getBranches()
    {
        Set<String> branches = new HashSet<String>();
        for (FileRevision revision : history.values())
        {
            String branch = revision.getBranch();
            if (branch != null)
            {
                branches.add(branch);
            }
            // Branch points are added too, so branches recorded there count even when no revision
            // of this path lies on them.
            branches.addAll(revision.getBranchPoints());
        }
        return branches;
    }

    @Override
    public String getBranchPoint(String branch)
    {
        for (FileRevision info : history.values())
        {
            if (info.getBranchPoints().contains(branch))
            {
                // Returns getRevision of the oldest revision listing the branch as a branch point,
                // rather than its changeset id.
                return info.getRevision();
            }
        }
        return null;
    }

    @Override
    public String getFirstRevisionOnBranch(String branch)
    {
        for (FileRevision fileRevision : history.values())
        {
            // Oldest-first iteration makes the first match the earliest revision on the branch; a
            // null branch always gives null.
            if (branch != null && branch.equals(fileRevision.getBranch()))
            {
                return fileRevision.getRevision();
            }
        }
        return null;
    }

    @Override
    public boolean containsRevision(String revision)
    {
        // Membership is tested by changeset id, the same key getRevision uses.
        return revMap.containsKey(revision);
    }

    public DvcsCache getCache()
    {
        return cache;
    }
}
