package com.evbevex.crucible.util;

import com.atlassian.fecru.util.EggTimer;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Determines the best repository path to anchor Review patch uploads to, and
 * does the anchoring based on the best repository match given a sequence of
 * repositories (anchoring process can be stopped by the given timer).
 */
public class PatchAnchorHelper {

    private static final int ANCHOR_TIMEOUT_MILLIS = 10000;

    /* For a given review file, this crucible revision has details set with this key if it is anchored */
    public static final String ANCHORED = "ANCHORED";

    /* For a given review file, this crucible revision has details set with this key if the ANCHORED field is valid */
    public static final String ANCHORED_VALIDATED = "ANCHORED_VALIDATED";

    /* For a given review file, this crucible revision has details set with this key as the anchored path,
     * if anchored is true and anchored_valid is true . */
    public static final String ANCHORED_PATH = "ANCHORED_PATH";

    /* For a given review file, this crucible revision has details set with this key as the anchored revision,
     * if anchored is true and anchored_valid is true . */
    public static final String ANCHORED_REVISION = "ANCHORED_REV";

    /* Comparator to find the 'best' root whose child paths most matched in the supplied repository, preferring the
    most recently updated root in the case of a draw. Ordered first by match, then most recently updated */
    public static final Comparator<Pair<Path, Integer>> ROOTS_COMPARATOR = new Comparator<Pair<Path, Integer>>() {
        public int compare(Pair<Path, Integer> p1, Pair<Path, Integer> p2) {
            // Arguments are swapped so that higher match counts sort first, e.g. (a,3) and (b,5)
            // gives b then a. Equal counts fall back to Path's own ordering, not to any date.
            int result = p2.getSecond().compareTo(p1.getSecond());
            if (result != 0)
                return result;
            return p1.getFirst().compareTo(p2.getFirst());
        }
    };

    /**
     * Remove the anchor information from the given patch, including its revisions
     * @param patch the patch to be unoanchored (which will be updated to the database)
     * @throws IOException if an error occurs
     * @throws DbException if an error occurs
     */
    public void unanchorPatch(Patch patch) throws IOException, DbException {
        HibernateUtil.ensureTransaction();

        patch.setAnchored(false);
        patch.setAnchorPath(null);
        patch.setAnchorSource(null);
        patch.setStripCount(null);

        // Passes true so ANCHORED_VALIDATED is removed rather than set.
        unanchorRevisions(patch, true);
    }

    /**
     * Remove the anchor revisions from the patch. Shouldn't modify the 'anchored' part of Patch, so that
     * failures to anchor can retain the original anchored: *only* the revisions (CrucibleRevision)
     * themselves are removed
     * @param patch the patch to have its revisions unoanchored (which will be updated to the database)
     * @throws IOException if an error occurs
     * @throws DbException if an error occurs
     * @param markForRecalc whether to set a flag to indicate to ensurePatchesValidated that there is recalc work to do.
     * If this mass-unanchor is caused by user unanchor-ation, it's user-specific. If it's caused by a failed anchor,
     * it's not worth recalculating, since that was what stationed us here. This user's global anchor source failed.
     */
    private void unanchorRevisions(Patch patch, boolean markForRecalc) throws IOException, DbException {
        HibernateUtil.ensureTransaction();

        // unanchor all revisions since we're broken, for the moment
        for (CrucibleRevision fr : patch.getFileRevisions()) {
            fr.getDetails().remove(ANCHORED);
            fr.getDetails().remove(ANCHORED_PATH);
            fr.getDetails().remove(ANCHORED_REVISION);
            // this patch isn't anchored any more. Don't recalc it for one specific user, we don't know if it
            // will work or not. Only if called failed because anchorSource moved do we expect to recalc or known-bad
            // things.
            if (markForRecalc)
                fr.getDetails().remove(ANCHORED_VALIDATED);
            else
                fr.getDetails().put(ANCHORED_VALIDATED, "true");
        }
    }

    /**
     * Tries to anchor the patch to the first repository it can match, within the
     * timer.
     * @param patch patch to be anchored
     * @param patchSource the PatchSource to actually do the anchoring
     * @param sources list of repositories to try to anchor to
     * @param timer timer for checking if the anchoring has timed out
     * @return PatchAnchorResult indicating the timer result, if anchoring worked, the anchored source, and any error
     * @throws IOException if a problem occurs while trying to anchor the patch
     */
    public PatchAnchorResult anchorPatch(ContentManager contentManager, Patch patch, PatchSource patchSource,
            List<Source> sources, EggTimer timer) throws IOException {
        PatchAnchorResult attemptedAnchor = null;

        for (Source source : sources) {
            // Non-repository and unavailable sources are skipped without affecting the result.
            if (!(source instanceof RepositorySource)) continue; // only supports repos for now
            if (!source.isAvailable()) continue;
            RepositorySource bestSource = (RepositorySource) source;

            AnchorCandidate candidate = getBestAnchorCandidateForRepo(bestSource, patch, timer);
            if (candidate != null) {
                // A failed attempt is kept but overwritten by any later source's attempt, so the
                // fallthrough result describes the last source tried.
                attemptedAnchor = anchorPatchRevisions(contentManager, patch, patchSource, candidate.anchorSource, candidate.stripCount, candidate.anchorPath);
                if (attemptedAnchor.worked) {
                    break;
                }
            }
            // The timer is only checked after a source's attempt completes, so each attempt runs
            // to the end. A null timer never stops the loop.
            if (timer != null && timer.isTimeExpired()) {
                break;
            }
        }

        // If we find a successful anchor, return that no matter what the timer is saying
        if (attemptedAnchor != null && attemptedAnchor.worked)
             return attemptedAnchor;

        // Return timeOut if we failed, after attemptedAnchor
        if (timer != null && timer.isTimeExpired()) {
            // The timeout message names the last attempted source when there was one.
            if (attemptedAnchor == null)
                return PatchAnchorResult.timeOut(null, getTimedOutMessage(null));
            else {
                return PatchAnchorResult.timeOut(attemptedAnchor.anchorSource, getTimedOutMessage(attemptedAnchor.anchorSource));
            }
        }

        // No source produced a candidate. The message names the source only when exactly one was
        // supplied.
        if (attemptedAnchor == null)
            return PatchAnchorResult.error(getNoPathsMessage(sources.size() == 1 ? sources.get(0) : null));

        // otherwise we attempted the anchor, but we failed in a fatal way
        return attemptedAnchor;
    }

    private class AnchorCandidate {
        RepositorySource anchorSource;
        String anchorPath;
        int stripCount;

        public AnchorCandidate(RepositorySource anchorSource, String anchorPath, int stripCount) {
            this.anchorSource = anchorSource;
            this.anchorPath = anchorPath;
            this.stripCount = stripCount;
        }
    }

    /**
     * Picks the root with the most matched paths, breaking ties by the newest subtree date. Roots
     * with zero matches are never chosen, so this returns null if nothing matched.
     */
    private AnchorCandidate getBestAnchorCandidateForRepo(RepositorySource source, Patch patch, EggTimer eggTimer)
            throws IOException {

        RevisionCache<? extends ChangeSet> revisionCache = source.getRepoEngine().getRevisionCache();
        Pair<Integer, Map<Path, Integer>> rootsPair = source.getRootPaths(patch, eggTimer);
        int stripCount = rootsPair.getFirst();

        // Starts at 0 while getDateFor returns -1 for unknown directories, so a tied root without
        // DirInfo never displaces the current best.
        long latest = 0;
        int matchedPaths = 0;
        AnchorCandidate bestCandidate = null;

        // find the path with the most matches
        for (Path root : rootsPair.getSecond().keySet()) {
            int currentMatchedPaths = rootsPair.getSecond().get(root);
            if (currentMatchedPaths > matchedPaths) {
                latest = getDateFor(root, revisionCache);
                matchedPaths = currentMatchedPaths;
                bestCandidate = new AnchorCandidate(source, root.toString(), stripCount);
            } else if (currentMatchedPaths == matchedPaths && currentMatchedPaths > 0) {
                // anchor to the newer path
                long date = getDateFor(root, revisionCache);
                // Strictly greater, so among equal dates the root seen first in key order wins.
                if (date > latest) {
                    latest = date;
                    bestCandidate = new AnchorCandidate(source, root.toString(), stripCount);
                }
            }
            // Checked after each root, so at least one root is examined even with an expired
            // timer.
            if (eggTimer != null && eggTimer.isTimeExpired()) {
                break;
            }
        }

        return bestCandidate;
    }

    /**
     * Returns -1 when the cache has no DirInfo for the path, otherwise the latest date in its
     * subtree.
     */
    private long getDateFor(Path path, RevisionCache<? extends ChangeSet> revisionCache) {
        DirInfo dirInfo = revisionCache.findDirInfo(path);
        if (dirInfo == null)
            return -1;
        else
            return dirInfo.getSubTreeDateRange().getMax();
    }

    /**
     * Anchors a patch against this repository at the given path with the given strip count.
     *
     * @param patchSource the PatchSource for this Review
     * @param anchorSource repository which has the anchor path and strip count
     * @param anchorPath the path to anchor to
     * @return PatchAnchorResult indicating the results of the operation, including success
     * @throws IOException if a problem occurs while trying to anchor the patch
     */
    public PatchAnchorResult anchorPatchRevisions(ContentManager contentManager, Patch patch, PatchSource patchSource,
            RepositorySource anchorSource, int stripCount, String anchorPath) throws IOException {

        // build a work list of modified files, and their path+revision in the repository
        Map<Path, RevisionIdentifier> patchRevisions = new HashMap<Path, RevisionIdentifier>();
        for (CrucibleRevision fr : patch.getFileRevisions()) {
            // Only 'from' revisions (revision string ending in "F") that have diff info are
            // resolved. Two revisions mapping to the same anchored path leave only the later one
            // in the map.
            boolean from = fr.getRevision().endsWith("F");
            DiffRevisionsInfo dri = patch.getDiffRevisionInfo(fr);

            if (from && dri != null) {
                Path path = getAnchoredPath(dri.getPath(), anchorPath, stripCount);

                RevisionIdentifier revision = new RevisionIdentifier(dri.getFromRevisionName(), dri.getFromRevisionType());
                patchRevisions.put(path, revision);
            }
        }

        // For the Source: query for the matching revision strings for those files
        Map<Path, String> revsForPaths = anchorSource.getRepoEngine().getRevisionCache().resolveRevisionsForPatch(patchRevisions);

        // If the patch is currently anchored to this same source, its revisions are cleared and
        // marked validated so they are not retried.
        if (revsForPaths == null || revsForPaths.isEmpty()) {
            // no paths found - means invalid anchor
            if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
                unanchorRevisions(patch, false);
            return PatchAnchorResult.error(anchorSource, getNoRevisionsMessage(anchorSource, anchorPath));
        }

        // now validate against content
        Map<CrucibleRevision, CrucibleRevision> revsForFrs = new HashMap<CrucibleRevision, CrucibleRevision>();

        for (CrucibleRevision fr : patch.getFileRevisions()) {
            Path path = null;
            String revisionString = null;
            boolean from = fr.getRevision().endsWith("F");
            DiffRevisionsInfo dri = patch.getDiffRevisionInfo(fr);

            if (from && dri != null) {
                path = getAnchoredPath(dri.getPath(), anchorPath, stripCount);
                revisionString = revsForPaths.get(path);
            }

            if (revisionString == null) {
                if (path != null)
                    Logs.APP_LOG.debug("No revision found for patch at '" + path + "' for patch " + patch.getId());
                continue;
            }

            // A resolved path with no CrucibleRevision is skipped silently and does not count
            // towards revsForFrs.
            CrucibleRevision candidateAnchor = contentManager.getCrucibleRevision(anchorSource, path.getPath(), revisionString);
            if (candidateAnchor != null) {
                boolean contentValid = false;
                // An exception from validation leaves contentValid false, so it is reported as a
                // content conflict rather than propagated.
                try {
                    contentValid = patchSource.validateAnchorContent(anchorSource, fr, candidateAnchor);
                } catch (Exception e) {
                    Logs.APP_LOG.debug("Anchoring to '" + anchorSource.getName() + "' found conflicts with patch contents", e);
                }

                // The first conflict aborts the whole attempt. Nothing is persisted, and the
                // patch's existing anchor is only cleared when it already points at this same
                // source.
                if (!contentValid) {
                    if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
                        unanchorRevisions(patch, false);
                    return PatchAnchorResult.error(anchorSource, getConflictMessage(anchorSource, path, revisionString));
                }

                revsForFrs.put(fr, candidateAnchor);
            }
        }

        // Revisions resolved but none produced a CrucibleRevision; this is reported the same as no
        // matching revisions.
        if (revsForFrs.isEmpty()) {
            // no paths found - means invalid anchor
            if (patch.isAnchored() && patch.getAnchorSource().equals(anchorSource.getName()))
                unanchorRevisions(patch, false);
            return PatchAnchorResult.error(anchorSource, getNoRevisionsMessage(anchorSource, anchorPath));
        }

        // Rechecked after the content work. An unavailable repository fails here without touching
        // the patch or its revisions.
        if (!anchorSource.isAvailable())
            return PatchAnchorResult.error(anchorSource, getAnchorUnavailableMessage(anchorSource));

        // success - update the state
        HibernateUtil.ensureTransaction();
        // ensurePatchesValidated reads these fields back to re-anchor with the same source, strip
        // count and path.
        patch.setAnchored(true);
        patch.setAnchorSource(anchorSource.getName());
        patch.setStripCount(stripCount);
        patch.setAnchorPath(anchorPath);

        // mark up all matched revisions with the proper anchored path + revision
        for (CrucibleRevision fr : patch.getFileRevisions()) {
            fr.getDetails().put(ANCHORED, "true");
            fr.getDetails().put(ANCHORED_VALIDATED, "true");
            CrucibleRevision anchorRevision = revsForFrs.get(fr);
            if (anchorRevision != null) {
                fr.getDetails().put(ANCHORED_PATH, anchorRevision.getPath());
                fr.getDetails().put(ANCHORED_REVISION, anchorRevision.getRevision());
            } else {
                fr.getDetails().remove(ANCHORED_PATH);
                fr.getDetails().remove(ANCHORED_REVISION);
            }
        }

        return PatchAnchorResult.success(anchorSource);
    }

    public String getAnchoredPath(String path, String anchorPath, int stripCount) {
        // Drops stripCount leading components, then joins the rest under anchorPath, e.g.
        // "proj/src/A.java" with 1 under "trunk" becomes "trunk/src/A.java".
        return new Path(anchorPath, new Path(path).trimFirst(stripCount)).getPath();
    }

    public Path getAnchoredPath(Path path, String anchorPath, int stripCount) {
        return new Path(getAnchoredPath(path.toString(), anchorPath, stripCount));
    }

    private static String getNoPathsMessage(Source anchorSource) {
        String message;

        if (anchorSource != null) {
            message = "Crucible tried to anchor your patch to '" + anchorSource.getDisplayName() + "', but did not find any matching paths.";
        } else {
            message = "Crucible tried to anchor your patch to FishEye, but did not find matching paths in any repository.";
        }

        return message;
    }

    private static String getNoRevisionsMessage(Source anchorSource, String anchorPath) {
        // A root anchor path omits the "under" clause.
        return "Crucible tried to anchor your patch to '"+anchorSource.getDisplayName()+
                "', but did not find any matching revisions"+
                (new Path(anchorPath).isRoot() ? "" : " under '" + anchorPath + "'") + ".";
    }

    private static String getConflictMessage(Source anchorSource, Path path, String rev) {
        return "Crucible tried to anchor your patch to '"+anchorSource.getDisplayName()+
                "', but there was conflicting content in '" + path + "' at revision '" + rev + "'.";
    }

    private static String getAnchorUnavailableMessage(Source anchorSource) {
        String reason = anchorSource.getReason();
        // Falls back to a generic reason when the source gives none.
        if (StringUtil.nullOrEmpty(reason))
            reason = "The repository is unavailable.";
        return "Crucible tried to anchor your patch to '"+anchorSource.getDisplayName()+
                "', but failed. " + reason;
    }

    private static final String FAILURE_PREFIX = "Crucible tried to anchor your patch to ";

    private static String getTimedOutMessage(Source anchorSource) {
        if (anchorSource != null) {
            return String.format("%s '%s', but the search for an anchor location took too long and was stopped.", FAILURE_PREFIX, anchorSource.getDisplayName());
        } else {
            return "The search for an anchor location took too long and was stopped.";
        }
    }

    /**
     * Checks to see whether this user could have their patches anchored far in advance an
     * dare out of date  (resources renamed, repo moved, modules renamed). If so, attempts to recalculate the
     * patch! Should be less expensive than anchorPatch(), since it just tries reanchoring, instead of trying
     * all possible sources/anchor.
     * @param sourceFactory SourceFactory to use to look up sources
     * @param patches all anchored Patches that should be validated
     * @param principal who to use for permissions
     */
    public boolean ensurePatchesValidated(SourceFactory sourceFactory, ContentManager contentManager,
            Iterable<Patch> patches, Principal principal) throws IOException {
        // True whenever a re-anchor was attempted, even one that failed; only then is the
        // transaction committed.
        boolean updated = false;

        for (Patch patch : patches) {
            if (patch.isAnchored()) {

                boolean validated = true;
                for (CrucibleRevision fr : patch.getFileRevisions()) {
                    // A missing key counts as unvalidated, so a single revision without "true"
                    // triggers a re-anchor of the whole patch.
                    if (!"true".equals(fr.getDetails().get(ANCHORED_VALIDATED))) {
                        validated = false;
                        break;
                    }
                }

                if (!validated) {
                    HibernateUtil.ensureTransaction();

                    // Both casts throw ClassCastException if the factory returns another Source
                    // type for these names.
                    PatchSource patchSource = (PatchSource) sourceFactory.getSource("PATCH:" + patch.getId(), principal);
                    RepositorySource anchorSource = (RepositorySource) sourceFactory.getSource(patch.getAnchorSource(), principal);

                    // anchorSource may be null if that source has been deleted, it's fine,
                    // since an attempt to remove it worked, and we don't recalc failures
                    if (anchorSource != null && patchSource != null && anchorSource.isAvailable()) {
                        // The result is ignored. A failed re-anchor against the same source goes
                        // through unanchorRevisions(patch, false), which writes ANCHORED_VALIDATED
                        // "true", so later calls skip this patch instead of retrying it.
                        anchorPatchRevisions(contentManager, patch, patchSource, anchorSource, patch.getStripCount(), patch.getAnchorPath());
                        updated = true;
                    }
                }
            }
        }

        if (updated)
            HibernateUtil.commitTransaction();

        return updated;
    }

    /**
     * Simple struct to differentiate between huge problems, problems in a given anchor, and the
     * timeout.
     */
    public static class PatchAnchorResult {
        /**
         * The factories never set worked and timeExpired together.
         */
        public final RepositorySource anchorSource;
        public final boolean worked;
        public final boolean timeExpired;
        public final String errorMsg;

        public PatchAnchorResult(RepositorySource anchorSource, boolean worked, boolean timeExpired, String errorMsg) {
            this.anchorSource = anchorSource;
            this.worked = worked;
            this.timeExpired = timeExpired;
            this.errorMsg = errorMsg;
        }

        public static PatchAnchorResult timeOut(RepositorySource anchorSource, String errorMsg) {
            return new PatchAnchorResult(anchorSource, false, true, errorMsg);
        }

        public static PatchAnchorResult error(String errorMsg) {
            return error(null, errorMsg);
        }

        public static PatchAnchorResult error(RepositorySource anchorSource, String errorMsg) {
            return new PatchAnchorResult(anchorSource, false, false, errorMsg);
        }

        public static PatchAnchorResult success(RepositorySource anchorSource) {
            return new PatchAnchorResult(anchorSource, true, false, null);
        }
    }
}
