/*
 * Presents an uploaded patch for display, lazily working out the revisions it diffs and comparing
 * them with the review's revisions to say whether all or only some are already in the review. For
 * an anchored patch it asks the anchor repository for candidate root paths and a strip count, and
 * it lists the user's repository sources sorted by display name. Diff revisions, review revisions
 * and root candidates are each computed on first access and cached in fields with no way to
 * refresh them.
 */
package com.evbevex.crucible.view;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fisheye.svn.Svn2RepositoryEngine;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatchDO {
	private Patch patch;
	private Principal user;

	private List<CrucibleRevision> filesInReview;
	private List<CrucibleRevision> diffRevisions;
	private List<Pair<Path, Integer>> rootCandidates;
	private Integer candidateStripCount;
	private SourceFactory sourceFactory;

	public PatchDO(Patch patch, Principal user, SourceFactory sourceFactory) {
		this.patch = patch;
		this.user = user;
		this.sourceFactory = sourceFactory;
	}

	public String getSourceName() {
		return patch.getSourceName();
	}

	public Integer getPatchId() {
		return patch.getId();
	}

	public List<CrucibleRevision> getDiffRevisions() {
		// On IOException or PatchException the error is logged and the partly filled list is kept
		// and returned, so later calls do not retry.
		if (diffRevisions == null) {
			try {
				diffRevisions = new LinkedList<CrucibleRevision>();
				for (DiffRevisionsInfo dri : patch.getDiffRevisions()) {
					diffRevisions.add(patch.getFileRevisionFromDRI(dri));
				}
			} catch (IOException e) {
				Logs.APP_LOG.error("Problem getting patch information.", e);
			} catch (PatchException e) {
				Logs.APP_LOG.error("Problem getting patch information.", e);
			}
		}
		return diffRevisions;
	}

	private List<CrucibleRevision> getFilesInReview() {
		if (filesInReview == null) {
			filesInReview = patch.getReview().getRevisions();
		}
		return filesInReview;
	}

	public boolean isAllItemsInReview() {
		// Needs a non-empty review revision list and non-null patch file revisions, and then every
		// diff revision must be in the review; an empty diff list with a non-empty review
		// therefore counts as all in the review.
		return getFilesInReview().size() != 0
			&& (patch.getFileRevisions() != null && getFilesInReview().containsAll(getDiffRevisions()));
	}

	public boolean isSomeItemsInReview() {
		List<CrucibleRevision> filesInReview = getFilesInReview();
		// Returns false when everything is already in the review or the patch has no file
		// revisions, and otherwise true as soon as one review revision is among the diff
		// revisions.
		if (isAllItemsInReview() || patch.getFileRevisions() == null)
			return false;
		boolean some = false;
		for (Object o : filesInReview) {
			if (getDiffRevisions().contains(o)) {
				some = true;
				break;
			}
		}
		return some;
	}

	public String getFileName() {
		return patch.getUploadItem().getOriginalName();
	}

	public boolean isAnchored() {
		return patch.isAnchored();
	}

	public String getAnchorSourceName() {
		return patch.getAnchorSource();
	}

	public boolean isAnchorSourcePathBased() {
		// Casts the anchor source to RepositorySource, so this needs an anchored repository
		// source; Subversion and Perforce engines count as path-based.
		RepositoryEngine repoEngine = ((RepositorySource) getAnchoredSource(patch)).getRepoEngine();
		return repoEngine instanceof Svn2RepositoryEngine || repoEngine instanceof P4RepositoryEngine;
	}

	public String getAnchorPath() {
		return patch.getAnchorPath();
	}

	public Integer getStripCount() {
		return patch.getStripCount();
	}

	public List<Pair<Path, Integer>> getCandidateRoots() throws Exception {
		if (rootCandidates == null) {
			calculateRootCandidates();
		}
		return rootCandidates;
	}

	public int getCandidateRootsGroupCount() throws Exception {
		// Counts distinct strip counts among the candidates, so candidates with counts 2, 2 and 3
		// form 2 groups.
		Set<Integer> counts = new HashSet<Integer>();
		for (Pair<Path,Integer> pair : getCandidateRoots()) {
			counts.add(pair.getSecond());
		}
		return counts.size();
	}

	public Integer getCandidateStripCount() throws Exception {
		if (candidateStripCount == null) {
			calculateRootCandidates();
		}
		return candidateStripCount;
	}

	/**
	 * Fills both cached fields together, so whichever getter runs first computes both. Without an
	 * anchor source name, or if the source is unavailable or not a repository, the result is strip
	 * count 0 and an empty list.
	 */
	private void calculateRootCandidates() throws Exception {
		//get possible roots from the repository
		if (!StringUtil.nullOrEmpty(getAnchorSourceName())) {
			Source source = getAnchoredSource(patch);
			if (source != null && source.isAvailable() && source instanceof RepositorySource) {
				RepositorySource repSource = (RepositorySource) source;
				Pair<Integer, Map<Path, Integer>> rootsPair = repSource.getRootPaths(patch);
				candidateStripCount = rootsPair.getFirst();
				rootCandidates = new ArrayList<Pair<Path,Integer>>();
				for (Map.Entry<Path, Integer> entry : rootsPair.getSecond().entrySet()) {
					rootCandidates.add(Pair.newInstance(entry.getKey(), entry.getValue()));
				}
				// The map from the repository becomes a list of path and count pairs ordered by
				// PatchAnchorHelper.ROOTS_COMPARATOR.
				Collections.sort(rootCandidates, PatchAnchorHelper.ROOTS_COMPARATOR);
				return;
			}
		}
		candidateStripCount = 0;
		rootCandidates = new ArrayList<Pair<Path,Integer>>();
	}

	private Source getAnchoredSource(Patch p) {
		return p == null ? null : CrucibleFilter.getSource(p.getAnchorSource());
	}

    public Collection<Source> getRepositories() {
        // get list of repositories
        final List<Source> possibleSources = new ArrayList<Source>();
        // Rebuilt on every call: only RepositorySource entries visible to this user are kept,
        // sorted by display name.
        final Collection<Source> allSources = sourceFactory.getSources(user);
        for (Source source : allSources) { // filter for repositories only
            if (source instanceof RepositorySource)
                possibleSources.add(source);
        }
        Collections.sort(possibleSources, new Comparator<Source>() {
            public int compare(Source o1, Source o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        return possibleSources;
    }
}
