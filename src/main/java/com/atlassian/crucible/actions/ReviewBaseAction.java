/*
 * Backs review pages with state for one review, found either by database id or by project key and
 * number, which the other review getters read through getReview. Most getters cache their first
 * result in a field for the life of the action, so drafts, patches, participant, metrics config
 * and display objects reflect the review as first read. Issue checks share one query context and
 * one error flag: the first failed lookup sets the flag, and from then on the comment listing
 * stops looking issues up. File revisions flow from the review into a navigation list, then into a
 * sorted list, then into display objects cached per revision.
 */
package com.atlassian.crucible.actions;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CustomFieldList;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.Wrapper;
import com.evbevex.crucible.util.WrappingIterator;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.crucible.view.FRXNavList;
import com.evbevex.crucible.view.ParticipantStats;
import com.evbevex.crucible.view.PatchListDO;
import com.evbevex.crucible.view.ReviewDO;
import com.evbevex.crucible.view.ReviewsToDo;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.evbevex.crucible.model.discussion.DiscussionClauses.and;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.author;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.deleted;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.draft;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.hasJira;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.not;
import static com.evbevex.crucible.model.discussion.DiscussionClauses.visibleToAll;
import static com.google.common.base.Preconditions.checkNotNull;

public class ReviewBaseAction extends BaseAction {
    /**
     * Passed to ReviewsToDo.forCurrentUser in getReviewsToDo as its count argument.
     */
    public static final int TODO_PANEL_NUM_REVIEWS = 10;

    /**
     * Set by setReviewid or loaded lazily from the perma key in getReview; stays null while
     * neither has produced a review.
     */
    private Review review;
    private String permaKeyProject;
    private int permaKeyNumber;
    private MetricsConfig metricsConfig;
    private List<Patch> reviewPatches;
    private List<CrucibleRevision> uploadedCruRevs;
    private ReviewsToDo reviewsTodo;
    /**
     * Display objects keyed by file revision, filled by makeFRXDO and never cleared, so each
     * revision is built at most once per action.
     */
    private Map<FileRevisionExtraInfo, FRXDO> frxDOs = new HashMap<FileRevisionExtraInfo, FRXDO>();
    private ReviewDO reviewDO;

    /**
     * Linking comments to issues needs the same permission as modifying the review's files.
     */
    protected boolean hasJiraLinkPermission() {
        return canModFiles();
    }

    /**
     * List all Comments whose linked JIRA issues are not resolved.
     * Once connecting to JIRA has failed, no further comments are added.
     *
     * @return List<Comment> - A List of {@link com.evbevex.crucible.model.Comment Comments} which have subtasks
     *         which are in an unresolved state. May be empty, but never <code>null</code>.
     */
    public List<Comment> getCommentsWithUnresolvedSubtasks()
    {
        // Only comments visible to everyone are visited. Once errorConnectingToJira is set, later
        // comments are skipped without a lookup. Example: comments A, B and C each carry an issue
        // key; A's issue has no resolution and is added, B's lookup reports an exception and sets
        // the flag, and C is never looked up.
        final List<Comment> commentsWithUnresolvedSubtasks = new ArrayList<Comment>();
        commentManager
                .comments(getReview())
                .where(visibleToAll())
                .prune()
                .visit(new CommentOperator()
                {
                    @Override
                    public void operate(Comment comment)
                    {
                        final String issueKey = comment.getJiraIssueKey();
                        // Comments without an issue key are skipped, and an issue that comes back
                        // null counts as resolved, so it is not listed.
                        if (!errorConnectingToJira && !StringUtils.isEmpty(issueKey) && !isResolvedOrUnreachable(issueKey))
                            commentsWithUnresolvedSubtasks.add(comment);
                    }
                });
        return commentsWithUnresolvedSubtasks;
    }

    private boolean isResolvedOrUnreachable(final String issueKey)
    {
        // The credentials-required callback does nothing and leaves the flag unset; any other
        // exception sets errorConnectingToJira for the rest of this action.
        JiraIssue issue = jiraIssueService.getJiraIssue(issueKey, getQueryContext(), new RemoteExceptionHandler()
        {
            @Override
            public void acceptCredentialsRequired(final JiraServer jiraServer, final CredentialsRequiredException cre)
            {
            }

            @Override
            public void acceptException(final JiraServer jiraServer, final Exception e)
            {
                errorConnectingToJira = true;
            }
        });
        // A null issue is treated like a resolved one, so a failed fetch never counts as
        // unresolved.
        return issue == null || issue.getResolution() != null;
    }

    public boolean hasCommentsWithUnresolvedSubtasks()
            throws IOException, CredentialsRequiredException, RemoteJiraException
    {
        boolean atLeastOneUnresolved = false;
        // Unlike the listing method, this query takes every non-deleted comment that has an issue
        // link, whatever its visibility, and it keeps looking up issues even after the error flag
        // is set.
        final List<Comment> comments = commentManager
                .comments(getReview())
                .where(
                        and(
                                not(deleted()),
                                hasJira()
                        ))
                .collect();
        for (Comment comment : comments)
        {
            if (!isResolvedOrUnreachable(comment.getJiraIssueKey()))
            {
                atLeastOneUnresolved = true;
                // Stops at the first unresolved issue, so the issues of the remaining comments are
                // not fetched.
                break;
            }
        }
        return atLeastOneUnresolved;
    }

    public boolean isErrorConnectingToJiraServer()
    {
        return errorConnectingToJira;
    }

    /**
     * Never reset once set, so one failed lookup marks the whole action as having lost contact
     * with the server.
     */
    private boolean errorConnectingToJira = false;

    public Review getReview() {
        // Only the perma key path loads lazily, so the key setters must run before the first call.
        // If the key is empty or no review matches, review stays null and the lookup is tried
        // again on the next call.
        if (review == null && !StringUtils.isEmpty(permaKeyProject))
            setReview(reviewManager.getReviewByPermaId(new PermaIdKey(permaKeyProject, permaKeyNumber)));
        return review;
    }

    public ReviewDO getReviewDO() {
        // Built once from the review as first read; later changes to the review do not reach it.
        if (reviewDO == null)
            reviewDO = new ReviewDO(getReview(), getPrincipal(), jiraIssueService);
        return reviewDO;
    }

    @Override
    public Project getProject() {
        // Null when no review is loaded, and getQueryContext hands that null on to its builder.
        return getReview() != null ? getReview().getProject() : null;
    }

    public String getRepoName() {
        if (getReview() != null) {
            // Prefers the review's own default source and falls back to the project's default
            // repository; with no review the result is an empty string, not null.
            return getReview().getDefaultSource() != null ? getReview().getDefaultSource() : getReview().getProject().getDefaultRepositoryName();
        } else {
            return "";
        }
    }

    protected ContentManager getContentManager() {
        return contentManager;
    }

    //struts setter - finds the review using a common "Review" database id
    public void setReviewid(Integer id) {
        // Replaces any review already held, and once set, getReview no longer consults the perma
        // key.
        setReview(reviewManager.getReviewById(id));
    }

    //struts getter - returns the database id of the review
    public Integer getReviewid() {
        if (review != null) {
            return review.getId();
        } else {
            return null;
        }
    }

    public String getPermaKeyProject() {
        return permaKeyProject;
    }

    public void setPermaKeyProject(final String permaKeyProject) {
        this.permaKeyProject = permaKeyProject;
    }

    public int getPermaKeyNumber() {
        return permaKeyNumber;
    }

    public void setPermaKeyNumber(final int permaKeyNumber) {
        this.permaKeyNumber = permaKeyNumber;
    }

    private void setReview(Review review) {
        this.review = review;
    }

    public String getPermaId() {
        if (review != null) {
            return review.getPermaId();
        } else {
            return null;
        }
    }

    /**
     * Lazily builds the {@link QueryContext} for the project of this review.
     */
    protected QueryContext getQueryContext()
    {
        // Built once per action from the review's project; every issue lookup in this action
        // shares it.
        if (queryContext == null)
        {
            final QueryContextImpl.Builder builder = QueryContextImpl.Builder.newInstance(jiraServerService).project(getProject());
            queryContext = builder.build();
        }
        return queryContext;
    }

    protected JiraIssue resolveSubtask(JiraIssue subtask)
            throws CredentialsRequiredException, IOException, RemoteJiraException
    {
        // Only subtasks are accepted; any other issue raises IllegalStateException before the
        // server is contacted.
        if (!subtask.isSubTask())
        {
            throw new IllegalStateException(String.format("%s is not a subtask", subtask.getKey()));
        }

        // checkNotNull throws NullPointerException with this message when the server has no
        // subtask configuration.
        final JiraServer.SubtaskConfiguration subtaskConfiguration = checkNotNull(subtask.getJiraServer().getSubtaskConfiguration(),
                "Your JIRA Application Link is not configured for subtask creation.");
        final int operationId = subtaskConfiguration.getSubtaskResolutionActionId().intValue();
        final ListMultimap<String, String> params = ArrayListMultimap.create();
        final long resolutionId = subtaskConfiguration.getSubtaskResolutionId();
        // The resolution travels as a multimap entry, so a resolution id of 5 gives params holding
        // resolution mapped to the single value "5".
        params.put(P_RESOLUTION, Long.toString(resolutionId));

        // Runs the configured resolution transition on the issue and returns the same object that
        // was passed in.
        subtask.transitionIssue(operationId, params);
        return subtask;
    }

    private static final String P_RESOLUTION = "resolution";

    private QueryContext queryContext;

    /**
     * Adapts makeFRXDO to WrappingIterator, applying one allowContentFetch setting to every
     * revision it wraps.
     */
    public class FRXWrapper implements Wrapper<FileRevisionExtraInfo, FRXDO> {
        private final boolean allowContentFetch;

        public FRXWrapper(final boolean allowContentFetch) {
            this.allowContentFetch = allowContentFetch;
        }

        public FRXDO wrap(FileRevisionExtraInfo frx) {
            return makeFRXDO(frx, allowContentFetch);
        }
    }

    public Iterator<FRXDO> getEmptyFRXs() {
        List<FileRevisionExtraInfo> frxs = getSortedFrxs();
        // Removes null entries in place from the cached sorted list, so later callers of
        // getSortedFrxs also get the list without them.
        frxs.removeAll(Collections.singleton(null));
        return new WrappingIterator<FileRevisionExtraInfo, FRXDO>(frxs.iterator(), new FRXWrapper(false));
    }

    private Iterator<FRXDO> getUnsortedEmptyFRXs() {
        // Feeds the review's revisions in their stored order into the navigation list, with
        // content fetching turned off.
        return new WrappingIterator<FileRevisionExtraInfo, FRXDO>(getReview().getFrxs().iterator(), new FRXWrapper(false));
    }

    private FRXNavList navList;
    private List<FileRevisionExtraInfo> sortedFrxs;

    private List<FileRevisionExtraInfo> getSortedFrxs() {
        // Derived from the navigation list, so its order is the order that getFrxNavList produces.
        if (sortedFrxs == null)
            sortedFrxs = FRXManager.filterNodesForFrxs(getFrxNavList().getNavList());

        return sortedFrxs;
    }

    public FRXNavList getFrxNavList() {
        if (navList == null)
            navList = new FRXNavList(getUnsortedEmptyFRXs(), sourceFactory, getPrincipal());

        return navList;
    }

    private ReviewParticipant participant;

    public ReviewParticipant getParticipant() {
        // A null participant, as for a user not in the review, is not cached and is looked up
        // again on every call.
        if (participant == null)
            participant = getReview().getParticipant(getCurrentUser());

        return participant;
    }

    /**
     * Counts the files (not directories) of the review that the current participant has not completed.
     *
     * @return a count
     */
    public int getIncompleteFileFrxCount() {
        ReviewParticipant participant = getParticipant();
        if (participant == null) {
            return 0;
        }
        final Set<FileRevisionExtraInfo> incompleteFrxs = new HashSet<FileRevisionExtraInfo>();
        // A set is used, so a revision listed twice counts once. Example: five revisions, one of
        // them a directory and two of them in the participant's completed set, leave two
        // incomplete files.
        incompleteFrxs.addAll(getReview().getFrxs()); // add all
        incompleteFrxs.removeAll(participant.getCompletedFrxs());   // remove mine

        int incompleteCount = 0;
        for (FileRevisionExtraInfo incompleteFrx : incompleteFrxs) {
            if (!incompleteFrx.isDir()) {
                incompleteCount++;
            }
        }
        return incompleteCount;
    }//getIncompleteFileFrxCount()

    ////////////////////////// Metrics ///////////////////////////

    public MetricsConfig getMetricsConfig() {
        // Cached only once a config is found; a review without a metrics version yields null and
        // is read again on each call.
        if (metricsConfig == null) {
            final Integer metricsVersion = getReview().getMetricsVersion();
            if (metricsVersion != null) {
                metricsConfig = MetricsManager.INSTANCE.getConfig(metricsVersion);
            }
        }
        return metricsConfig;
    }

    /**
     * Replaces the fields of dest with the non-empty request parameters named by the given field definitions.
     *
     * @param dest the field list to fill
     * @param fields the field definitions to look up
     */
    protected void addFields(CustomFieldList dest, final Map<String, FieldDefinition> fields) {
        // Clearing first means a field whose parameter is missing or empty is dropped rather than
        // kept. Example: with definitions a and b, and parameters a=3 and an empty b, the list
        // ends up holding only a.
        dest.clearFields();
        for (FieldDefinition fd : fields.values()) {
            String val = getParameter(fd.getName());
            if (!StringUtils.isEmpty(val)) {
                dest.addField(fd.makeCustomField(val));
            }
        }
    }

    /**
     * @return the comment fields of a valid metrics config, otherwise an empty collection
     */
    public Collection<FieldDefinition> getCommentFields() {
        final MetricsConfig mc = getMetricsConfig();
        // A missing or invalid config yields a new empty set, so callers can iterate without a
        // null check.
        return (mc != null && mc.isValid()) ? mc.getCommentFields().values() : new HashSet<FieldDefinition>();
    }

    public Collection<FieldDefinition> getReviewFields() {
        final MetricsConfig mc = getMetricsConfig();
        return (mc != null && mc.isValid()) ? mc.getReviewFields().values() : new HashSet<FieldDefinition>();
    }

    ////////////////////////// Metrics End ///////////////////////////

    public List getStates() {
        // Wrapped read-only, so callers cannot change the list through this view.
        return Collections.unmodifiableList(StateManager.INSTANCE.getStates());
    }

    ////////////////////////// Permissions ///////////////////////////

    public boolean isWritable() {
        return getReview().checkWriteAccess(getCurrentUser());
    }

    public boolean isCommentingAllowed() {
        return getReview().checkUserCanComment(getCurrentUser());
    }

    public boolean isReviewer() throws DbException {
        return getReview().isReviewer(getCurrentUser());
    }

    public boolean isActiveReviewer() throws DbException {
        return getReview().isUncompletedParticipant(getCurrentUser());
    }

    public boolean isCompletedReviewer() throws DbException {
        return getReview().isCompletedParticipant(getCurrentUser());
    }

    public boolean isAuthor() throws DbException {
        return getReview().isAuthor(getCurrentUser());
    }

    public boolean isModerator() throws DbException {
        return getReview().isModerator(getCurrentUser());
    }

    public boolean isFileModifiable() {
        // False for any review in a closed meta state, whatever the user's permissions.
        return !getReview().getState().isClosedMetaState() && canModFiles();
    }

    public boolean canSummarize() {
        // Both the review's state and the summarize action check must pass.
        return getReview().getState().getStateType() == StateManager.States.SUMMARIZE_STATE
                && ReviewUtil.canDoReviewAction(UserActionManager.ACTION_SUMMARIZE, getReview());
    }

    protected boolean canModFiles() {
        return permissionManager.canEffectivePrincipalDoReviewAction(getReview(), UserActionManager.Action.ACTION_MOD_FILES);
    }

    public boolean isCreator() throws DbException {
        return getReview().isCreator(getCurrentUser());
    }

    /**
     * @return true if all the active reviewers have completed their review.
     */
    public boolean isReviewsComplete() {
        // Also true for a review that has no active reviewers at all.
        return getReview().getCountActiveReviewers() == 0;
    }

    public boolean isClosed() {
        return getReview().getState().isClosedState();
    }

    ////////////////////////// Permissions End ///////////////////////////

    public List<Comment> getViewableComments() {
        List<Comment> vc = new ArrayList<Comment>();
        for (Comment comment : getReview().getComments()) {
            // Visibility is checked for the current user, one comment at a time.
            if (comment.isVisible(getCurrentUser())) {
                vc.add(comment);
            }
        }
        return vc;
    }

    public List<FRXComment> getFrxComments() {
        List<FRXComment> fcs = new ArrayList<FRXComment>();
        for (FRXComment fc : commentManager.getFrxComments(getReview())) {
            if (fc.isVisible(getCurrentUser())) {
                fcs.add(fc);
            }
        }
        return fcs;
    }

    ////////////////////////// Comments ///////////////////////////

    private List<Comment> myDraftComments = null;

    public List<Comment> getMyDraftComments() {
        // Holds the current user's drafts that are not deleted, kept read-only for the life of the
        // action.
        if (myDraftComments == null)
            myDraftComments = Collections.unmodifiableList(
                    commentManager.comments(getReview())
                            .where(and(draft(getCurrentUser()), not(deleted())))
                            .collect());

        return myDraftComments;
    }

    public int getMyDraftCommentCount() {
        return getMyDraftComments().size();
    }

    /**
     * -1 marks a count not yet taken; a real count is never negative, so the marker cannot clash
     * with one.
     */
    private int otherDraftComments = -1;

    public int getOtherDraftCommentCount() {
        // Counts the non-deleted drafts of every author except the current user.
        if (otherDraftComments == -1)
            otherDraftComments = commentManager.comments(getReview())
                    .where(
                            and(
                                    draft(),
                                    not(deleted()),
                                    not(author(getCurrentUser()))))
                    .count();
        return otherDraftComments;
    }

    ////////////////////////// Comments ///////////////////////////

    public HashMap getParticipantStats() {
        return new ParticipantStats(getReview()).getParticipantStats();
    }

    ////////////////////////// User Preferences ///////////////////////////

    public boolean isSideBySide() {
        return getUserPreferences().isSideBySide();
    }

    public boolean isSoftWrap() {
        return getUserPreferences().isSoftWrap();
    }

    ////////////////////////// User Preferences ///////////////////////////

    public FRXDO makeFRXDO(FileRevisionExtraInfo frx, boolean allowContentFetch) {
        // Cached by revision alone, so the first call for a revision decides its settings, and a
        // later call with another allowContentFetch gets the same object back. Side-by-side and
        // soft-wrap come from the current user's preferences.
        FRXDO frxDO = frxDOs.get(frx);
        if (frxDO == null) {
            String keywordOpts = null;//TODO get keywords
            frxDO = getContentManager().makeFRXDO(frx, getPrincipal(), getCurrentUser(), keywordOpts, isSideBySide(), isSoftWrap(), allowContentFetch);
            frxDOs.put(frx, frxDO);
        }
        return frxDO;
    }

    public List<Patch> getPatches() {
        if (reviewPatches == null)
            reviewPatches = PatchManager.findReviewPatches(getReview());

        return reviewPatches;
    }

    public PatchListDO getPatchDOs() {
        // Built anew on each call over the cached patch list.
        return new PatchListDO(getPatches(), getPrincipal(), sourceFactory);
    }

    public List<CrucibleRevision> getUploadFiles() {
        if (uploadedCruRevs == null)
            uploadedCruRevs = FileRevisionManager.getRevisions("UPLOAD:" + getReview().getId());
        return uploadedCruRevs;
    }

    /**
     * @return timezone, according to user preferences and the current user
     */
    public TimeZone getTimeZoneForAction() {
        return effectiveUserProvider.getEffectiveTimezone();
    }

    public ReviewsToDo getReviewsToDo() {
        if (reviewsTodo == null)
            reviewsTodo = ReviewsToDo.forCurrentUser(effectiveUserProvider, reviewManager, TODO_PANEL_NUM_REVIEWS);

        return reviewsTodo;
    }

    @Resource(name = "contentManager")
    private ContentManager contentManager;

    @Resource(name = "eventPublisher")
    protected EventPublisher eventPublisher;

    @Autowired
    protected JiraIssueService jiraIssueService;

    @Autowired
    private JiraServerService jiraServerService;

    @Autowired
    protected CommentManager commentManager;

    @Autowired
    protected PermissionManager permissionManager;

    public boolean getHasSeenSnippetRewrite() {
        // Boolean.TRUE.equals makes a missing or non-Boolean attribute read as false.
        return Boolean.TRUE.equals(getAttribute("snippet-rewrite-pass"));
    }
}
