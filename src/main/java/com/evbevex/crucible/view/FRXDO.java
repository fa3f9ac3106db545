/*
 * Builds the per-file view of a review for one user, wrapping a FileRevisionExtraInfo and deciding
 * which two revisions to diff, whether the file is text, binary, whole-file or a patch, and what
 * its read status is. The constructor picks the from/to revisions and, when content fetching is
 * allowed, maps inline comments onto diff lines. Mapping runs through getTetrisGrid, which turns
 * hunk lists into per-line translations, then mapGutterComments, then
 * mapInlineCommentsFromGutterComments. Most derived values are cached in nullable fields. Option
 * setters clear the cached DiffPrinter and resetDiff clears the cached diff lines, so later
 * getters rebuild them.
 */
package com.evbevex.crucible.view;

import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileReadStatus;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tetris.GutterComment;
import com.evbevex.crucible.tetris.TetrisGrid;
import com.evbevex.crucible.tetris.TetrisLine;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.ints.IntAVLTreeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Holds mutable view state, so one instance serves one user and one file; the line-lookup methods
 * read icCommentMap and need mapInlineComments to have run first.
 */
public class FRXDO {
    /**
     * The reviewed file being shown; most read-status, comment and revision queries delegate to
     * it.
     */
    private final FileRevisionExtraInfo frx;

    /**
     * One InlineCommentDetailDO per comment, rebuilt on each mapping pass; it stays null on
     * instances that never map comments.
     */
    private Map<Comment, InlineCommentDetailDO> icCommentMap;
    /**
     * Each inline comment detail placed onto a to- or from-side gutter line; rebuilt by
     * mapGutterComments.
     */
    private List<GutterComment> gutterComments;

    private List<FRXCommentDO> frxComments;
    private List<InlineCommentDetailDO> inlineCommentDetails;
    /**
     * Created eagerly, but its RevInfoDO is built only on first request.
     */
    private AnnotatedFileHistory annotatedFileHistory = new AnnotatedFileHistory();
    /**
     * Cached comment counts; null means not yet counted.
     */
    private Integer commentCount;
    private Integer unreadCommentCount;
    /**
     * Cached result of DiffDO.mapCommentsToDiff; resetDiff clears it.
     */
    private LinkedList<LineDO> lines;

    private final User currentUser;

    /**
     * The from revision may be null, which getFromRevision and isWholeFile handle; the to revision
     * is dereferenced without a null check in many getters.
     */
    private FRXRevision fromFrxRevision;
    private FRXRevision toFrxRevision;

    /**
     * Diff settings that feed getDiffOption and getDiffPrinter; each setter clears
     * diffPrinterCache so the next getDiffPrinter call rebuilds with the new value.
     */
    private int diffContext;
    private boolean ignore_BL = true;
    private boolean ignore_w = false;
    private boolean ignore_b = true;
    private String keywordOpts;

    private String errorMsg;
    private final Source source;
    private DiffDO diffDO;
    /**
     * Built lazily by getDiffPrinter; null also while the file is not a displayable diff.
     */
    private DiffPrinter diffPrinterCache;
    private boolean sideBySide;
    private boolean softWrap;
    /**
     * allowContentFetch gates getDiffPrinter and the constructor's comment mapping, and switches
     * isSideBySide and getPluginGuttersCount between printer-based and settings-based answers.
     */
    private final boolean displayable;
    private final boolean allowContentFetch;
    /**
     * Lazily filled by initLatestRevs; a null value means it is looked up again on the next call.
     */
    private String latestRevIdent;
    private Integer latestCruRevId;
    private Boolean anySuccessorRevisions;

    /**
     * Tri-state cache: null means not computed, and resetDiff puts it back to null.
     */
    private Boolean wholeFile;

    private final ContentManager contentManager;
    private final UnreadManager unreadManager;
    private final UnreadFileManager unreadFileManager;
    private final UserProfileManager userProfileManager;
    private Principal currentPrincipal;

    /**
     * Anchor lookups for patch sources, each cached once found.
     */
    private CrucibleRevision anchoredRevision;
    private Source anchorSource;
    private String anchoredSourceName;

    private ReviewParticipant currentParticipant;
    /**
     * Cached answer from unreadFileManager, computed once per instance.
     */
    private Boolean markedLeaveUnread;

    /**
     * Total length budget for the truncated path: the basename's length is subtracted from it
     * before the parent path is abbreviated.
     */
    private static final int MAX_TRUNCATED_PATH_LENGTH = 40;

    /**
     * Defers building the RevInfoDO, which needs a file history explorer from the source, until a
     * view asks for it, then reuses it.
     */
    private class AnnotatedFileHistory {

        private RevInfoDO revInfoDO = null;

        public RevInfoDO getRevInfoDO() {
            if (revInfoDO == null) {
                FileHistoryExplorer fhe = source.getFileHistoryExplorer(frx.getFileRevision().getRevInfoKey(), null);
                revInfoDO = new RevInfoDO(getReview(), source, frx.getFileRevision().getFePath(), frx.getFileRevision().getId(), fhe, contentManager);
            }
            return revInfoDO;
        }
    }

    /**
     * No-argument constructor that leaves every collaborator null; getUserProfile still works here
     * because currentUser is null, so it returns the default profile without touching
     * userProfileManager.
     */
    protected FRXDO() {
        frx = null;
        currentUser = null;
        source = null;
        displayable = false;
        allowContentFetch = false;
        contentManager = null;
        unreadManager = null;
        unreadFileManager = null;
        diffContext = getUserProfile().getContext();
        userProfileManager = null;
    }

    /**
     * Field order matters here: currentUser and userProfileManager must be set before
     * getUserProfile, toFrxRevision before getToRevision, and source before isSliderFixedMinimum,
     * which reads isPatch.
     */
    public FRXDO(ContentManager contentManager, UnreadManager unreadManager, UnreadFileManager unreadFileManager,
                 UserProfileManager userProfileManager,
                 FileRevisionExtraInfo frx, Principal principal, User currentUser, String keywordOpts,
                 boolean sideBySide, boolean softWrap, SourceFactory sourceFactory,
                 boolean displayable, boolean allowContentFetch) {
        this.allowContentFetch = allowContentFetch;
        this.frx = frx;
        // A file not shown as a diff starts with from equal to to, which isWholeFile later treats
        // as the whole-file view.
        if (frx.getShowAsDiff())
            fromFrxRevision = frx.getFromFRXRevision();
        else
            fromFrxRevision = frx.getFileFRXRevision();
        toFrxRevision = frx.getFileFRXRevision();
        this.softWrap = softWrap;
        setSideBySide(sideBySide);
        this.displayable = displayable;
        this.contentManager = contentManager;
        this.unreadManager = unreadManager;
        this.unreadFileManager = unreadFileManager;
        this.userProfileManager = userProfileManager;
        this.currentUser = currentUser;
        currentPrincipal = principal;
        diffContext = getUserProfile().getContext();
        source = sourceFactory.getSource(getToRevision().getSourceName(), principal);
        // An unavailable source only records its reason; construction continues and later source
        // calls check isAvailable themselves.
        if (!source.isAvailable()) {
            errorMsg = source.getReason();
        }

        // whenever revision shown is unread AND any revision after is unread,
        // show diff from previously read revision to next unread revision. Otherwise
        // show diff previous and this revision.
        if (!isSliderFixedMinimum() && isNewSinceComplete()) {
            FRXRevision newFromRev = null;
            boolean lastNew = false;
            for (FRXRevision rev : frx.getFrxRevisions()) {
                boolean thisNew = isNewSinceComplete(rev);
                if (!lastNew) { // looking for last read revision
                    if (thisNew) {
                        lastNew = true;
                    } else {
                        newFromRev = rev;   // choose this as the 'from' revision
                    }
                } else { // found an unread revision, make sure no more read revisions occur
                    if (thisNew) {
                        continue;
                    } else { // reset from revision, this was an interloper
                        newFromRev = null;
                        break;
                    }
                }
            }
            if (newFromRev != null)
                fromFrxRevision = newFromRev;

        }

        // Goes through the setter, so the printer cache is cleared along with storing the options.
        setKeywordOpts(keywordOpts);
        // Comment mapping computes hunk lists from file content, so it only runs when fetching
        // content is allowed.
        if (allowContentFetch)
            mapInlineComments();

    }

    /**
     * This file is pinned down to the lowest revision, because of a failure to anchor the patch.
     *
     * @return true if the file snapshot is not moveable.
     */
    public boolean isSliderFixedMinimum() {
        // True only for patch sources that have no anchor source name, or whose anchored revision
        // cannot be resolved.
        return isPatch() && (!isAnchoredPatch() || isAnchorFailure());
    }

    /**
     * Falls back to the default profile both for an anonymous user and when the profile lookup
     * fails with a DbException, which is logged rather than rethrown.
     */
    public UserProfile getUserProfile() {
        try {
            if (getCurrentUser() == null) {
                return UserProfileManager.DEFAULT_PROFILE;
            }
            return userProfileManager.getProfile(getCurrentUser().getUsername());
        }
        catch (DbException e) {
            Logs.APP_LOG.warn("DbException: " + e.getMessage(), e);
            return (UserProfileManager.DEFAULT_PROFILE);  // Don't want to bomb the caller with SQL exceptions
        }
    }

    public Integer getId() {
        return getFrx().getId();
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public Review getReview() {
        return frx.getReview();
    }

    public String getPermaId() {
        return frx.getPermaId();
    }

    /**
     * Builds a new list on every call, marking each revision as new or not via
     * isNewSinceComplete(rev).
     */
    public List<FRXRevisionDO> getFrxRevisionDOs() {
        List<FRXRevisionDO> dos = new ArrayList<FRXRevisionDO>();
        for (FRXRevision frxRevision : getFrxRevisions()) {
            dos.add(new FRXRevisionDO(frxRevision, currentUser,  currentPrincipal,
                    isNewSinceComplete(frxRevision), contentManager, source));
        }
        return dos;
    }

    public CrucibleRevision getFromRevision() {
        if (fromFrxRevision == null)
            return null;
        return fromFrxRevision.getRevision();
    }

    public FRXRevision getFromFrxRevision() {
        return fromFrxRevision;
    }

    /**
     * Ignored while the slider is pinned, so an unanchored patch keeps its original from revision.
     */
    public void setFromFrxRevision(FRXRevision fromFrxRevision) {
           if (isSliderFixedMinimum()) {
                return;
          }
        this.fromFrxRevision = fromFrxRevision;
    }

    public CrucibleRevision getToRevision() {
        return toFrxRevision.getRevision();
    }

    public FRXRevision getToFrxRevision() {
        return toFrxRevision;
    }

    public void setToFrxRevision(FRXRevision toFrxRevision) {
        this.toFrxRevision = toFrxRevision;
    }

    /**
     * Example: from id 3 and to id 5 give "3-5"; a null from revision gives "-5".
     */
    public String getVisibleFrxRevisionsStr() {
        String id = "";
        if (fromFrxRevision != null)
            id += fromFrxRevision.getId();
        id += "-" + toFrxRevision.getId();
        return id;
    }

    public int getDiffContext() {
        return diffContext;
    }

    public void setDiffContext(int diffContext) {
        this.diffContext = diffContext;
        diffPrinterCache = null;  // invalidate
    }

    public boolean isIgnore_BL() {
        return ignore_BL;
    }

    public void setIgnore_BL(boolean ignore_BL) {
        this.ignore_BL = ignore_BL;
        diffPrinterCache = null;
    }

    public boolean isIgnore_w() {
        return ignore_w;
    }

    public void setIgnore_w(boolean ignore_w) {
        this.ignore_w = ignore_w;
        diffPrinterCache = null;   // invalidate
    }

    public boolean isIgnore_b() {
        return ignore_b;
    }

    public void setIgnore_b(boolean ignore_b) {
        this.ignore_b = ignore_b;
        diffPrinterCache = null;  // invalidate
    }

    public boolean isSoftWrap() {
        return softWrap;
    }

    public void setSoftWrap(boolean softWrap) {
        this.softWrap = softWrap;
        diffPrinterCache = null;
    }

    public DiffOpts getDiffOption() {
        // A fresh DiffOpts is built on every call, so callers may change it without affecting this
        // object.
        DiffOpts opts = new DiffOpts();
        opts.setSideBySide(sideBySide);
        opts.setSoftWrap(softWrap);
        opts.setIgnoreBlankLines(ignore_BL);
        // ignore_w takes precedence over ignore_b. When both are false, the whitespace option
        // keeps DiffOpts' own default.
        if (ignore_w)
            opts.setWhitespaceOpts(DiffOpts.WhitespaceOpts.IgnoreAll);
        else if (ignore_b)
            opts.setWhitespaceOpts(DiffOpts.WhitespaceOpts.IgnoreSignificant);
        return opts;
    }

    public String getKeywordOpts() {
        return keywordOpts;
    }

    public void setKeywordOpts(String keywordOpts) {
        diffPrinterCache = null; // invalidate it;
        this.keywordOpts = keywordOpts;
    }

    public Path getFePath() {
        return getToRevision().getFePath();
    }

    public String getPath () {
        return getToRevision().getPath();
    }

    public ReviewParticipant getParticipant() {
        // Cached once found; while the review is null or the user is not a participant, the lookup
        // repeats on each call.
        if (currentParticipant == null) {
            Review review = getReview();
            if (review != null)
                currentParticipant = review.getParticipant(getCurrentUser());
        }
        return currentParticipant;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isComplete() {
        ReviewParticipant p = getParticipant();
        return p != null && p.isRead(frx);
    }

    /**
     * The participant passed in may be null when the user is not on the review.
     */
    public boolean isMarkedLeaveUnread() {
        if (markedLeaveUnread == null) {
            ReviewParticipant p = getParticipant();
            markedLeaveUnread = unreadFileManager.isMarkedLeaveUnread(p, frx);
        }
        return markedLeaveUnread;
    }


    public String getReadStatusText() {
        if (isComplete())
            return "read";
        else if (isMarkedLeaveUnread() && getUserProfile().isAutoMarkFilesRead())
            return "leaveUnread";
        else
            return "unread";
    }

    /**
     * The file counts as new when there is no participant or no read status, and as not new when
     * it was never unread. Otherwise the newest revision's add time is compared with the last
     * unread time. Example: revisions added at 100 and 250 with unread time 200 give 250 >= 200,
     * so new; equal times also count as new.
     */
    public boolean isNewSinceComplete() {
        ReviewParticipant p = getParticipant();
        if (p == null)
            return true;

        FileReadStatus status = p.getReadStatus(frx);
        if (status == null)
            return true;

        Long unreadTime = status.getLastUnreadDateTime();
        if (unreadTime == null)
            // there is no unread time, so this *must* have been completed as part of a read review
            return false;

        Long updatedTime = new Long(0);
        for (FRXRevision rev : getFrxRevisions()) {
            updatedTime = Math.max(rev.getDateTimeAdded(), updatedTime);
        }
        return updatedTime.compareTo(unreadTime) >= 0;
    }

    /**
     * Same test for one revision, except that a missing unread time makes the revision count as
     * new here, unlike in the whole-file version.
     */
    public boolean isNewSinceComplete(FRXRevision rev) {
        ReviewParticipant p = getParticipant();
        if (p == null)
            return true;

        FileReadStatus status = p.getReadStatus(frx);
        if (status == null)
            return true;

        Long unreadTime = status.getLastUnreadDateTime();
        if (unreadTime == null)
            return true;

        Long updatedTime = rev.getDateTimeAdded();
        return updatedTime.compareTo(unreadTime) >= 0;
    }


    /**
     * True only when a read status exists and it has recorded an unread time.
     */
    public boolean getHasEverCompleted() {
        ReviewParticipant p = getParticipant();
        if (p == null)
            return false;
        FileReadStatus status = p.getReadStatus(frx);
        return status != null && status.getLastUnreadDateTime() != null;
    }

    public boolean isPatch() {
        return source instanceof PatchSource;
    }

    /**
     * A patch is misaligned when it lacks full content for the to revision and either both sides
     * are the same object or the from revision is not first in the list; indexOf returning -1 also
     * satisfies the second case.
     */
    public boolean isMisalignedPatch() throws IOException {
        return isPatch() && !((PatchSource) source).hasFullContent(toFrxRevision.getRevision()) &&
                (fromFrxRevision == toFrxRevision || getFrxRevisions().indexOf(fromFrxRevision) != 0);
    }

    public String getAnchoredSourceName() {
        // Only patch sources have an anchor name; a null result is not cached, so it is looked up
        // again each call.
        if (anchoredSourceName == null && isPatch()) {
            anchoredSourceName = ((PatchSource) source).getAnchoredSourceName(getToRevision());
        }
        return anchoredSourceName;
    }

    /**
     * Checks if an anchored patch could not be anchored to the repository. Such patches represent an error.
     * <p/>
     * Added files, and patches whose anchored revision can be found, count as anchored.
     *
     * @return true if the file is an anchored patch and could not be anchored.
     */
    public boolean isAnchorFailure() {
        // Example: an anchored, non-added patch whose anchored revision resolves to null is a
        // failure; an added file never is.
        boolean isAnchoredPatch = isAnchoredPatch();
        boolean isAnchoredFile = isAdded() || (isAnchoredPatch && getAnchoredRevision() != null);
        return isAnchoredPatch && !isAnchoredFile;
    }

    public boolean isAnchoredPatch() {
        return isPatch() && !StringUtil.nullOrEmpty(getAnchoredSourceName());
    }

    /**
     * Will return null if the patch is not anchored or if there was some problem retrieving the CrucibleRevision
     *
     * @return a CrucibleRevision, or null if not anchored or unable to determine.
     */
    private CrucibleRevision getAnchoredRevision() {
        // The anchor is resolved relative to the from revision; any exception yields null without
        // caching, so the next call retries the lookup.
        if (!StringUtil.nullOrEmpty(getAnchoredSourceName()) && anchoredRevision == null) {
            try {
                if (!isPatch())
                    throw new IllegalArgumentException("Only patch revisions can be anchored. " + source.getName() + " is not a patch source.");
                anchoredRevision = ((PatchSource) source).getRevisionAnchor(contentManager, getFromRevision(), true, getAnchorSource());
            } catch (Exception e) {
                Logs.APP_LOG.debug("Failed to find anchored revision", e);
                return null;
            }
        }
        return anchoredRevision;
    }

    /**
     * Resolved through the content manager under the current principal, then cached.
     */
    private Source getAnchorSource() {
        if (anchorSource == null)
            anchorSource = contentManager.getSource(getAnchoredSourceName(), currentPrincipal);
        return anchorSource;
    }

    public boolean isRepositorySource() {
        return source instanceof RepositorySource;
    }

    public boolean isSCMSource() {
        return source instanceof SCMSource;
    }

    public boolean isSideBySide() throws Exception {
        // With content fetch the printer's own side-by-side flag decides; without it, the user
        // setting decides, but only when not showing the whole file.
        DiffPrinter diffPrinter = allowContentFetch ? getDiffPrinter() : null;
        return allowContentFetch ? isDisplayDiff() && diffPrinter != null && diffPrinter.isSideBySide() : isSetToSideBySide() && !isWholeFile();
    }

    public boolean isSetToSideBySide() throws Exception {
        return isDisplayDiff() && getDiffOption().sideBySide();
    }


    /**
     * Only repository sources with a handle can store diffs; every other source reports false.
     */
    public boolean isStoreDiffs() {
        if (isRepositorySource()) {
            RepositoryHandle repositoryHandle = ((RepositorySource) source).getRepositoryHandle();
            if (repositoryHandle == null) return false;
            return repositoryHandle.getCfg().isStoreDiffs();
        }
        return false;
    }

    /**
     * Counts table columns per revision side, then doubles for side by side and adds plugin
     * gutters. Example: blame shown (2), diff line numbers (2), side by side, one plugin gutter:
     * (1+2+2+1+1)*2+1 = 15.
     */
    public int getDiffColumns() throws Exception {
        int tetris = 1;
        int blame = isShowBlame() ? 2 : 0;
        int lineNumbers = isWholeFile() ? 1 : 2;
        int content = 1;
        int navHandles = 1;
        int singleRevisionCols = tetris + blame + lineNumbers + content + navHandles;

        return singleRevisionCols * (isSideBySide() ? 2 : 1) + getPluginGuttersCount();
    }

    public boolean isAnySuccessorRevisions() {
        // Cached after the first call; an unavailable source is reported as having no successors.
        if (anySuccessorRevisions == null)
            anySuccessorRevisions = source.isAvailable() && source.isAnySuccessorRevisions(frx.getFileRevision());
        return anySuccessorRevisions;
    }

    public String getLatestRevIdent() {
        initLatestRevs();
        return latestRevIdent;
    }

    public Integer getLatestCruRevId() {
        if (latestCruRevId == null)
            initLatestRevs();
        return latestCruRevId;
    }

    /**
     * Fills only what is still null, so repeat calls are cheap once both values are known; an
     * unavailable source leaves both null.
     */
    private void initLatestRevs() {
            if (latestRevIdent == null)
                latestRevIdent = source.isAvailable() ? source.getLatestRevIdent(getToRevision()) : null;
            if (latestCruRevId == null && latestRevIdent != null) {
                // Maps the latest identifier back to the Crucible revision for the same path; a
                // miss is logged and leaves the id null, so it is retried later.
                CrucibleRevision rev = contentManager.getCrucibleRevision(source, toFrxRevision.getRevision().getPath(), latestRevIdent);
                if (rev != null)
                    latestCruRevId = rev.getId();
                else
                    Logs.APP_LOG.error("Could not find revision " + toFrxRevision.getRevision().getPath() + " " + latestRevIdent + " in " + source.getDisplayName());
            }
    }


    public String getLink() {
        return getToRevision().getDetail("revisionLink");
    }

    /**
     * A changeset stored on the revision detail wins; otherwise the source is asked, and any
     * failure or an unavailable source gives null.
     */
    public String getChangeSetId() {
        String csid = getToRevision().getDetail("changeset");
        if (csid != null)
            return csid;
        try {
            return source.isAvailable() ? source.getChangeSetId(getToRevision()) : null;
        }
        catch (Exception e) {
            Logs.APP_LOG.debug("Exception getting Changeset Id", e);
            return null;
        }
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isUpToDate() {
        return !contentManager.needsUpdate(getToRevision());
    }

    public Source getSource() {
        return source;
    }

    public boolean isAdded() {
        return isTrue(getToRevision().isAdded());
    }

    /**
     * Treats a missing flag as false.
     */
    private static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public boolean isDeleted() {
        final Boolean d = getToRevision().isDeletion();
        return d != null && d;
    }
    public boolean isFromDeleted() {
        if (getFromRevision() == null) return false;
        final Boolean d = getFromRevision().isDeletion();
        return d != null && d;
    }

    public boolean isChanged() {
        return isTrue(getToRevision().isModified());
    }

    public boolean isMoved() {
        return isTrue(getToRevision().isMoved());
    }

    public boolean isCopied() {
        return isTrue(getToRevision().isCopied());
    }

    /**
     * Text means not binary, not a directory and not oversize on either side; this is exactly
     * isDisplayDiff.
     */
    public boolean isText() {
        return !isBinary() && !isDir() && !isOversize();
    }

    public boolean isDir() {
        return getFrx().isDir();
    }

    /**
     * For a deleted file, the to revision's binary flag is ignored and the file name is guessed
     * instead. When the from flag is known, a deletion takes the from flag alone, and otherwise
     * either side being binary makes the file binary. Example: deleted, from flag false gives
     * false.
     */
    public boolean isBinary() {
        final boolean deleted = isDeleted();
        final CrucibleRevision toRevision = getToRevision();
        final Boolean toBinary = toRevision.isBinary();
        final boolean toIsBinary = (toBinary != null && !deleted) ?
                toBinary : guessIfBinary(toRevision.getFileName());

        final CrucibleRevision fromRevision = getFromRevision();
        final Boolean fromBinary = fromRevision == null ? null : fromRevision.isBinary();
        //If either one is binary, that's binary.
        if (fromRevision != null && fromBinary != null) {
            if (deleted) {
                return fromBinary;
            }
            return toIsBinary || fromBinary;
        }

        return toIsBinary;

    }

    private boolean guessIfBinary(final String fileName) {
        // Lower-casing with Locale.US keeps the extension lookup independent of the default
        // locale's case rules.
        return AppConfig.getsConfig().getRawMimeMap().isBinaryType(fileName.toLowerCase(Locale.US));
    }

    public boolean isWholeFile() {
        // Cached until resetDiff. A missing side forces whole file, and an unanchored or failed
        // patch is never whole file; otherwise from equal to to means whole file.
        if (wholeFile == null) {
            if (getFromFrxRevision() == null || getToFrxRevision() == null) {
                wholeFile = true;
            } else if (isPatch() && (!isAnchoredPatch() || isAnchorFailure())) {
                wholeFile = false;
            } else
                //Intentionally equals instead of ==.
                wholeFile = getFromFrxRevision().equals(getToFrxRevision());
        }
        return wholeFile;
    }

    public boolean isDisplayDiff() throws FileRevisionException {
        return isText();
    }

    public boolean isOversize() {
        // Oversize on either side makes the whole file oversize.
        return (Boolean.TRUE.equals(getToRevision().isOversize())) ||
                ((getFromRevision() != null) && Boolean.TRUE.equals(getFromRevision().isOversize()));
    }

    public boolean isDisplayBinary() {
        return (isBinary() || isOversize()) && !isDeleted() && !isDir();
    }

    /**
     * Diffable only when both the diff revision and diff path details are present.
     */
    public boolean isDiffable() {
        return getToRevision().getDetail("diffRevision") != null && getToRevision().getDetail("diffPath") != null;
    }

    /**
     * For each revision, takes a hunk list from that revision to currentRev, skipping excludeRev
     * unless it is currentRev itself. mapGutterComments reads entry line-1 of a revision's list
     * and adds 1 to its start line to place that line in currentRev.
     */
    private Map<FRXRevision, List<TetrisLine>> getTetrisGrid(FRXRevision currentRev, FRXRevision excludeRev) throws Exception {

        TetrisGrid grid = new TetrisGrid();
        for (FRXRevision rev : frx.getFrxRevisions()) {
            if (rev.equals(excludeRev) && !rev.equals(currentRev))
                continue;

            HunkList hunkList = getHunkList(rev, currentRev);
            grid.setHunkList(rev, hunkList);
        }
        return grid.getTetrisGrid();
    }

    public void mapInlineComments() {
        // The collections are created up front so getters have something to read even when mapping
        // stops early below.
        if (gutterComments == null)
            gutterComments = new ArrayList<GutterComment>();

        if (icCommentMap == null) icCommentMap = new HashMap<Comment, InlineCommentDetailDO>();
        if (inlineCommentDetails == null) inlineCommentDetails = new ArrayList<InlineCommentDetailDO>();
        final Map<FRXRevision, List<TetrisLine>> fromTetrisMap;
        final Map<FRXRevision, List<TetrisLine>> toTetrisMap;
        try {
            if (!isDisplayDiff()) return;
            // No from-side grid is needed when there is no from revision or it equals the to
            // revision.
            fromTetrisMap = (getFromFrxRevision() == null || getFromFrxRevision().equals(getToFrxRevision())) ?
                    null : getTetrisGrid(getFromFrxRevision(), getToFrxRevision());
            toTetrisMap = getToFrxRevision() == null ? null : getTetrisGrid(getToFrxRevision(), getFromFrxRevision());
        }
        catch (Exception e) {
            // A failure while diffing is logged and leaves the collections as they were, so the
            // view shows no newly mapped comments.
            Logs.APP_LOG.error("Error mapping comments. Cannot display comments on review " + getReview().getPermaId(), e);
            return;
        }
        mapGutterComments(toTetrisMap, fromTetrisMap);

        mapInlineCommentsFromGutterComments(gutterComments);
    }

    /**
     * Groups gutter comments by their comment into one InlineCommentDetailDO each. On the to side
     * the detail with the highest revision order wins, ties going to the later one; on the from
     * side the lowest order wins. Example: a thread on orders 1 and 3, both mapped to the to side,
     * keeps order 3. The result is sorted oldest first.
     */
    private void mapInlineCommentsFromGutterComments(List<GutterComment> gutterComments) {
        //clear previous values
        if (icCommentMap == null)
            icCommentMap = new HashMap<Comment, InlineCommentDetailDO>();
        else
            icCommentMap.clear();

        if (inlineCommentDetails == null)
            inlineCommentDetails = new ArrayList<InlineCommentDetailDO>();
        else
            inlineCommentDetails.clear();

        for (GutterComment gutterComment : gutterComments) {
            final FRXRevision frxRevision = gutterComment.getFrxRevision();
            // Gutter comments without a revision cannot be placed on either side and are skipped.
            if (frxRevision == null) continue;
            final Comment comment = gutterComment.getCommentDetail().getInlineComment().getComment();
            InlineCommentDetailDO icDO = icCommentMap.get(comment);
            if (icDO == null) {
                icDO = new InlineCommentDetailDO(unreadManager, currentUser, currentPrincipal);
                icCommentMap.put(comment, icDO);
            }
            final FRXRevision gutterCommRev = gutterComment.getFrxRevision();
            if (gutterCommRev.equals(toFrxRevision)) {
                //This check is to be sure we are grabbing the latest
                // SPECIFIC revision comment in this line of comments (if there are more than one to the latest revision)
                final FRXRevision icdoRev = icDO.getToFrxRevision();
                if (icdoRev == null || gutterComment.getCommentDetail().getFrxRevision().getOrder() >= icdoRev.getOrder()) {
                    //We have the lastest comment in this thread.
                    icDO.setToICRD(gutterComment.getCommentDetail());
                    icDO.addToLineRange(gutterComment.getLineRange());
                    icDO.setLastTo(gutterComment.getGutterLine());
                }

            } else if (gutterCommRev.equals(fromFrxRevision)) {

                final FRXRevision icdoRev = icDO.getFromFrxRevision();
                if (icdoRev == null || gutterComment.getCommentDetail().getFrxRevision().getOrder() < icdoRev.getOrder()) {
                    icDO.setFromICRD(gutterComment.getCommentDetail());
                    icDO.addFromLineRange(gutterComment.getLineRange());
                    icDO.setLastFrom(gutterComment.getGutterLine());
                }
            }

            icDO.addVisible(!gutterComment.getLineRange().isEmpty());
        }

        inlineCommentDetails.addAll(icCommentMap.values());
        Collections.sort(inlineCommentDetails, FRXDO.OldestFirstComparator.INSTANCE);
    }

    /**
     * Translates every visible inline comment's lines onto the to or from side. Example with from
     * R1 and to R3: R1's comments use only the from grid, R3's only the to grid, and R2 checks
     * both, but only its to-side gutter comment is kept.
     */
    private void mapGutterComments(Map<FRXRevision, List<TetrisLine>> toTetrisMap,
                                   Map<FRXRevision, List<TetrisLine>> fromTetrisMap) {

        if (gutterComments == null)
            gutterComments = new ArrayList<GutterComment>();
        else
            gutterComments.clear();
        for (final FRXRevision frxRev : getFrxRevisions()) {
            boolean checkToMap = toTetrisMap != null && // Simple case there is no tetris grid.
                    (!frxRev.equals(getFromFrxRevision()) || frxRev.equals(getToFrxRevision()));
            boolean checkFromMap = fromTetrisMap != null &&  //Simple case there is no tetris grid
                    (!frxRev.equals(getToFrxRevision()) || frxRev.equals(getFromFrxRevision()));

            for (InlineCommentRevisionDetail icrd : frxRev.getInlineCommentRevisionDetails()) {
                //filter out other user's draft comments
                if ((icrd.getInlineComment().isDraft() && !icrd.getInlineComment().getComment().getUser().equals(currentUser))
                        || icrd.getInlineComment().isDeleted()) {
                    continue;
                }
                //These lines represent the start line in the file for a given gutter line.
                final SortedSet<Integer> newToLines = new IntAVLTreeSet();
                final SortedSet<Integer> newFromLines = new IntAVLTreeSet();

                final SortedSet<Integer> commentLines = icrd.getIndividualLines();
                // For an unanchored or failed patch, comments on revisions other than the two
                // shown cannot be translated, so they are attached to the to side with no lines
                // and gutter line -1.
                if (isPatch() && (!isAnchoredPatch() || isAnchorFailure()) &&
                        !frxRev.equals(getToFrxRevision()) && !frxRev.equals(getFromFrxRevision()))
                {
                      gutterComments.add(new GutterComment(newToLines, toFrxRevision, icrd, -1));
                      continue;
                }
                // continue SKIP moves to the next comment line, so a revision missing from the to
                // grid also skips from-side translation for that line.
                SKIP : for (Integer line : commentLines) {
                    if (checkToMap) {
                        final List<TetrisLine> tetrisLines = toTetrisMap.get(frxRev);
                        if (tetrisLines == null) continue SKIP; //skip this comment line.
                        if (tetrisLines.isEmpty()) //handle deletions
                            newToLines.add(line);
                        else {
                            //Translate the comment's line to the line in the 'to' revision so we know where to display it.
                            final TetrisLine toTetrisLine = tetrisLines.get(line - 1);
                            // If this TetrisLine has a start and a length of 'one liner', we are in good shape.
                            if (toTetrisLine.isEqual()) {
                                    //Good, this is really and exactly the to comment line,
                                    // shift it into position 1 indexed.
                                    newToLines.add(toTetrisLine.getStartLine() + 1);
                            }
                        }
                    }
                    if (checkFromMap) {
                        final List<TetrisLine> tetrisLines = fromTetrisMap.get(frxRev);
                        if (tetrisLines == null) continue SKIP; //skip this comment line.
                        if (tetrisLines.isEmpty()) {
                            //handle deletions
                            newFromLines.add(line);
                        } else {
                            //Translate the comment's line to the line in the 'from' revision so we know where to display it.
                            final TetrisLine fromTetrisLine = tetrisLines.get(line - 1);
                            // If this TetrisLine has a start and a length of 'one liner', we are in good shape.
                            if (fromTetrisLine.isEqual()) {
                                //Good, this is really and exactly the from comment line,
                                // shift it into position 1 indexed.
                                newFromLines.add(fromTetrisLine.getStartLine() + 1);
                            }
                        }
                    }
                }

                if (checkToMap) {
                    int toGutterLine = commentLines.last();
                    if (toTetrisMap.get(frxRev) != null) {
                        if (newToLines.isEmpty()) {
                            toGutterLine = toTetrisMap.get(frxRev).get(commentLines.last() - 1).getEndLine() + 1;
                        } else {
                            // the last new start line is really the gutter line.
                            toGutterLine = newToLines.last();
                        }
                    }
                    final GutterComment toGutterComment = new GutterComment(newToLines, toFrxRevision, icrd, toGutterLine);
                    gutterComments.add(toGutterComment);
                    checkFromMap = false;  //don't check from map for comments that are added in diff
                }

                if (checkFromMap) {
                    // Same gutter-line rule as the to side, applied to the from grid.
                    int fromGutterLine = commentLines.last();
                    if (fromTetrisMap.get(frxRev) != null) {
                        if (newFromLines.isEmpty()) {
                            fromGutterLine = fromTetrisMap.get(frxRev).get(commentLines.last() - 1).getEndLine() + 1;
                        } else {
                            fromGutterLine = newFromLines.last();
                        }
                    }

                    final GutterComment fromGutterComment = new GutterComment(newFromLines, fromFrxRevision, icrd, fromGutterLine);
                    gutterComments.add(fromGutterComment);
                }

            }
        }
    }

    public InlineCommentDetailDO getIcDOFromComment(Comment comment) {
        // Returns null until comments have been mapped.
        return icCommentMap == null ? null : icCommentMap.get(comment);
    }


    /**
     * Reads icCommentMap directly, so it needs mapInlineComments to have run; the same holds for
     * the other line lookups below.
     */
    public List<InlineCommentDetailDO> getFromCommentsOnLine(int line) {
        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
            if (rcdo.isLastFromLine(line)) {
                commentDetails.add(rcdo);
            }
        }

        return commentDetails;
    }

    public List<InlineCommentDetailDO> getToCommentsOnLine(int line) {
        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
            if (rcdo.isLastToLine(line)) {
                commentDetails.add(rcdo);
            }
        }
        return commentDetails;
    }

    public List<InlineCommentDetailDO> getToCommentsOnLastLine(int line) {
        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
            // Matches on the exact last to-side gutter line.
            if (rcdo.getLastTo() == line) {
                commentDetails.add(rcdo);
            }
        }
        return commentDetails;
    }

    public List<InlineCommentDetailDO> getFromCommentsOnLastLine(int line) {
        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
            if (rcdo.getLastFrom() == line) {
                commentDetails.add(rcdo);
            }
        }
        return commentDetails;
    }

    /**
     * Works only when both sides span the same distance and leave at least one line strictly
     * between start and end. The to side is used when endTo is not -1. Example: to 10..14 and from
     * 20..24 return visible comments whose last to line is 11, 12 or 13.
     */
    public List<InlineCommentDetailDO> getAllCommentsBetweenLines(int startTo, int startFrom, int endTo, int endFrom) {
        List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();

        if (((endTo - startTo) == (endFrom - startFrom)) && (endTo - startTo) > 1) {
            if (endTo != -1) {
                for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
                    int lastTo = rcdo.getLastTo();
                    if (lastTo != -1 && lastTo > startTo && lastTo < endTo && rcdo.isVisible()) {
                        commentDetails.add(rcdo);
                    } else {
                        for (int k = startTo + 1; k < endTo; k++) {
                            rcdo.isLastToLine(k);
                        }
                        for (int k = startFrom + 1; k < endFrom; k++) {
                            rcdo.isLastFromLine(k);
                        }
                    }
                }
            } else if (endFrom != -1) {
                for (InlineCommentDetailDO rcdo : icCommentMap.values()) {
                    int lastFrom = rcdo.getLastFrom();
                    if (lastFrom != -1 && lastFrom > startFrom && lastFrom < endFrom && rcdo.isVisible()) {
                        commentDetails.add(rcdo);
                    } else {
                        for (int k = startTo + 1; k < endTo; k++) {
                            rcdo.isLastToLine(k);
                        }
                        for (int k = startFrom + 1; k < endFrom; k++) {
                            rcdo.isLastFromLine(k);
                        }
                    }
                }
            }
        }
        return commentDetails;
    }

    /**
     * The stored last lines are reduced by one before comparing with the pair's line numbers; a
     * to-side match needs no visibility, while a from-side match also requires the comment to be
     * visible.
     */
    private List<InlineCommentDetailDO> getCommentsAfterLine(LinePair.Line to, LinePair.Line from) {
        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO icdo : icCommentMap.values()) {
            int lastTo = icdo.getLastTo() - 1;
            int lastFrom = icdo.getLastFrom() - 1;
            if ((lastTo != -1 && to != null && lastTo > to.getLineNumber()) ||
                    (lastFrom != -1 && from != null && lastFrom > from.getLineNumber() && icdo.isVisible())) {
                commentDetails.add(icdo);
            }
        }
        return commentDetails;
    }

    @Deprecated
    public List<InlineCommentDetailDO> getFromOnlyComments() {

        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO icdo : icCommentMap.values()) {
            if (icdo.isFromOnly()) {
                commentDetails.add(icdo);
            }
        }
        return commentDetails;
    }

    @Deprecated
    public List<InlineCommentDetailDO> getToOnlyComments() {

        final List<InlineCommentDetailDO> commentDetails = new ArrayList<InlineCommentDetailDO>();
        for (InlineCommentDetailDO icdo : icCommentMap.values()) {
            if (icdo.isToOnly()) {
                commentDetails.add(icdo);
            }
        }
        return commentDetails;
    }

    public List<InlineCommentDetailDO> getInlineCommentDetails() {
        return inlineCommentDetails;
    }

    /**
     * Orders by creation time ascending, comparing the long values directly rather than
     * subtracting and narrowing to int.
     */
    public static class OldestFirstComparator implements Comparator<InlineCommentDetailDO> {

        public static final OldestFirstComparator INSTANCE = new FRXDO.OldestFirstComparator();

        @Override
        public int compare(InlineCommentDetailDO o1, InlineCommentDetailDO o2) {
            long a = o1.getCommentDO().getCreateDate().getTime();
            long b = o2.getCommentDO().getCreateDate().getTime();
            if (a > b)
                return 1;
            else if (a < b)
                return -1;
            else
                return 0;
        }
    }

    public int getTotalCommentCount() {
        // Counted once through the comment manager and cached for the life of this object.
        if (commentCount == null) {
            commentCount = DefaultCommentManager.getInstance().comments(frx).where(DiscussionClauses.visibleToAll()).count();
        }
        return commentCount;
    }

    public  int getTotalUnreadCommentCount() {
        if (unreadCommentCount == null) {
            // Users who cannot comment on the review, or a missing review, always get zero unread.
            if (getReview() == null || !getReview().checkUserCanComment(currentUser))
                unreadCommentCount = 0;
            else
                unreadCommentCount = DefaultCommentManager.getInstance().comments(frx).where(DiscussionClauses.and(DiscussionClauses.visibleToAll(), DiscussionClauses.unread(currentUser))).count();
        }
        return unreadCommentCount;
    }


    public List<FRXCommentDO> getFrxComments() {
        // Built once, with the same draft and deletion filtering as inline comments.
        if (frxComments == null) {
            frxComments = new ArrayList<FRXCommentDO>();
            for (FRXComment rcomment : frx.getFrxComments()) {
                //filter out other user's draft comments
                if ((rcomment.isDraft() && !rcomment.getComment().getUser().equals(currentUser)) || rcomment.isDeleted()) {
                    continue;
                }
                final FRXCommentDO rcdo = new FRXCommentDO(unreadManager, currentUser,  currentPrincipal, rcomment);
                frxComments.add(rcdo);
            }
        }
        return frxComments;
    }

    public List<Comment> getUserVisibleComments() {

        // Not cached: each call queries the comment manager again.
        return DefaultCommentManager.getInstance().comments(getFrx()).where(DiscussionClauses.visibleTo(getCurrentUser())).collect();
    }

    public boolean isHasComments() {
        // Needs icCommentMap, so comment mapping must have run first.
        return !icCommentMap.isEmpty() || !getFrxComments().isEmpty();
    }


    public boolean getCanProvideAnnotatedFileHistory() {
        return source.isAvailable() && source.isDirectoryBrowseCapable();
    }

    public RevInfoDO getRevInfoDO() {
        return annotatedFileHistory.getRevInfoDO();
    }


    public List<InlineCommentDetailDO> getCommentsAfterLastLine() throws Exception {

        // Uses the last mapped diff line as the reference point; getLines must return a non-empty
        // list here.
        final LinePair lastLinePair = getLines().getLast().getLinePair();
        return getCommentsAfterLine(lastLinePair.getTo(), lastLinePair.getFrom());
    }

    public boolean isNoChange() throws Exception {
        // A text file whose diff maps to no lines counts as unchanged.
        return isDisplayDiff() && (getLines() == null || getLines().isEmpty());
    }

    public DiffDO getDiffDO() {
        if (diffDO == null)
            diffDO = new DiffDO(this);
        return diffDO;
    }

    /**
     * Clears the cached diff, lines and whole-file flag; the printer cache is cleared separately
     * by the option setters.
     */
    public void resetDiff() {
        diffDO = null;
        lines = null;
        wholeFile = null;
    }

    /**
     * Lines are comments mapped back to the diff and ready to be displayed on the diff in the UI.
     *
     * @return a list of LineDO's for this FRXDO
     * @throws Exception
     */
    public LinkedList<LineDO> getLines() throws Exception {
        if (lines == null) {
            lines = getDiffDO().mapCommentsToDiff();
        }
        return lines;
    }

    public DiffPrinter getDiffPrinter() throws Exception {
        // Instances built without content fetching never produce a printer.
        if (!allowContentFetch)
            throw new UnsupportedOperationException("This FRXDO is not allowed to fetch it's content");

        // Built only for text files and reused until an option setter clears it; for non-text
        // files this stays null.
        if (diffPrinterCache == null && isDisplayDiff()) {
            diffPrinterCache = source.getDiffPrinter(contentManager, frx,
                    getFromRevision(), getToRevision(), getKeywordOpts(), getDiffOption(), getDiffContext());
        }
        return diffPrinterCache;
    }

    private int getPluginGuttersCount() throws Exception {
        // With content fetching the built printer's gutters are counted; otherwise they are
        // derived from the two revisions and the options without fetching content.
        if (allowContentFetch) {
            DiffPrinter diffPrinter = getDiffPrinter();
            return diffPrinter != null ? diffPrinter.getPluginGutters().size() : 0;
        }
        return DiffPrinter.getPluginGutters(getFromRevision(), getToRevision(), getDiffOption()).size();
    }

    private HunkList getHunkList(FRXRevision from, FRXRevision to) throws Exception {
        CrucibleRevision fromRev = from == null ? null : from.getRevision();
        CrucibleRevision toRev = to == null ? null : to.getRevision();
        // Null revisions are passed through to the source, which builds the hunks under the
        // current keyword, diff and context options.
        return source.getHunkList(contentManager, frx, fromRev, toRev, getKeywordOpts(), getDiffOption(), getDiffContext());
    }

    public void setSideBySide(boolean sideBySide) {
        this.sideBySide = sideBySide;
        diffPrinterCache = null; // invalidate
    }

    public boolean isReadStatusModifiable() {

        // you can change the read status of a file as long as you're a commenter on the review
        return getReview().checkUserCanComment(currentUser);
    }

    public List<FRXRevision> getFrxRevisions() {
        return frx.getFrxRevisions();
    }

    public int getFrxRevisionsCount() {
        return getFrxRevisions().size();
    }

    public boolean isShowBlame() {
        // Blame needs a repository source whose configuration stores diffs.
        return isRepositorySource() && isStoreDiffs();
    }


    public Path getTruncatedToRevisionParentPath() {
        final Path path = getToRevision().getFePath();
        final String basename = path.getName();
        // Example: basename "Foo.java" (8 chars) leaves 32 characters for the abbreviated parent
        // path.
        return path.getParent().abbreviate(MAX_TRUNCATED_PATH_LENGTH - basename.length());
    }

    public Set<String> getAllAuthorNames() {
        // A set, so an author with several revisions of the file appears once.
        Set<String> authors = new HashSet<String>();
        for (CrucibleRevision fr : getFrx().getCrucibleRevisions()) {
            authors.add(fr.getAuthorName());
        }
        return authors;
    }

    public Set<String> getRevisionStrings() {
        Set<String> revisions = new HashSet<String>();
        for (CrucibleRevision fr : getFrx().getCrucibleRevisions()) {
            revisions.add(fr.getRevision());
        }
        return revisions;
    }

}
