/*
 * Anchors, re-anchors or unanchors a patch within a review to a repository source and path,
 * answering an AJAX request. execute picks one of four modes from the request flags: list
 * candidate root paths, search sources for a match under a time limit, anchor to a chosen source
 * and path, or clear the anchor. Failed anchoring sets the retry flags, the error text and
 * optionally candidate root paths with a strip count, which the view reads through the getters.
 * getPatch caches the patch in a field that populateCandidates reads, so execute loads it first.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.svn.Svn2RepositoryEngine;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.crucible.view.PatchDO;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.perforce.P4RepositoryEngine;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class AnchorPatchAjaxAction extends EditRevisionsAction implements AjaxResponse
{
    private Integer patchId;
    private String anchorSource;
    private int stripCount;
    private String anchorPath;
    private boolean worked;
    private String errorMsg;

    private PatchDO patchDO;
    private Patch patch;
    private boolean search;
    private boolean allrepos;

    private PatchAnchorHelper patchAnchorHelper = new PatchAnchorHelper();

    // set when anchoring fails and either repo or path can be retried
    private boolean retryRepo;
    private boolean retryPath;

    // only used when retryPath is true
    private List<Pair<Path, Integer>> candidateRoots = new ArrayList<Pair<Path, Integer>>();
    private int candidateStripCount;
    private String candidateSource;

    private boolean anchorSucceeded;
    private boolean showCandidatePaths;

    /**
     * Searching every repository gets the short initial limit; a search limited to the chosen or
     * default source, and each candidate-path lookup, gets the longer one.
     */
    private static final int INITIAL_SEARCH_TIMEOUT_SECONDS = 3;
    private static final int SECONDARY_SEARCH_TIMEOUT_SECONDS = 30;
    private static final int CANDIDATE_PATHS_TIMEOUT_SECONDS = 30;

    public AnchorPatchAjaxAction()
    {
    }

    public String getEditMode()
    {
        return "patch";
    }

    public boolean isWorked()
    {
        return worked;
    }

    public boolean isAnchorSucceeded()
    {
        return anchorSucceeded;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public Integer getPatchId()
    {
        return patchId;
    }

    public void setPatchId(Integer patchId)
    {
        this.patchId = patchId;
    }

    public String getAnchorSource()
    {
        return anchorSource;
    }

    public void setAnchorSource(String anchorSource)
    {
        this.anchorSource = anchorSource;
    }

    public int getStripCount()
    {
        return stripCount;
    }

    public void setStripCount(int stripCount)
    {
        this.stripCount = stripCount;
    }

    public String getAnchorPath()
    {
        return anchorPath;
    }

    /**
     * Turning "/" into "" lets the repository root compare equal to a stored empty path in
     * execute's unchanged check.
     */
    public void setAnchorPath(String anchorPath)
    {
        // special case: see if they intended the patch to be applied in the root folder of the repo
        if ("/".equals(anchorPath)) {
            anchorPath = "";
        }
        this.anchorPath = anchorPath;
    }

    public void setSearch(boolean search)
    {
        this.search = search;
    }

    public boolean isAllrepos()
    {
        return allrepos;
    }

    public void setAllrepos(boolean allrepos)
    {
        this.allrepos = allrepos;
    }

    public void setShowCandidatePaths(boolean showCandidatePaths)
    {
        this.showCandidatePaths = showCandidatePaths;
    }

    public boolean isShowCandidatePaths()
    {
        return showCandidatePaths;
    }

    /**
     * The branches are checked in order: showCandidatePaths, then search, then a non-empty anchor
     * source, then unanchoring. A transaction is committed only when anchoring worked or the patch
     * was unanchored; otherwise the finally block rolls it back.
     */
    public String execute() throws Exception
    {
        clearErrorsAndMessages();

        if (!isFileModifiable())
        {
            return "AccessError";
        }

        final Patch patch = getPatch();
        // Rejects patches that belong to a different review, so a patch id from another review
        // cannot be anchored through this one.
        if (patch == null || !patch.getReview().equals(getReview()))
        {
            errorMsg = "Patch " + getPatchId() + " was not found in review " + getReview().getPermaId() + ".";
            return "error";
        }

        try
        {
            // Only fills candidate paths for the requested source; no anchoring is attempted, and
            // a timeout is reported as an action error.
            if (showCandidatePaths) {
                // on subsequent Apply clicks, we need to display the Find Other Paths link in all situations.
                final RepositorySource anchorSource = (RepositorySource) sourceFactory.getSource(
                        getAnchorSource(), getPrincipal());
                if (!populateCandidates(anchorSource, new EggTimer(CANDIDATE_PATHS_TIMEOUT_SECONDS, TimeUnit.SECONDS))) {
                    addActionError("The search for usable paths took too long and was stopped. You will not be able to anchor this patch.");
                }
            }
            else if (search)
            {
                // Uses the requested source if one is named and resolves, otherwise the action's
                // own source. If neither exists and allrepos is off, the list stays empty and is
                // passed on as it is.
                Source searchSource = StringUtil.nullOrEmpty(getAnchorSource()) ?
                        null :  sourceFactory.getSource(getAnchorSource(), getPrincipal());
                if (searchSource == null)
                {
                    searchSource = getSource();
                }
                List<Source> sources = new ArrayList<Source>();
                String searchSourceName = null;
                if (searchSource != null)
                {
                    searchSourceName = searchSource.getName();
                    sources.add(searchSource);
                }
                // Adds every other visible source, skipping the one already at the front by name,
                // then orders the whole list by relevance to the review's project.
                if (allrepos)
                {
                    for (Source source : sourceFactory.getSources(getPrincipal()))
                    {
                        // don't add the anchored to source twice
                        if (searchSourceName != null && searchSourceName.equals(source.getName()))
                        {
                            continue;
                        }

                        sources.add(source);
                    }
                    Collections.sort(sources, new SourceRelevanceComparator(patch, searchSource));
                }

                EggTimer timer = new EggTimer(allrepos ? INITIAL_SEARCH_TIMEOUT_SECONDS : SECONDARY_SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                PatchAnchorHelper.PatchAnchorResult anchorResult = anchor(patch, sources, timer);
                // Candidate paths are looked up on failure only for a single-source search; after
                // a failed search across all repositories, no candidate list is shown.
                boolean populateCandidatePathsOnError = !allrepos;
                showCandidatePaths = !anchorResult.worked && !allrepos;
                handleAnchorResult(anchorResult, populateCandidatePathsOnError);
                if (anchorResult.worked)
                {
                    commitTx();
                }
                anchorSucceeded = anchorResult.worked;
            }
            else if (!StringUtils.isEmpty(getAnchorSource()))
            {
                // anchoring to a selected repository/path
                if (getAnchorSource().equals(patch.getAnchorSource()) && getAnchorPath().equals(patch.getAnchorPath()))
                {
                    // source/path are unchanged; don't do any work
                    anchorSucceeded = true;
                }
                else
                {
                    // Anchors the existing patch revisions from the patch's own source onto the
                    // chosen repository, stripping getStripCount leading path parts and placing
                    // them under the anchor path.
                    final PatchSource patchSource = (PatchSource) sourceFactory.getSource("PATCH:" + patch.getId(), getPrincipal());
                    final RepositorySource anchorSource = (RepositorySource) sourceFactory.getSource(getAnchorSource(), getPrincipal());
                    PatchAnchorHelper.PatchAnchorResult anchorResult = patchAnchorHelper.anchorPatchRevisions(contentManager, patch, patchSource, anchorSource, getStripCount(), getAnchorPath());
                    handleAnchorResult(anchorResult);
                    if (anchorResult.worked)
                    {
                        commitTx();
                    }
                    anchorSucceeded = anchorResult.worked;
                }
            }
            else
            {
                // no anchor source selected: clear the stored source/path data of the patch
                beginTx();
                // Clears the stored anchor in its own transaction, and asks the view to offer
                // candidate paths afterwards.
                patchAnchorHelper.unanchorPatch(patch);
                commitTx();
                anchorSucceeded = true;
                showCandidatePaths = true;
            }
            // Reached on every branch that does not throw, so a failed anchor still returns
            // "success" with worked true; anchorSucceeded and the messages carry the outcome.
            this.worked = true;
            return "success";
        }
        finally
        {
            // if nothing was committed, roll back
            rollbackTxIfNotCommited();
        }
    }

    private void handleAnchorResult(PatchAnchorHelper.PatchAnchorResult anchorResult) throws IOException
    {
        handleAnchorResult(anchorResult, false);
    }

    /**
     * On failure, records the error, always allows a repository retry and, when asked, looks up
     * candidate paths. The action error text tells whether that lookup ran out of time. On
     * success, only a message naming the source is added.
     */
    private void handleAnchorResult(PatchAnchorHelper.PatchAnchorResult anchorResult, boolean populateCandidatesOnError) throws IOException
    {
        if (!anchorResult.worked)
        {
            errorMsg = anchorResult.errorMsg;
            retryRepo = true;
            boolean populatingCandidatesFailed = false;
            if (populateCandidatesOnError) {
                populatingCandidatesFailed = !populateCandidates(anchorResult.anchorSource, new EggTimer(CANDIDATE_PATHS_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            }
            if (populatingCandidatesFailed) {
                addActionError(anchorResult.errorMsg + " Finding alternate paths took too long - you will not be able to anchor this patch.");
            } else {
                addActionError(anchorResult.errorMsg + " You may not be able to see full context diffs.");
            }

        }
        else
        {
            addActionMessage("Your patch has been successfully anchored to '" + anchorResult.anchorSource.getName() + "'");
        }
    }

    /**
     * Only Subversion and Perforce sources are asked for root paths, using the cached patch field.
     * The candidate fields and retryPath are set only when at least one root is found. The return
     * value reflects only the timer, so a source of another engine or a null source returns true
     * unless time has already run out.
     */
    private boolean populateCandidates(RepositorySource anchorSource, EggTimer timer) throws IOException
    {
        if (anchorSource != null && (anchorSource.getRepoEngine() instanceof Svn2RepositoryEngine
                    || anchorSource.getRepoEngine() instanceof P4RepositoryEngine))
        {
            final Pair<Integer, Map<Path, Integer>> rootsPair = anchorSource.getRootPaths(patch, timer);
            if (rootsPair != null && rootsPair.getSecond().size() > 0)
            {
                candidateSource = anchorSource.getName();
                retryPath = true;
                candidateStripCount = rootsPair.getFirst();
                for (Map.Entry<Path, Integer> entry : rootsPair.getSecond().entrySet())
                {
                    candidateRoots.add(Pair.newInstance(entry.getKey(), entry.getValue()));
                }
                // Candidates are ordered by the helper's shared comparator before the view lists
                // them.
                Collections.sort(candidateRoots, PatchAnchorHelper.ROOTS_COMPARATOR);
            }
        }

        return !timer.isTimeExpired();
    }

    public PatchAnchorHelper.PatchAnchorResult anchor(Patch patch, List<Source> sources, EggTimer timer) throws Exception
    {
        PatchSource patchSource = (PatchSource) sourceFactory.getSource("PATCH:" + patch.getId(), getPrincipal());
        return patchAnchorHelper.anchorPatch(contentManager, patch, patchSource, sources, timer);
    }

    /**
     * Loaded on first use and cached, so the patch is fetched once per request.
     */
    public Patch getPatch()
    {
        if (patch == null)
        {
            patch = PatchManager.getPatchById(getPatchId());
        }
        return patch;
    }

    public PatchDO getPatchDO()
    {
        if (patchDO == null)
        {
            patchDO = new PatchDO(getPatch(), getPrincipal(), sourceFactory);
        }
        return patchDO;
    }

    public boolean getRetryRepo()
    {
        return retryRepo;
    }

    public Boolean getRetryPath()
    {
        return retryPath;
    }

    public List<Pair<Path, Integer>> getCandidateRoots()
    {
        return candidateRoots;
    }

    public int getCandidateStripCount()
    {
        return candidateStripCount;
    }

    public String getCandidateSource()
    {
        return candidateSource;
    }

    // ranks the primary source first, then the project's repositories, then the rest
    private class SourceRelevanceComparator implements Comparator<Source>
    {
        private String primaryRepository = null;
        private HashSet<String> preferredRepositories = new HashSet<String>();

        /**
         * The primary name is the given source, or the project's default repository when none is
         * given; the preferred set holds the repository name of each project content root.
         */
        public SourceRelevanceComparator(Patch patch, Source primarySource)
        {
            final Project p = patch.getReview().getProject();

            primaryRepository = primarySource == null ? p.getDefaultRepositoryName() : primarySource.getName();
            for (ContentRoot cr : p.getContentRoots())
            {
                preferredRepositories.add(cr.getRepName());
            }
        }

        /**
         * Ranks are 1 for the primary, 2 for preferred and 3 otherwise, so the subtraction cannot
         * overflow. Example: with primary A and preferred {B}, the sources [C, B, A] sort to [A,
         * B, C]; equal ranks keep their order because Collections.sort is stable.
         */
        public int compare(Source o1, Source o2)
        {
            return rank(o1.getName()) - rank(o2.getName());
        }

        private int rank(String name)
        {
            return primaryRepository != null && primaryRepository.equals(name) ? 1 :
                    preferredRepositories.contains(name) ? 2 : 3;
        }
    }
}
