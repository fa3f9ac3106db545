/*
 * Repository cache for distributed version control systems. It resolves abbreviated change set ids
 * to full hashes, then passes revision and change set lookups to the base cache or to the DAOs
 * that subclasses supply. Most lookups go through getLongHash, which keeps ids of 40 or more
 * characters and expands shorter ones to the change set DAO's first match, so an unresolvable id
 * yields -1 or null rather than an exception. File histories are built from the revision DAO's
 * per-path revisions and handed to DvcsFileHistory, which calls back into this cache. Tag and
 * branch-head maintenance update the DAOs, and merge commits get their diff parents by walking
 * change set ancestors.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.SortedMultiMap;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DvcsCache<F extends DvcsRevInfo, C extends ChangeSetImpl<F>, T extends CommonStringTables>
		extends BaseDirInfoCache<F,C,T> {

	/**
	 * Not final because setRepositoryName can replace it after construction.
	 */
	private String repositoryName;
    /**
     * Used here only for the main branch name; text encoding goes through the abstract getContext
     * instead.
     */
    private final DvcsContext context;

    protected DvcsCache(long cacheSerial, int version,
                        InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection,
                        T stringTables, LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepoIndex, String repositoryName, DvcsContext context) {
        super(cacheSerial, version, dbh, luceneConnection, stringTables, licenseEnforcer, crossRepoIndex, true);
        this.repositoryName = repositoryName;
        this.context = context;
    }

    public String getRepositoryName() {
		return repositoryName;
	}

	public String getDefaultBranch() {
		// We always use the main branch name as default branch name.
		return context.getMainBranchName();
	}

	/**
	 * Null keys, keys with a null revision, and revisions of 40 or more characters go straight to
	 * the base lookup. A shorter revision is expanded first, and if no change set matches, the
	 * result is -1, the not-found value that getFileRevision checks for.
	 */
	public int getRevId(RevInfoKey key) throws DbException {
		RevInfoKey longKey = key;
		// For example, a 7-character revision is replaced by the first full id that getLongHash
		// finds for it, keeping the key's path unchanged.
		if (key != null && key.getRev() != null && key.getRev().length() < 40) {
			// expand a short change set id to the full hash
			String longHash = getLongHash(key.getRev());
			if (longHash == null) {
				return -1;
			} else {
				longKey = new RevInfoKey(key.getPath(), longHash);
			}
		}
		return super.getRevId(longKey);
	}

	@Override
	public boolean isFile(Path path) throws DbException {
		if (path == null || path.isRoot()) {
			return false;
		}
		DvcsRevInfoDAO<F, T> dao = getFileRevisionDAO();
		int revid = dao.getLatestPathRevid(path);
		return revid != -1 && dao.getFileType(revid) == 1;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	public void getTextRevision(RevInfoKey key, OutputStream aOut, String kopt, String symrev)
			throws IOException, DbException {
		// kopt and symrev are ignored: text retrieval writes exactly the bytes that
		// getBinaryRevision writes.
		getBinaryRevision(key, aOut);
	}

	public String getFirstMatchingHashExpansion(String csid) throws DbException {
		DvcsChangeSetDAO<F, C, T> csDAO = getChangeSetDAO();
		List<String> commits = csDAO.resolveCommit(csid);
		// When a prefix matches several commits, the DAO's first result wins, so an ambiguous
		// prefix resolves without error; an empty result gives null.
		if (!commits.isEmpty())
			return commits.get(0);
        Logs.APP_LOG.debug("getFirstMatchingHashExpansion: Could not resolve commit hash: " + csid + ". Returning null.");
		return null;
	}

	@Override
	public Charset getTextEncoding(RevInfoKey rkey) throws DbException {
		// One encoding from the repository configuration applies to every revision;
		// Charset.forName throws if the configured name is null or unsupported.
		return Charset.forName(getContext().getScmConfig().getEncoding());
	}

	@Override
	public F getFileRevision(int revid) throws DbException {
		return getFileRevisionDAO().load(revid);
	}

	@Override
	public F getFileRevision(RevInfoKey rkey) throws DbException {
		// -1 means the key, or its short hash, did not resolve to a stored revision.
		int revid = getRevId(rkey);		
		if (revid == -1) {
			Logs.APP_LOG.debug("Unable to find revision for " + rkey);
			return null;
		} else {
			return getFileRevision(revid);
		}
	}

	public F getAncestorAtRevision(F revInfo, String revision) throws DbException {
		return getFileRevisionDAO().getAncestorAtRevision(revInfo, revision);
	}

	@Override
	public C getChangeSet(String csid) throws DbException {
		DvcsChangeSetDAO<F, C, T> dao = getChangeSetDAO();
		// Expanding first lets callers pass an abbreviated id; a null or unknown id returns null
		// without calling load.
		String commit = getLongHash(csid);
		return commit == null ? null : dao.load(commit);
	}

	@Override
	public boolean existsChangeSet(String csid) throws DbException {
		String longHash = getLongHash(csid);
		// The base existence check always sees the expanded hash, never the prefix.
		return longHash != null ? super.existsChangeSet(longHash) : false;
	}

	@Override
	public String getChangeSetId(int revid) throws DbException {
		return getFileRevisionDAO().getKey(revid).getRev();
	}

	@Override	
	public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
		// physicalOnly is ignored, so full and physical histories are the same per-path history.
		return getFileHistory(path);
	}

	@Override
	public FileHistory getFileHistory(Path path, boolean physicalOnly) throws DbException {
		DvcsRevInfoDAO<F, T> dao = getFileRevisionDAO();
		Map<String, Integer> commits = dao.getPathRevisions(path);
		// Keyed by revision date, so the history is ordered by commit time rather than by the
		// commit-keyed map it is built from; revisions sharing a timestamp are kept together under
		// one key.
		SortedMultiMap<Long, FileRevision> history = new SortedMultiMap<Long, FileRevision>();
		for (Map.Entry<String,Integer> entry : commits.entrySet()) {
			Integer revid = entry.getValue();
			FileRevision revision = dao.load(revid);
			history.add(revision.getDate(), revision);
		}
		return new DvcsFileHistory(this, path, history);
	}

	@Override
	public List<String> getSimilarChangeSetIds(String id) throws DbException {
        return Collections.emptyList();
    }

	@Override
	public List<String> findSimilarPartialChangeSetIds(final String partialId) throws DbException {
		return Collections.emptyList();
	}

	@Override
	public String getImpliedBranch(Path path) {
		return null;
	}

	@Override
	public CommonRevInfoDAO getCommonRevInfoDAO() {
        // Shared revision data comes from the subclass's revision DAO rather than from the base
        // cache.
        return getFileRevisionDAO().getCommonRevInfoDAO();
    }

	@Override
	public F getLatestFileRevision(Path path) throws DbException {		
		DvcsRevInfoDAO<F, T> dao = getFileRevisionDAO();
		int revid = dao.getLatestPathRevid(path);
		// -1 from the DAO means the path has no recorded revision, giving null.
		return revid != -1 ? getFileRevision(revid) : null;        
    }

	public abstract DvcsRevInfoDAO<F, T> getFileRevisionDAO();

	public abstract DvcsChangeSetDAO<F,C,T> getChangeSetDAO();

    protected abstract DvcsContext getContext();

	/**
	 * Get a full hash from a short hash, if this is possible
	 * @param commitHash short hash
	 * @return full hash, or null when the hash is null or a short hash cannot be resolved
	 * @throws DbException if something went wrong with the db
	 */
	protected String getLongHash(String commitHash) throws DbException {
		if (commitHash == null) {
            Logs.APP_LOG.debug("getLongHash: Illegal argument: null");
			return null;
		}
		// Example: "abc1234" (7 chars) is resolved through the DAO's resolveCommit, while a
		// 40-character string is returned as is, without checking that such a commit exists.
		return commitHash.length() < 40 ? getFirstMatchingHashExpansion(commitHash) : commitHash;
	}

    public List<String> getCommitList() throws DbException {
        return getChangeSetDAO().getChangeSetIds();
    }

    /**
     * Every stored tag absent from currentTags is removed. removeAll changes the set that
     * getAllTags returns, so that set must be modifiable. DbException is wrapped so that
     * processing callers see one failure type.
     */
    public void pruneDeletedTags(Set<Tag> currentTags) throws DvcsProcessException {
        try {
            Set<Tag> allTags = getChangeSetDAO().getAllTags();
            allTags.removeAll(currentTags);
            for (Tag tag : allTags) {
                removeTag(tag);
            }
        } catch (DbException e) {
            throw new DvcsProcessException("Error while processing deleted tags", e);
        }
    }

    public void removeTag(Tag tag) throws DbException {
        // Clears the tag name from file revisions first, then removes the tag from the change set
        // store.
        getFileRevisionDAO().removeTag(tag.getName());
        getChangeSetDAO().removeTag(tag);
    }

    public void applyTag(Tag tag) throws DvcsProcessException, DbException {
        // Only the change set side is tagged here, while removeTag also clears the name from file
        // revisions.
        getChangeSetDAO().addTag(tag);
    }

    /**
     * Return the manifest of the given change set.
     */
    public abstract Manifest<F> getManifest(String changeSetId) throws DbException;    

    /**
     * Rebuilds the head revision markers on a branch, using the manifest of the tip changeset.
     *
     * @param branch the branch to rebuild
     * @param manifest the manifest of the change set at the tip of the given branch
     * @throws DbException DbException
     */
    public void rebuildHeadsOnBranch(Branch branch, Manifest<F> manifest) throws DbException {
        // Head markers for the branch are recomputed from the tip manifest, which the caller must
        // supply for that same branch.
        getFileRevisionDAO().rebuildHeadsMarkersForBranch(branch.getName(), manifest);
    }

    public void deleteHeadsOnBranch(Branch branch) throws DbException {
        getFileRevisionDAO().clearHeadMarkersForBranch(branch.getName());
    }

    /**
     * Returns a list parallel to fileRevisions. Each slot holds the first revision, found while
     * walking ancestors of csids in iterator order, whose revid is among that file revision's
     * ancestor-link revids. The slot is null when the revision has no ancestor link or no ancestor
     * contains a match.
     */
    protected List<F> getFileRevisionParentAt(final List<String> csids, List<F> fileRevisions) throws DbException {
        // Maps a child revid to its candidate parent revids. An entry is dropped once matched, so
        // the walk stops as soon as every parent is found.
        final MultiMap<Integer, Integer> unresolvedParents = new MultiMap<Integer, Integer>();
        final Map<Integer, F> result = new HashMap<Integer, F>();

        // load parents of all
        for (F rev : fileRevisions) {
            if (rev.getAncestorLink() != null) {
                unresolvedParents.addAll(rev.getRevID(), rev.getAncestorLink().getRevids());
            }
        }

        GraphIterator<C> it = getChangeSetDAO().iterateAncestors(csids);
        while (it.hasNext() && !unresolvedParents.isEmpty()) {
            C cs = it.next();
            Iterator<Map.Entry<Integer, List<Integer>>> entryIt = unresolvedParents.getEntryIterator();
            while (entryIt.hasNext()) {
                final Map.Entry<Integer, List<Integer>> entry = entryIt.next();
                // Each candidate change set is searched once per still-unresolved child; the cast
                // assumes the change set holds revisions of type F.
                F match = (F) cs.searchRevisions(new Predicate<FileRevision>() {
                    @Override
                    public boolean apply(FileRevision csFileRev) {
                        return entry.getValue().contains(csFileRev.getRevID());
                    }
                });
                if (match != null) {
                    result.put(entry.getKey(), match);
                    // Removing through the entry iterator keeps the outer loop's emptiness check
                    // accurate and avoids modifying the map during iteration.
                    entryIt.remove();
                }
            }
        }
        List<F> parents = new ArrayList<F>(fileRevisions.size());
        for (F fileRev : fileRevisions) {
            // Lookup by revid, so duplicate revisions in the input share one result and unmatched
            // ones become null.
            parents.add(result.get(fileRev.getRevID()));
        }
        return parents;
    }

    /**
     * Generate diff information on a given commit. The list of {@link com.evbevex.fisheye.rep.FileRevision}
     * passed in has to be for the passed change set.
     * <p/>
     * For merge commits this looks up the parent revisions in the ancestors for generating the diffs.
     *
     * @param cs        commit
     * @param revisions revisions
     * @return a list of diff information
     */
    @Override
    public List<ChangesetRevision> getChangesetRevisions(ChangeSet cs, List<FileRevision> revisions) {
        // Commits with two or more parents take this path: each file's diff base is the first
        // matching revision found by walking ancestors from all parents together.
        if (cs.getParents().size() > 1) { //merge commit
            Timer timer = new Timer("retrieving revisions from parent0 for a merge commit");
            List<F> fRevs = new ArrayList<F>();
            for (FileRevision r : revisions) {
                fRevs.add((F) r);
            }
            List<F> diffRevisions = getFileRevisionParentAt(cs.getParents(), fRevs);
            timer.end("done");
            List<ChangesetRevision> csRevisions = new ArrayList<ChangesetRevision>(revisions.size());
            for (int i = 0; i < revisions.size(); i++) {
                // A null parent is logged only when the revision had an ancestor link, since
                // revisions without one are expected to have no parent.
                if (diffRevisions.get(i) == null && revisions.get(i).getAncestorLink() != null) {
                    Logs.APP_LOG.warn("Could not determine parent for " + revisions.get(i).getRevInfoKey());
                }
                csRevisions.add(new ChangesetRevision(revisions.get(i), diffRevisions.get(i)));
            }
            return csRevisions;
        }

        // Single-parent and root commits use the base class's diff pairing.
        return super.getChangesetRevisions(cs, revisions);
    }

}
