package com.atlassian.fisheye.dvcs;

import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.fisheye.util.SortedMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * History of one path, ordered by revision date. revMap indexes it by change set id. If two
 * revisions share an id, the later one in history order is kept.
 */
public class DvcsFileHistory implements FileHistory {

	private Path path;
	private SortedMultiMap<Long, FileRevision> history;
	private Map<String, FileRevision> revMap;
	private DvcsCache cache;

	public DvcsFileHistory(DvcsCache cache, Path path, SortedMultiMap<Long, FileRevision> history) {
		this.cache = cache;
		this.path = path;
		this.history = history;
		revMap = new HashMap<String, FileRevision>();
		for (FileRevision revision : history) {
			revMap.put(revision.getChangeSetId(), revision);
		}
	}

	private FileRevision getLast() {
		// The last revision under the greatest date key; null for an empty history.
		return history.isEmpty() ? null : history.getLast(history.lastKey());
	}

	public boolean isBinary() {
		FileRevision last = getLast();
		//last could be null
		return last != null && last.isBinary();
	}

	public Path getPath() {
		return path;
	}

	public MinMaxLongRange getDateRange() {
		throw new RuntimeException("Not Implemented");
	}

	public Collection<FileRevision> getRevisions() {
		return history.values();
	}

	public List<FileRevision> getRevisionsSorted() {
		List<FileRevision> revs = new ArrayList<FileRevision>();
		revs.addAll(history.values());
		// Reverses the order of history.values().
		Collections.reverse(revs);
		return revs;
	}

	public FileRevision getRevision(String rev) {
		return revMap.get(rev);
	}

	public List<FileRevision> getRevisionsForRev(String rev) {
		// The list holds null when rev is not in this history.
		return Collections.singletonList(getRevision(rev));
	}

	public String getHead() throws DbException {
		String mainBranch = getMainBranch();
		List<String> revisions = mainBranch == null ? Collections.<String>emptyList() : getRevisions(mainBranch);
		if (revisions.isEmpty()) {
			return null;
		}
		// getRevisions follows history order, so this is the last revision on the main branch.
		return revisions.get(revisions.size() - 1);
	}

    /**
     * Resolves a revision string to a revision Id in the fileHistory. This can be either file specific (HEAD, branch
     * name, tag name) or change set specific (fully qualified change set hash, short hash, any tag applied to
     * that commit).
     *
     * @param lpath path that the history is for
     * @param s the revision string (this can be a short change set hash)
     * @return the fully qualified change set hash
     * @throws DbException DbException
     */
    public String resolveRevisionFromString(Path lpath, String s) throws DbException {
        // Resolution order matters. A name shorter than 40 characters that prefixes a commit hash
        // resolves as that hash before it is tried as HEAD, a branch or a tag.
        if (s == null) {
            return null;
        }

        // check if s is (a fragment of) a change set hash
        if (s.length() < 40) {
            String hash = getCache().getFirstMatchingHashExpansion(s);
            if (hash != null) {
                s = hash;
            }
        }
        if (revMap.containsKey(s)) {
            return s;
        }

        // check if s is changeset hash and if so if we have a file revision of the file at this changeset
        DvcsChangeSetDAO dao = getCache().getChangeSetDAO();
        List<String> commits = dao.resolveCommit(s);
        for (String commit : commits) {
            if (revMap.containsKey(commit)) {
                return commit;
            }
        }

        // check for "HEAD"
        if ("HEAD".equals(s)) {
            // HEAD becomes the main branch name and is then resolved by the branch check below.
            s = getMainBranch();
            if (s == null) {
                return null;
            }
        }

        // check if s is branch name
        if (getBranches().contains(s)) {
            List<String> revs = getRevisions(s);
            // A branch can be listed only through a branch point, with no revisions of its own.
            if (revs.isEmpty()) {
                return null;
            }
            return revs.get(revs.size() - 1);
        }

        // check if s is tag name
        for (FileRevision revision : history) {
            if (revision.getTags().contains(s)) {
                return revision.getChangeSetId();
            }
        }

        // assume it is a changeset id and try looking for a revision on the branch at a previous commit
        ChangeSet cs = getCache().getChangeSet(s);
        if (cs != null) {
            String branch = cs.getBranch();
            List<String> fileRevsOnBranch = getRevisions(branch);
            List<String> allCommits = getCache().getCommitList();
            // Walks from s towards index 0 and returns the first commit, in getCommitList order,
            // that has a revision of this file on cs's branch. If s is not in the list, indexOf
            // gives -1 and the loop is skipped.
            for (int i = allCommits.indexOf(s); i >= 0; i--) {
                String rev = allCommits.get(i);
                if (fileRevsOnBranch.contains(rev)) {
                    return rev;
                }
            }
        }
        return null;
    }

	public String getMainBranch() {
		String mainBranch = getCache().getContext().getMainBranchName();
		// Uses the configured main branch only if this file has a revision or branch point on it.
		// Otherwise it uses the branch of the first revision in history order.
		if (mainBranch != null && getBranches().contains(mainBranch)) {
			return mainBranch;
		}
		// We could not find the right one: let's default to something
        return history.isEmpty() ? null : ((FileRevision) history.iterator().next()).getBranch();
	}

	public List<String> getRevisions(String br) {
		List<String> branchRevisions = new ArrayList<String>();

		for (FileRevision revision : history) {
            if (br.equals(revision.getBranch())) {
				branchRevisions.add(revision.getChangeSetId());
			}
		}
		return branchRevisions;
	}

	/**
	 * Includes branches that only start at one of this file's revisions (branch points), not just
	 * branches with revisions on them.
	 */
	public Collection<String> getBranches() {
		Set<String> branches = new HashSet<String>();
		for (FileRevision revision : history) {
			String branch = revision.getBranch();
			if (branch != null) {
				branches.add(branch);
			}
			for (String b : revision.getBranchPoints()) {
				branches.add(b);
			}
		}
		return branches;
	}

	public String getBranchPoint(String branch) {		
		for (FileRevision info : history) {
			if (info.getBranchPoints().contains(branch)) {
				return info.getRevision();
			}
		}
		return null;
	}

	public String getFirstRevisionOnBranch(String branch) {
		for (FileRevision fileRevision : history) {
			if (fileRevision.getBranch() != null && fileRevision.getBranch().equals(branch)) {
				return fileRevision.getRevision();
			}
		}
		return null;
	}

	public boolean containsRevision(String revision) {
		return revMap.containsKey(revision);
	}

	public DvcsCache getCache() {
		return cache;
	}
}
