/*
 * Exposes review operations to plugins and remote callers: creating reviews from request data,
 * patches, snippets or changesets, adding and removing review items and revisions, managing
 * comments and reviewers, changing state, and running filtered queries. Most methods that change
 * state follow the same path inside txTemplate.execute: resolve the review, item or comment by
 * perma id, check the effective user's permission (and for edits, that the review is draft or
 * open), change the model, then convert the result to SPI data through buildReviewData,
 * buildReviewItemData or the comment builders. Checked exceptions raised inside a transaction
 * callback are wrapped in RuntimeWrappedException and unwrapped after execute returns, so callers
 * still see the declared checked types. Several operations that attach revisions do so inside
 * reviewLockManager.withReviewLock.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.actions.ReviewLockManager;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelper;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelperFactory;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentStats;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.CustomFieldData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemAttibutes;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.PatchData;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.rpc.util.MetricsUtil;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SnippetManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.notification.ReviewReminderNotificationEvent;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.WithDisposer;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * API Service for interacting with reviews and review items.
 */
@Component("reviewService")
@AvailableToPlugins(ReviewService.class)
@WithDisposer
public class DefaultReviewService implements ReviewService {
    /**
     * Runs the TxCallback bodies below; most methods that change state go through it, while
     * deleteReview and the plain read methods call the managers directly.
     */
    private final TxTemplate txTemplate;
    /**
     * Source of the acting user and principal; every permission check, authorship test and
     * visibility filter in this class asks it again through getEffectiveUser or
     * getEffectivePrincipal instead of keeping the user in a field.
     */
    private final EffectiveUserProvider effectiveUserProvider;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final UnreadManager unreadManager;
    private final SourceFactory sourceFactory;
    private final ContentManager contentManager;
    private final SnippetManager snippetManager;
    private final NotificationManager notificationManager;
    private final WikiRenderer renderer;
    private final SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;
    private final ReviewManager reviewManager;
    private final JiraIssueService issueService;
    private final JiraServerService jiraServerService;
    /**
     * Created in the constructor rather than injected, and used only by doSearchAndSetAnchor to
     * match a patch against a single candidate repository.
     */
    private final PatchAnchorHelper patchAnchorHelper;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final CommentManager commentManager;
    private final EventPublisher eventPublisher;
    private final CrucibleChangeSetsHelperFactory crucibleChangeSetsHelperFactory;
    /**
     * Provides withReviewLock; createReviewFromChangeSets, addChangesetsToReview,
     * addReviewRevisions and addReviewItemRevisions run their revision-attaching loops inside it.
     */
    private final ReviewLockManager reviewLockManager;

    /**
     * Spring injects every collaborator through this constructor; each is stored as given, and
     * PatchAnchorHelper is the only object created here.
     */
    @Autowired
    public DefaultReviewService(TxTemplate txTemplate,
            EffectiveUserProvider effectiveUserProvider,
            ProjectManager projectManager, UserManager userManager, UnreadManager unreadManager,
            SourceFactory sourceFactory, ContentManager contentManager, SnippetManager snippetManager,
            NotificationManager notificationManager, WikiRenderer renderer, SPIUtils spiUtils,
            SPIUserUtils spiUserUtils, ReviewManager reviewManager, JiraIssueService issueService,
            JiraServerService jiraServerService,
            CommitterUserMappingManager committerUserMappingManager,
            CommentManager commentManager, EventPublisher eventPublisher,
            CrucibleChangeSetsHelperFactory crucibleChangeSetsHelperFactory,  ReviewLockManager reviewLockManager) {
        this.txTemplate = txTemplate;
        this.effectiveUserProvider = effectiveUserProvider;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.unreadManager = unreadManager;
        this.sourceFactory = sourceFactory;
        this.contentManager = contentManager;
        this.snippetManager = snippetManager;
        this.notificationManager = notificationManager;
        this.renderer = renderer;
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
        this.reviewManager = reviewManager;
        this.issueService = issueService;
        this.jiraServerService = jiraServerService;
        this.committerUserMappingManager = committerUserMappingManager;
        this.commentManager = commentManager;
        this.eventPublisher = eventPublisher;
        this.crucibleChangeSetsHelperFactory = crucibleChangeSetsHelperFactory;
        this.reviewLockManager = reviewLockManager;

        patchAnchorHelper = new PatchAnchorHelper();
    }

    /**
     * Returns the acting user; callers such as deleteReview, getFilteredReviews and addReviewers
     * test the result for null before relying on it.
     */
    private User getEffectiveUser() {
        return effectiveUserProvider.getEffectiveUser();
    }

    private Principal getEffectivePrincipal() {
        return effectiveUserProvider.getEffectivePrincipal();
    }

    /**
     * Validates and creates the review through createReviewFromReviewData in one transaction and
     * returns summary data only, with no details and no review items.
     */
    public ReviewData createReview(final ReviewData reviewData) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                Review review = createReviewFromReviewData(reviewData);
                return buildReviewData(review, false, false);
            }
        });
    }

    /**
     * Same flow as createReview, but also adds the listed reviewers; the cast holds because
     * buildReviewData with details set to true always builds through DetailedReviewData.Builder.
     */
    public DetailedReviewData createDetailedReview(final DetailedReviewData detailedReviewData) {
        return txTemplate.execute(new TxCallback<DetailedReviewData>() {
            public DetailedReviewData doInTransaction(TransactionStatus status) throws DbException {
                Review review = createReviewFromDetailedReviewData(detailedReviewData);
                return (DetailedReviewData) buildReviewData(review, true, false);
            }
        });
    }

    /**
     * Delegates with a null anchor, which tryAnchorPatch ignores, so anchoring cannot raise
     * PatchAnchorFailedException here; if it still arrives it is logged and rethrown unchecked.
     */
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch) throws ChangeSetContentTooLargeException
    {
        try
        {
            return createReviewFromPatch(reviewData, patch, null);
        }
        catch (PatchAnchorFailedException e)
        {
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }

    /**
     * Creates the review, stores the patch text as an upload, creates a Patch for it, optionally
     * anchors it, and adds every revision of the patch to the review, all in one transaction.
     * Checked exceptions from these steps are wrapped inside the callback. After execute, the
     * wrapper's cause is rethrown as PatchAnchorFailedException or
     * ChangeSetContentTooLargeException when it is one, rethrown as is when unchecked, and
     * otherwise wrapped in a plain RuntimeException.
     */
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch, final AnchorData anchorData)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) {
                    Review review = createReviewFromReviewData(reviewData);
                    try
                    {
                        // The patch is stored as an upload named after the new review, e.g.
                        // "R-5-patch.txt". Anchoring is tried before its revisions are added to
                        // the review.
                        UploadItem ui = UploadManager.createUploadItem(getEffectiveUser(), review.getPermaId() + "-patch.txt", patch, "text/plain", "patch for review " + review.getPermaId());
                        Patch p = PatchManager.createPatch(review, ui);
                        tryAnchorPatch(p, anchorData);
                        PatchReviewCreationHelper.addAllPatchRevsToReview(p, review, getEffectiveUser());
                        return buildReviewData(review, false, false);
                    } catch (SourceException se)
                    {
                        throw new RuntimeWrappedException(se);
                    } catch (IOException ioe)
                    {
                        throw new RuntimeWrappedException(ioe);
                    } catch (PatchException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (PatchAnchorFailedException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeException("Unexpected ReviewContentTooLargeException, shouldn't happen for newly created review", e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            // The order of rethrowCause calls decides what the caller sees: declared checked types
            // first, then unchecked causes unchanged, and only a cause matching none of these,
            // such as an IOException from the upload, reaches the final RuntimeException wrapper.
            rwe.rethrowCause(PatchAnchorFailedException.class);
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Three outcomes: a null anchorData or a null repository leaves the patch unanchored; a
     * repository without a path starts an automatic search through doSearchAndSetAnchor; a
     * repository with a path marks the patch anchored with the caller's path and strip count,
     * which are not checked against the repository.
     */
    private void tryAnchorPatch(Patch p, final AnchorData anchorData)
            throws DbException, IOException, SourceException, PatchAnchorFailedException {
        if (anchorData != null)
        {
            if (anchorData.getAnchorRepository() != null)
            {
                if (anchorData.getAnchorPath() == null) // search for the data
                    doSearchAndSetAnchor(p, anchorData);
                else // use the data provided
                {
                    p.setAnchored(true);
                    p.setAnchorPath(anchorData.getAnchorPath());
                    p.setAnchorSource(anchorData.getAnchorRepository());
                    p.setStripCount(anchorData.getStripCount());
                }
            }
        }
    }

    /**
     * Try to get the best anchor point repository and the strip count for the patch p.
     * @param p - the patch to anchor
     * @param anchorData - the anchor data of the repository to anchor to
     * @throws DbException
     * @throws IOException
     * @throws SourceException
     * @throws PatchAnchorFailedException if the repository is not a fisheye source or the patch cannot be anchored to it
     */
    private void doSearchAndSetAnchor(Patch p, AnchorData anchorData)
            throws DbException, IOException, SourceException, PatchAnchorFailedException
    {
        // The anchor repository is resolved under the effective principal; an unknown or
        // unavailable name fails inside tryGetSource with IllegalArgumentException before the type
        // check below runs.
        Source source = tryGetSource(anchorData.getAnchorRepository());
        if ( !(source instanceof RepositorySource) )
        {
            throw new PatchAnchorFailedException(String.format("Incorrect repository type [%s] for patch anchoring. Patches can only be anchored to Fisheye repositories.", source.getClass().getSimpleName()) ,anchorData);
        }

        // The patch's own content is reached through its patch source, named "PATCH:" plus the
        // patch id, so patch id 17 gives "PATCH:17"; the cast expects that name to resolve to a
        // PatchSource.
        PatchSource patchSource = (PatchSource) tryGetSource("PATCH:" + p.getId());

        // The repository is the only candidate in the list, so the helper either anchors to it or
        // reports failure through worked and errorMsg, which becomes part of the exception message
        // below.
        PatchAnchorHelper.PatchAnchorResult anchorResult = patchAnchorHelper.anchorPatch(contentManager, p, patchSource, Collections.singletonList(source), null);
        if (!anchorResult.worked)
            throw new PatchAnchorFailedException(String.format("Unable to anchor patch [%s] to repository [%s]: " + anchorResult.errorMsg, p.getUploadItem().getOriginalName(), anchorData.getAnchorRepository()), anchorData);
    }

    /**
     * Builds an upload-based review and adds the snippet text as its single file. The file name is
     * normalised first: a null or empty name becomes "filename.txt", a name without a dot such as
     * "java" becomes "filename.java", and a name containing a dot such as "Foo.java" is used
     * unchanged. An IOException while storing the content is rethrown as a RuntimeException.
     */
    public ReviewData createSnippetReview(final ReviewData reviewData, final String snippet, final String filename) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                Review review = createSnippetFromReviewData(reviewData);
                try {
                    String newFilename;
                    if (StringUtils.isEmpty(filename))
                        newFilename = "filename.txt";
                    else if (filename.indexOf('.') == -1)
                        newFilename = "filename." + filename;
                    else
                        newFilename = filename;
                    // addFileToSnippet returns the review to continue with, so the local variable
                    // is reassigned before buildReviewData reads it.
                    review = snippetManager.addFileToSnippet(review, newFilename, snippet, "text/plain", contentManager, null);
                    return buildReviewData(review, false, false);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Resolves the requested changesets, creates the review, then inside the review lock attaches
     * each changeset's revisions as an iteration. While attaching, the title comes from the first
     * changeset with a non-blank commit comment and, for repository sources, the author from the
     * first changeset whose committer maps to a user; each is applied only when the request left
     * the name or author unset. ChangeSetContentTooLargeException travels out of the transaction
     * inside RuntimeWrappedException and is rethrown with its own type.
     */
    public ReviewData createReviewFromChangeSets(final ReviewData reviewData,
                                                 final String repository, final List<ChangesetData> changesets) throws ChangeSetContentTooLargeException {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) 
                {
                    try {
                        // The changesets are resolved before createReviewFromReviewData runs, so a
                        // ChangeSetContentTooLargeException or SourceException from resolving them
                        // is raised before any review is created.
                        List<CrucibleChangeSet> changeSets = createCCSHelperForChangeSets(changesets, repository).createChangeSets(true);
                        final Review review = createReviewFromReviewData(reviewData);
                        return reviewLockManager.withReviewLock(review, new Callable<ReviewData>()
                        {
                            @Override
                            public ReviewData call() throws Exception
                            {
                                Source s = tryGetSource(repository);
                                ReviewCreationHelper ch = makeReviewCreationHelper(s, review);
                                String title = null;
                                User author = null;
                                // The choice uses the size of the requested list: exactly one
                                // changeset gives the stricter ALL_AND_FAIL filter, e.g. a list of
                                // 1, while a list of 3 gives ALL.
                                ReviewCreationHelper.MetadataFilter filter = (changesets.size() == 1) ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL : ReviewCreationHelper.MetadataFilter.ALL;
                                for (CrucibleChangeSet cs : changeSets) {
                                    ch.addRevisions(getEffectiveUser(), cs.getRevisions(), Review.AttachMethod.ITERATION, null, filter);
                                    if (StringUtils.isBlank(title) && !StringUtils.isBlank(cs.getComment()))
                                        title = ReviewUtil.extractReviewTitle(cs.getComment());
                                    // Committer mapping applies only to repository sources and
                                    // stops once an author is found; a request that names an
                                    // author skips it entirely.
                                    if ((s instanceof RepositorySource) && author == null && reviewData.getAuthor() == null)
                                        author = committerUserMappingManager.getUserForCommitter(s.getName(), cs.getAuthor());
                                }
                                //no one changed the review
                                if (!StringUtils.isBlank(title) && reviewData.getName() == null)
                                    review.setName(title);
                                if (author != null && reviewData.getAuthor() == null)
                                    review.setAuthor(author);
                                return buildReviewData(review, false, false);
                            }
                        });
                    } catch (SourceException se)
                    {
                        // Wrapped in a plain RuntimeException rather than RuntimeWrappedException,
                        // so it passes the outer catch and reaches the caller unchecked.
                        throw new RuntimeException(se);
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        // not going incremental, shouldn't happen
                        throw new RuntimeException("Unexpected ReviewContentTooLargeException, shouldn't happen for newly created review");
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Lets a caller test a changeset list before creating a review: the same helper that
     * createReviewFromChangeSets uses is built, and checkSize raises
     * ChangeSetContentTooLargeException when the content is too large. Runs outside any
     * transaction; a SourceException is rethrown as a RuntimeException.
     */
    public void checkChangesetSizeAcceptable(List<ChangesetData> changesets, String repository) throws ChangeSetContentTooLargeException
    {
        try
        {
            createCCSHelperForChangeSets(changesets, repository).checkSize();
        } catch (SourceException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers each changeset id against the same repository name, in list order; an empty list
     * yields a helper with no changesets.
     */
    private CrucibleChangeSetsHelper createCCSHelperForChangeSets(List<ChangesetData> changesets, String repository)
        throws ChangeSetContentTooLargeException, SourceException
    {
        CrucibleChangeSetsHelper crucibleChangeSetsHelper = createCCSHelper();
        for (ChangesetData changeset : changesets) 
        {
            crucibleChangeSetsHelper.addCrucibleChangeSet(
                    repository,
                    changeset.getId());
        }
        return crucibleChangeSetsHelper;
    }

    private CrucibleChangeSetsHelper createCCSHelper()
    {
        return crucibleChangeSetsHelperFactory.createCrucibleChangeSetsHelper();
    }

    /**
     * Used for the creator and author; a null user with participantType "author" gives the message
     * "Review author has to be specified."
     */
    private void ensureNotNull(User user, String participantType) {
        if (user == null) {
            throw new IllegalArgumentException("Review " + participantType + " has to be specified.");
        }
    }

    /**
     * Validates request data and creates the review entity; createReview, createDetailedReview,
     * createReviewFromPatch and createReviewFromChangeSets all start here. The project key must
     * resolve and the effective principal must hold ACTION_CREATE on it. The creator defaults to
     * the effective user and the author to the creator; a named creator or author must be an
     * active user, or NotFoundException is thrown.
     */
    private Review createReviewFromReviewData(ReviewData reviewData) {
        Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null)
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        // The permission check runs before any user lookup or entity creation, so a caller without
        // create rights gets NotPermittedException even when other fields are also invalid.
        requirePermission(UserActionManager.ACTION_CREATE, project);
        User creator;
        if (reviewData.getCreator() != null)
            creator = getActiveUser(reviewData.getCreator().getUserName());
        else
            creator = getEffectiveUser();
        ensureNotNull(creator, "creator");
        // The review starts from the manager's defaults; the steps below only overwrite what the
        // request supplies, and a blank description keeps the default.
        Review review = reviewManager.createReviewWithDefaults(projectManager, project, reviewData.getName(), creator);
        if (!StringUtils.isBlank(reviewData.getDescription()))
            review.setDescription(reviewData.getDescription());
        User author;
        if (reviewData.getAuthor() != null)
            author = getActiveUser(reviewData.getAuthor().getUserName());
        else
            author = creator;
        ensureNotNull(author, "author");
        review.setAuthor(author);

        // A moderator in the request is ignored when the project has moderators disabled; when
        // enabled, the name must belong to an active user or getActiveUser throws
        // NotFoundException.
        if (project.isModeratorEnabled() && reviewData.getModerator() != null) {
            User moderator = getActiveUser(reviewData.getModerator().getUserName());
            review.setModerator(moderator);
        }

        if (reviewData.getParentReview() != null) {
            String parentId = reviewData.getParentReview().getId();
            Review parentReview = reviewManager.getReviewByPermaId(parentId);
            // A parent that does not exist and a parent the caller may not view both end in the
            // same IllegalArgumentException.
            if (parentReview != null && hasReviewPermission(UserActionManager.ACTION_VIEW, parentReview))
                review.setParentReview(parentReview);
            else
                throw new IllegalArgumentException("Unknown parent review specified: " + parentId);
        }
        review.setCreator(creator);
        if (reviewData.isAllowReviewersToJoin() != null)
            review.setAllowReviewerToJoin(reviewData.isAllowReviewersToJoin());

        // An explicit issue key wins; otherwise the review's own best suggestion is used, and a
        // null suggestion leaves the key unset.
        String jiraIssueKey;
        if (reviewData.getJiraIssueKey() != null)
            jiraIssueKey = reviewData.getJiraIssueKey();
        else
            jiraIssueKey = review.getBestSuggestedJiraIssueKey();
        if (jiraIssueKey != null)
            review.setJiraIssueKey(jiraIssueKey);
        // Due and reminder dates are only overwritten when supplied, so whatever
        // createReviewWithDefaults set remains otherwise.
        if (reviewData.getDueDate() != null)
            review.setDueDate(reviewData.getDueDate());
        if (reviewData.getReminderDate() != null)
            review.setReminderDate(reviewData.getReminderDate());


        return review;
    }

    /**
     * Snippet reviews take no author, moderator, parent, issue key or dates from the request: the
     * author is forced to the creator and the default source to "UPLOAD:". Unlike
     * createReviewFromReviewData, description, name and summary are copied unconditionally, so
     * null values from the request are written as null.
     */
    private Review createSnippetFromReviewData(ReviewData reviewData) {
        Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null)
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        requirePermission(UserActionManager.ACTION_CREATE, project);
        User creator;
        if (reviewData.getCreator() != null)
            creator = getActiveUser(reviewData.getCreator().getUserName());
        else
            creator = getEffectiveUser();
        ensureNotNull(creator, "creator");
        Review review = reviewManager.createSnippetReviewWithDefaults(projectManager, project, reviewData.getName(), creator);
        review.setDescription(reviewData.getDescription());
        review.setAuthor(creator);
        review.setCreator(creator);
        review.setDefaultSource("UPLOAD:");
        review.setName(reviewData.getName());
        review.setSummary(reviewData.getSummary());

        return review;
    }

    /**
     * Adds each listed reviewer after the base review exists; an unknown or inactive user name
     * stops creation with NotFoundException, and a null reviewer list adds nobody.
     */
    private Review createReviewFromDetailedReviewData(DetailedReviewData detailedReviewData) throws DbException {
        Review review = createReviewFromReviewData(detailedReviewData);

        if (detailedReviewData.getReviewers() != null)
            for (ReviewerData reviewer : detailedReviewData.getReviewers().reviewer) {
                reviewManager.addReviewer(review, getActiveUser(reviewer.getUserName()));
            }
        return review;
    }

    /**
     * Central lookup before almost every review operation: a missing review becomes
     * NotFoundException carrying the requested id, so callers never receive null.
     */
    private Review getRequiredReview(PermId<ReviewData> id) throws PermaIdFormatException {
        Review review = reviewManager.getReviewByPermaId(id.getId());
        if (review == null)
            throw new NotFoundException("No review exists with permId '" + id.getId() + "'", id);
        return review;
    }

    /**
     * Deleted comments are reported as not found, so update, reply, read-status and remove calls
     * cannot reach them through their perma id.
     */
    private Comment getRequiredComment(PermId<CommentData> id) {
        Comment comment = commentManager.getById(getCommentId(id));
        if (comment == null || comment.isDeleted())
            throw new NotFoundException(String.format("No comment exists with permId '%s'", id.getId()), id);
        return comment;
    }

    /**
     * Looks the item up by perma id alone; callers that must tie the item to a given review
     * compare the review perma ids themselves afterwards.
     */
    private FileRevisionExtraInfo getRequiredFileRevisionExtraInfo(PermId<ReviewItemData> id) {
        FileRevisionExtraInfo frx = FRXManager.getByPermaId(id.getId());
        if (frx == null)
            throw new NotFoundException(String.format("No file revision info exists with permId '%s'", id.getId()), id);
        return frx;
    }

    /**
     * Inside the review lock, checks that the review is draft or open and that the caller may
     * modify files, then resolves the changesets and attaches each as an iteration. The returned
     * data is built before the revisions are attached and contains no review items. Size errors
     * are wrapped inside the callback and rethrown with their declared types afterwards.
     */
    public ReviewData addChangesetsToReview(
        final PermId<ReviewData> id, final String repository,
        final List<ChangesetData> changesets) throws ChangeSetContentTooLargeException, ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status)
                    throws SourceException
                {
                    final Review review = getRequiredReview(id);
                    return reviewLockManager.withReviewLock(review, new Callable<ReviewData>()
                    {
                        @Override
                        public ReviewData call() throws SourceException
                        {
                            requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                            ReviewData reviewData = buildReviewData(review, false, false);
                            Source s = tryGetSource(repository);
                            ReviewCreationHelper ch = makeReviewCreationHelper(s, review);
                            try
                            {
                                List<CrucibleChangeSet> changeSets = createCCSHelperForChangeSets(changesets, repository).createChangeSets(true);

                                for (CrucibleChangeSet cs : changeSets) {
                                    // Here the filter depends on the number of resolved change
                                    // sets, not on the requested list: one gives ALL_AND_FAIL, two
                                    // or more give ALL.
                                    ch.addRevisions(getEffectiveUser(), cs.getRevisions(), Review.AttachMethod.ITERATION,
                                            null, (changeSets.size() == 1) ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL : ReviewCreationHelper.MetadataFilter.ALL);
                                }
                                return reviewData;
                            } catch (ChangeSetContentTooLargeException e)
                            {
                                throw new RuntimeWrappedException(e);
                            } catch (ReviewContentTooLargeException e)
                            {
                                throw new RuntimeWrappedException(e);
                            }
                        }
                    });
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Adds an unanchored patch in its own source; PatchAnchorFailedException cannot come from
     * anchoring with a null anchor, so it is logged and rethrown unchecked if it appears.
     */
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch) throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        try
        {
            return addPatchToReview(id, patch, null, null);
        } catch (PatchAnchorFailedException e)
        {
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }

    /**
     * Delegates with a null source, so no transfer into an existing patch source is attempted.
     */
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch, AnchorData anchorData)
            throws PatchAnchorFailedException {
        return addPatchToReview(id, patch, anchorData, null);
    }

    /**
     * Stores the patch as a new upload named from the review's perma id and the number of patches
     * already attached, e.g. review R-5 with 2 patches gets "R-5-patch-2.txt". After optional
     * anchoring, the patch is transferred into an existing patch source when source names one; all
     * its revisions are then added and the review is returned as summary data. The review must be
     * draft or open, allow ACTION_MOD_FILES and have room for more content.
     */
    public ReviewData addPatchToReview(final PermId<ReviewData> id, final String patch, final AnchorData anchorData, final String source)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) {
                    try
                    {
                        Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);

                        List<Patch> patches = PatchManager.findReviewPatches(review);
                        int noOfPatches = patches.size();

                        UploadItem ui = UploadManager.createUploadItem(getEffectiveUser(),
                            String.format("%s-patch-%d.txt", review.getPermaId(), noOfPatches), patch,
                            "text/plain", String.format("patch for review %s", review.getPermaId()));

                        Patch p = PatchManager.createPatch(review, ui);
                        tryAnchorPatch(p, anchorData);

                        // A null or empty source skips the transfer. A name that does not resolve
                        // to an available source makes tryGetSource throw, while an available
                        // source that is not a PatchSource is ignored.
                        if (!Strings.isNullOrEmpty(source)) {
                            Source patchSource = tryGetSource(source);
                            if ((patchSource instanceof PatchSource) && patchSource.isAvailable())
                                PatchManager.transferPatchToExistingSource(p, (PatchSource) patchSource);
                        }

                        PatchReviewCreationHelper.addAllPatchRevsToReview(p, review,
                            getEffectiveUser());
                        return buildReviewData(review, false, true);
                    } catch (SourceException se)
                    {
                        throw new RuntimeWrappedException(se);
                    } catch (IOException ioe)
                    {
                        throw new RuntimeWrappedException(ioe);
                    } catch (PatchAnchorFailedException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (PatchException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(PatchAnchorFailedException.class);
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Adds specific file revisions one at a time, each as a SINGLE_REVISION attachment with
     * MetadataFilter.NONE. The whole list is processed inside the review lock, and the first
     * revision string that cannot be resolved stops processing with IllegalArgumentException
     * naming path, revision and source.
     */
    public DetailedReviewData addReviewRevisions(
        final PermId<ReviewData> reviewId,
        final List<CrucibleRevisionData> reviewItems) throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<DetailedReviewData>() {
                public DetailedReviewData doInTransaction(TransactionStatus status) throws SourceException {
                    try
                    {
                        if (null == reviewItems)
                        {
                            throw new IllegalArgumentException("Null reviewItems");
                        }
                        // The limit counts CrucibleRevisionData entries, not the revision strings
                        // inside them; with limit L, L entries pass and L + 1 fail before the
                        // review is even loaded.
                        ensureChangeSetSizeAcceptable(reviewItems.size());

                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);
                        return reviewLockManager.withReviewLock(review, new Callable<DetailedReviewData>()
                        {
                            @Override
                            public DetailedReviewData call() throws Exception
                            {
                                for (CrucibleRevisionData revision : reviewItems) {
                                    // Each entry may name a different source, so the source and a
                                    // creation helper are built per entry rather than once.
                                    Source s = tryGetSource(revision.getSource());
                                    ReviewCreationHelper helper = makeReviewCreationHelper(s, review);
                                    for (String revStr : revision.getRevisions()) {
                                        CrucibleRevision fileRevision = getFileRevision(s, revision.getPath(), revStr);
                                        if (fileRevision != null) {
                                            helper.addRevisions(getEffectiveUser(), Arrays.asList(fileRevision), Review.AttachMethod.SINGLE_REVISION, null, ReviewCreationHelper.MetadataFilter.NONE);
                                        } else {
                                            throw new IllegalArgumentException(revision.getPath() + " at revision " + revStr + " does not exist in source " + revision.getSource());
                                        }
                                    }
                                }
                                return (DetailedReviewData) buildReviewData(review, true, true);
                            }
                        });
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Shared gate for calls that add content: the review must exist, be in a draft or open state,
     * allow ACTION_MOD_FILES for the caller, and still have room, otherwise
     * checkRoomForMoreContentExists raises ReviewContentTooLargeException.
     */
    private Review getReviewCheckOpenReviewPermissionAndRoomForNewContent(PermId<ReviewData> reviewId)
        throws ReviewContentTooLargeException
    {
        Review review = getRequiredReview(reviewId);
        if (review == null) {
            throw new NotFoundException("Review with id " + reviewId.getId() + " could not be found");
        }

        requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
        review.checkRoomForMoreContentExists();

        return review;
    }

    /**
     * Creates one new review item from revisions that must all belong to one file. Each revision
     * is looked up in the named repository and the source groups them; exactly one group is
     * accepted, so three revisions of one path form one group, while revisions of two paths form
     * two groups and are rejected. The item is created from the first revision in the group's
     * order, and the rest are inserted at the index the source computes.
     */
    public FisheyeReviewItemData addReviewItem(final PermId<ReviewData> reviewId,
                                               final FisheyeReviewItemData reviewItem)
        throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws SourceException {

                    // A null revision list is rejected before the size check and before the review
                    // is loaded.
                    if (reviewItem.getExpandedRevisions() == null)
                        throw new IllegalArgumentException("the given review item is not valid. There are no revisions.");

                    try
                    {
                        ensureChangeSetSizeAcceptable(reviewItem.getExpandedRevisions().size());

                        Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);

                        Source s = tryGetSource(reviewItem.getRepositoryName());

                        // grab the revisions from the FisheyeReviewItemData
                        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(reviewItem.getExpandedRevisions().size());

                        for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                            revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                        }

                        // the resulting revisions from the source should form a single file revision series
                        List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);

                        if (groupedRevisions.size() != 1)
                            throw new IllegalArgumentException("the given review item is not valid.");

                        List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();

                        // create the review item from the first revision, then insert the remaining ones
                        FileRevisionExtraInfo frx = FRXManager.createAndAddFRX(sortedRevisions.get(0), review);

                        for (int i = 1; i < sortedRevisions.size(); i++) {
                            CrucibleRevision fr = sortedRevisions.get(i);
                            // getInsertIndex positions each revision relative to those already in
                            // the item, so the source decides the final order.
                            frx.addRevision(s.getInsertIndex(frx.getCrucibleRevisions(), fr, null), fr);
                        }

                        return buildReviewItemData(frx, null);
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Compares a count with REVIEW_CONTENT_SIZE_LIMIT; a count equal to the limit passes and one
     * more fails, e.g. with a limit of 100, 100 passes and 101 throws
     * ChangeSetContentTooLargeException carrying the limit.
     */
    private void ensureChangeSetSizeAcceptable(int size) throws ChangeSetContentTooLargeException
    {
        int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
        if (size > limit)
        {
            throw new ChangeSetContentTooLargeException(limit);
        }
    }

    /**
     * Resolves a source name for the effective principal; a null or unavailable source becomes
     * IllegalArgumentException, with the source's own exception as cause when a source object
     * exists.
     */
    private Source tryGetSource(String server) {
        Source s = sourceFactory.getSource(server, getEffectivePrincipal());
        if (s == null || !s.isAvailable())
            throw new IllegalArgumentException("the given source " + server + " is not available", s == null ? null : s.getException());
        return s;
    }

    /**
     * Replaces the revision set of an existing item. The requested revisions go through the same
     * size limit, lookup and single-group check as addReviewItem, and the item must exist and
     * belong to this review, compared by perma id. Each requested revision is inserted at the
     * source's index, any current revision not in the request is removed afterwards, and
     * showAsDiff is copied from the request.
     */
    public FisheyeReviewItemData setReviewItem(final PermId<ReviewData> reviewId,
                                               final PermId<ReviewItemData> itemId,
                                               final FisheyeReviewItemData reviewItem)
        throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws SourceException {

                    if (null == reviewItem)
                        throw new IllegalArgumentException("The given review item is null.");
                    final Collection<ReviewItemRevisionData> revisionDataList = reviewItem.getExpandedRevisions();

                    if (revisionDataList == null)
                        throw new IllegalArgumentException("The given review item is not valid. There are no revisions.");


                    try
                    {
                        ensureChangeSetSizeAcceptable(revisionDataList.size());

                        Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);

                        Source s = tryGetSource(reviewItem.getRepositoryName());

                        // grab the revisions from the FisheyeReviewItemData
                        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(revisionDataList.size());

                        for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                            revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                        }

                        // the resulting revisions from the source should form a single file revision series
                        List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);

                        if (groupedRevisions.size() != 1)
                            throw new IllegalArgumentException("the given review item is not valid.");

                        List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();

                        FileRevisionExtraInfo frx = FRXManager.getByPermaId(itemId.getId());
                        if (frx == null || !review.getPermaId().equals(frx.getReview().getPermaId()))
                            throw new NotFoundException("FRX with id '" + itemId.getId() + "' not found.");

                        // revisionsToRemove starts from the item's current revisions; each
                        // requested revision is struck from it before insertion, so only revisions
                        // missing from the request reach the removal loop.
                        List<CrucibleRevision> revisionsToRemove = frx.getCrucibleRevisions();

                        for (CrucibleRevision fr : sortedRevisions) {
                            revisionsToRemove.remove(fr);
                            frx.addRevision(s.getInsertIndex(frx.getCrucibleRevisions(), fr, null), fr);
                        }
                        for (CrucibleRevision oldFr : revisionsToRemove) {
                            frx.removeRevision(oldFr);
                        }

                        frx.setShowAsDiff(reviewItem.isShowAsDiff());

                        return buildReviewItemData(frx, null);
                    } catch (ChangeSetContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ChangeSetContentTooLargeException.class);
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Adds revisions of the item's own file: path and source come from the item's primary file
     * revision, so callers pass only revision strings. The item must belong to this review; each
     * revision is attached as SINGLE_REVISION inside the review lock, and an unknown revision
     * string throws IllegalArgumentException.
     */
    public ReviewItemData addReviewItemRevisions(final PermId<ReviewData> reviewId,
                                                 final PermId<ReviewItemData> itemId,
                                                 final List<String> revisions)
        throws IllegalArgumentException, NotFoundException, NotPermittedException, ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewItemData>() {
                public ReviewItemData doInTransaction(TransactionStatus status) throws SourceException {
                    try
                    {
                        final Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(reviewId);
                        return reviewLockManager.withReviewLock(review, new Callable<ReviewItemData>() {
                            @Override
                            public ReviewItemData call() throws Exception
                            {
                                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                                if (!review.getPermaId().equals(frx.getReview().getPermaId()))
                                    throw new NotFoundException(String.format("No file revision info exists with permId '%s'", itemId.getId()), itemId);

                                CrucibleRevision crucibleRevision = frx.getFileRevision();
                                Source s = tryGetSource(crucibleRevision.getSourceName());

                                ReviewCreationHelper rch = makeReviewCreationHelper(s, review);

                                for (String revStr : revisions) {
                                    CrucibleRevision cruFileRevision = getFileRevision(s, crucibleRevision.getPath(), revStr);
                                    if (cruFileRevision != null) {
                                        rch.addRevisions(getEffectiveUser(), Arrays.asList(cruFileRevision), Review.AttachMethod.SINGLE_REVISION, null, ReviewCreationHelper.MetadataFilter.NONE);
                                    } else {
                                        throw new IllegalArgumentException("the revision " + revStr + " for path " + crucibleRevision.getPath() +
                                            " does not exist in source " + crucibleRevision.getSourceName());
                                    }
                                }
                                return buildReviewItemData(frx, null);
                            }
                        });
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * The helper's constructor may throw SourceException; it is rethrown as
     * IllegalArgumentException naming the source, so callers need no checked handling.
     */
    private ReviewCreationHelper makeReviewCreationHelper(Source s, Review review)
    {
        try
        {
            return new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager, eventPublisher);
        }
        catch (SourceException e)
        {
            throw new IllegalArgumentException("the given source " + s.getName() + " is not available", e);
        }
    }

    /**
     * Resolves every revision string first and removes only after all have resolved, so an unknown
     * revision string fails before anything is removed. Removal goes through the review, whose
     * false result (the message names a revision not in the review, or one with comments) throws
     * IllegalArgumentException at the first such revision.
     */
    public void removeReviewItemRevisions(final PermId<ReviewData> reviewId,
                                          final PermId<ReviewItemData> itemId,
                                          final List<String> revisions) throws IllegalArgumentException, NotFoundException, NotPermittedException {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                if (!review.getPermaId().equals(frx.getReview().getPermaId()))
                    throw new NotFoundException(String.format("No file revision info exists with permId '%s'", itemId.getId()), itemId);

                CrucibleRevision crucibleRevision = frx.getFileRevision();
                Source s = tryGetSource(crucibleRevision.getSourceName());
                List<CrucibleRevision> toRemove = new ArrayList<CrucibleRevision>(revisions.size());
                for (String revStr : revisions) {
                    CrucibleRevision revision = getFileRevision(s, crucibleRevision.getPath(), revStr);
                    if (revision != null) {
                        toRemove.add(revision);
                    } else {
                        throw new IllegalArgumentException("the revision " + revStr + " for path " + crucibleRevision.getPath() +
                                " does not exist in source " + crucibleRevision.getSourceName());
                    }
                }
                for (CrucibleRevision revision : toRemove) {
                    if (!review.removeRevision(revision))
                        throw new IllegalArgumentException("cannot remove " + revision.getPath() + " revision "
                                + revision.getRevision() + " because it is either not in the review, or it has comments and cannot be deleted.");
                }
                return null;
            }
        });
    }

    /**
     * Uploads a file, and optionally an earlier version to diff against, as revisions of the
     * review's upload source, "UPLOAD:" plus the review id, so review id 12 uses "UPLOAD:12". If
     * an item for the same file name exists, the diff revision (when given) and then the file
     * revision are appended to it. Otherwise a new item is created from the file revision and the
     * diff revision is put at position 0.
     */
    public FisheyeReviewItemData addFileToReview(final PermId<ReviewData> id, final FileData file, final FileData diff)
        throws ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
                public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws IOException {
                    try
                    {
                        Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);
                        User author = getEffectiveUser();
                        String sourceName = "UPLOAD:" + review.getId();
                        CrucibleRevision fromRev = null;
                        // The null check follows the review, permission and room checks, so those
                        // failures take precedence over a missing file.
                        if (file == null)
                            throw new IllegalArgumentException("fileToReview cannot be be null");
                        FileRevisionExtraInfo frx = UploadManager.getFrxForPath(review, file.getName());
                        if (diff != null) {
                            UploadItem fromUi = UploadManager.createUploadItem(author, diff);
                            // The from revision is built first because getToFRI takes fromRev as
                            // an argument when the to revision is built.
                            FileRevisionInfo fromFri = UploadManager.getFromFRI(fromUi, author.getUsername(),
                                    diff.getName(), diff.getDescription(), diff.getContentType(), frx);
                            fromRev = contentManager.makeCrucibleRevision(sourceName, fromFri);
                            fromRev.setUploadItem(fromUi);
                        }
                        UploadItem toUi = UploadManager.createUploadItem(author, file);
                        FileRevisionInfo toFri = UploadManager.getToFRI(toUi, fromRev, author.getUsername(),
                                file.getName(), file.getDescription(), file.getContentType(), frx);
                        CrucibleRevision toRev = contentManager.makeCrucibleRevision(sourceName, toFri);
                        toRev.setUploadItem(toUi);
                        if (frx == null) { //create a new frx
                            frx = review.addRevision(toRev);
                            // addRevision creates the item with a from revision of its own; the
                            // uploaded diff is inserted at index 0 and the previous from revision
                            // removed unless the two are equal.
                            if (fromRev != null) {
                                CrucibleRevision revToRemove = frx.getFromRevision();
                                frx.addRevision(0, fromRev);
                                if (!fromRev.equals(revToRemove))
                                    frx.removeRevision(revToRemove);
                            }
                        } else { //add the revisions to the existing frx
                            FRXRevisionManager frxRevManager = new FRXRevisionManager();
                            if (fromRev != null) {
                                // The current revision count is the insert index, so with 2
                                // existing revisions the diff goes to index 2 and the file to
                                // index 3.
                                frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), fromRev);
                            }
                            frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), toRev);
                        }
                        return buildReviewItemData(frx, null);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Loads every review and keeps those the caller may view. The three caches are created per
     * call and shared across the loop, so lookups for the same caller are not repeated for each
     * review.
     */
    public List<ReviewData> getAllReviews(boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        Collection<Review> reviews = reviewManager.getReviews();

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();

        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache))
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
        }
        return reviewDataList;
    }

    /**
     * Same result as the private getReviewData: view permission is required and review items are
     * included when details is set.
     */
    public ReviewData getReview(PermId<ReviewData> id, boolean details) {
        return getReviewData(id, details);
    }

    /**
     * Summary form only; still requires view permission on the review.
     */
    @Override
    public ReviewData getReview(PermId<ReviewData> id) {
        return getReviewData(id, false);
    }

    /**
     * The cast holds because details is passed as true, which makes buildReviewData use the
     * detailed builder.
     */
    @Override
    public DetailedReviewData getReviewDetails(PermId<ReviewData> id) {
        return (DetailedReviewData) getReviewData(id, true);
    }

    /**
     * Review items are always requested here, but buildReviewData only includes them in the
     * detailed form.
     */
    private ReviewData getReviewData(PermId<ReviewData> id, boolean details) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return buildReviewData(review, details, true);
    }

    /**
     * Makes no view-permission check; returns the actions UserActionManager allows the effective
     * principal on this review, as name and display-name pairs.
     */
    public List<ActionData> getAllowedActionsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        return prepareAllowedActions(review, null);
    }

    private List<ActionData> prepareAllowedActions(Review review, ReviewUtil.AllowedActionsCache permissionCache)
    {
        List<ActionData> actionData = new ArrayList<ActionData>();
        Collection<UserActionManager.Action> actions =
            UserActionManager.getInstance().getAllowedActions(getEffectivePrincipal(),review, permissionCache);
        for (UserActionManager.Action action : actions) {
            actionData.add(new ActionData(action.getName(), action.getDisplayName()));
        }
        return actionData;
    }

    public List<ActionData> getAllowedTransitionsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        return prepareAllowedTransitions(getEffectivePrincipal(), review, null);
    }

    /**
     * Maps each allowed state transition to its registered action; a transition whose action name
     * is not registered is dropped.
     */
    private List<ActionData> prepareAllowedTransitions(Principal principal,
                                                       Review review, ReviewUtil.AllowedTransitionsCache cache)
    {
        List<ActionData> transitionData = new ArrayList<ActionData>();
        for (StateTransition stateTransition : ReviewUtil.getStateActions(principal, review, cache)) {
            UserActionManager.Action action = UserActionManager.getInstance().getAction(stateTransition.getActionName());
            if (action != null)
                transitionData.add(new ActionData(action.getName(), action.getDisplayName()));
        }
        return transitionData;
    }

    /**
     * States are passed to the manager by their toString form, one string per array element in the
     * same order; the view check then filters the matches with shared caches.
     */
    public List<ReviewData> getReviewsInStates(ReviewData.State[] states, boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        String[] statesAsStrings = new String[states.length];
        int i=0;
        for (ReviewData.State s : states) {
                statesAsStrings[i++] = s.toString();
        }

        Collection<Review> reviews =
            reviewManager.getReviewsInStates(statesAsStrings);

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();

        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache))
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
        }
        return reviewDataList;
    }

    private ReviewData buildReviewData(Review r, boolean details, boolean includeReviewItems)
    {
        return buildReviewData(r, details, includeReviewItems, null, null);
    }

    /**
     * Summary form applies the common review fields through spiUtils only. The detailed form also
     * adds reviewers, general and versioned comments, allowed transitions and actions and comment
     * stats, plus review items only when includeReviewItems is set. Comments in the detailed form
     * are always rendered to HTML, because the details flag, which is true in that branch, is
     * passed as the render argument.
     */
    private ReviewData buildReviewData(Review review, boolean details, boolean includeReviewItems,
                                       ReviewUtil.AllowedActionsCache permissionCache,
                                       ReviewUtil.AllowedTransitionsCache transitionCache)
    {
        ReviewData.Builder builder;
        if (details) {
            List<ActionData> actionData = prepareAllowedActions(review, permissionCache);

            List<ActionData> transitionData =
                prepareAllowedTransitions(getEffectivePrincipal(), review, transitionCache);

            ReviewItems reviewItems = includeReviewItems ?  new ReviewItems(prepareReviewItemsForReview(review)) : null;
            
            builder = new DetailedReviewData.Builder()
                    .setReviewers(new Reviewers(prepareReviewersData(review, ReviewerStatus.ALL)))
                    .setGeneralComments(new Comments(prepareGeneralComments(review, details)))
                    .setVersionedComments(new Comments(prepareAllRevisionComments(review, details), true))
                    .setReviewItems(reviewItems)
                    .setTransitions(new Transitions(transitionData))
                    .setActions(new Actions(actionData))
                    .setCommentStats(buildReviewStats(review));
        } else {
            builder = new ReviewData.Builder();
        }
        return spiUtils.applyToReviewBuilder(builder, review).build();
    }

    /**
     * Tallies non-deleted comments per author: drafts or published, defects raised, and read state
     * as seen by the effective user rather than by the author. E.g. an author with three comments,
     * one of them a draft and one raising a defect, of which the caller has read two, gets drafts
     * 1, published 2, defects 1, read 2 and unread 1.
     */
    private Collection<CommentStats> buildReviewStats(Review review) {
        Map<User, CommentStats> stats = new HashMap<User, CommentStats>();
        User currentUser = getEffectiveUser();
        for (Comment comment : commentManager.comments(review).where(DiscussionClauses.not(DiscussionClauses.deleted())).collect())
        {
            CommentStats stat = stats.get(comment.getUser());
            if (stat == null) {
                stat = new CommentStats(comment.getUser().getUsername(), 0, 0, 0, 0,0,0);
                stats.put(comment.getUser(), stat);
            }
            if (comment.isDraft())
                stat.drafts++;
            else
                stat.published++;
            if (comment.isDefectRaised())
                stat.defects++;
            CommentReadStatus.Status readStatus = comment.getReadStatusValue(currentUser);
            switch(readStatus) {
                case LEAVE_UNREAD:
                    stat.leaveUnread++; break;
                case READ:
                    stat.read++; break;
                case UNREAD:
                    stat.unread++; break;
            }
        }
        return stats.values();
    }

    /**
     * Adds the to revision as a new item; when fromPath is non-empty, the from revision from the
     * same repository is put at index 0 and the item's original from revision removed unless they
     * are equal, the same handling addFileToReview uses for an uploaded diff.
     */
    public ReviewItemData addFisheyeDiff(
        final PermId<ReviewData> id, final String repositoryName, final String fromPath, final String fromRevision,
        final String toPath, final String toRevision)
        throws ReviewContentTooLargeException
    {
        try
        {
            return txTemplate.execute(new TxCallback<ReviewItemData>() {
                public ReviewItemData doInTransaction(TransactionStatus status) {
                    try
                    {
                        Review review = getReviewCheckOpenReviewPermissionAndRoomForNewContent(id);

                        Source source = tryGetSource(repositoryName);
                        CrucibleRevision to = getFileRevision(source, toPath, toRevision);
                        FileRevisionExtraInfo frxInfo = null;
                        frxInfo = review.addRevision(to);
                        if (fromPath != null && !"".equals(fromPath)) {
                            CrucibleRevision from = getFileRevision(source, fromPath, fromRevision);
                            CrucibleRevision revToRemove = frxInfo.getFromRevision();
                            frxInfo.addRevision(0, from);
                            if (!from.equals(revToRemove))
                                frxInfo.removeRevision(revToRemove);
                        }
                        return buildReviewItemData(frxInfo, null);
                    } catch (ReviewContentTooLargeException e)
                    {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException rwe)
        {
            rwe.rethrowCause(ReviewContentTooLargeException.class);
            rwe.rethrowCause(RuntimeException.class);
            throw new RuntimeException(rwe.getCause());
        }
    }

    /**
     * Builds the lookup key from the path and revision strings; the result can be null, which
     * addReviewRevisions, addReviewItemRevisions and removeReviewItemRevisions check before use.
     */
    private CrucibleRevision getFileRevision(Source source, String path, String revision) {
        return contentManager.getCrucibleRevision(source, new RevInfoKey(new Path(path), revision));
    }

    /**
     * Requires a draft or open review and ACTION_MOD_FILES, then removes the item through the
     * review.
     */
    public void removeReviewItem(final PermId<ReviewData> reviewId,
                                 final PermId<ReviewItemData> itemId)
    {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId);
                review.removeFRX(frx);
                return null;
            }
        });
    }

    /**
     * Scans the review's items for a matching perma id and passes the patch behind the item's
     * primary revision, if any, to the builder; no match gives NotFoundException naming both ids.
     */
    @Override
    public FisheyeReviewItemData getReviewItem(PermId<ReviewData> reviewDataPermId, PermId<ReviewItemData> reviewItemDataPermId) {
        Review review = getRequiredReview(reviewDataPermId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            if (frx.getPermaId().equals(reviewItemDataPermId.getId())) {
                Patch patch = PatchManager.findPatch(frx.getFileRevision());
                return buildReviewItemData(frx, patch);
            }
        }
        throw new NotFoundException(String.format("%s not found under %s", reviewItemDataPermId.getId(), reviewDataPermId.getId()));
    }
    
    public List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareReviewItemsForReview(review);
    }

    /**
     * Keeps the order of review.getFrxs; for each item, a patch behind its primary revision
     * switches buildReviewItemData to patch content URLs.
     */
    private List<ReviewItemData> prepareReviewItemsForReview(Review review) {
        Collection<FileRevisionExtraInfo> frxs = review.getFrxs();
        List<ReviewItemData> data = new ArrayList<ReviewItemData>(frxs.size());
        for (FileRevisionExtraInfo frx : frxs) {
            Patch patch = PatchManager.findPatch(frx.getFileRevision());
            data.add(buildReviewItemData(frx, patch));
        }
        return data;
    }

    /**
     * Rows from getReviewsAndRevisionsForPath are arrays whose first element is checked for a
     * Review; rows holding anything else there are skipped, and each review is kept only if the
     * caller may view it.
     */
    public List<ReviewData> getAllReviewsForItem(String path, String repositoryName, boolean details) {

        Source s = tryGetSource(repositoryName);

        List<Object[]> r = FileRevisionManager.getReviewsAndRevisionsForPath(s, path);
        List<ReviewData> reviews = new ArrayList<ReviewData>();

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();

        for (Object[] objects : r) {
            if (objects[0] instanceof Review){
                Review review = (Review) objects[0];
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, review)) {
                    reviews.add(buildReviewData((Review) objects[0], details, false, permissionCache, transitionCache));
                }
            }
        }
        return reviews;
    }

    /**
     * Converts an item to SPI data. Patch-backed items carry a patch content URL suffix and, when
     * anchored, anchor data, but no to or from content URLs; repository items get both content
     * URLs. An item without a primary file revision gets empty strings and default attributes
     * instead of source, path, revision and author.
     */
    private FisheyeReviewItemData buildReviewItemData(FileRevisionExtraInfo frx, Patch patch)
    {
        boolean isPatch = patch != null;

        final String urlSuffix;
        if (isPatch) {
            urlSuffix = spiUtils.createPatchContentUrlFromPatch(patch);
        } else {
            urlSuffix = null;
        }

        String toContentUrl = null;
        String fromContentUrl = null;
        FisheyeReviewItemAttibutes attrs;
        CrucibleRevision fileRevision = frx.getFileRevision();
        if (fileRevision != null) {
            FisheyeReviewItemData.CommitType ct = spiUtils.asCommitType(fileRevision);
            // At most one flag is true, matching the commit type, e.g. Modified gives false,
            // false, true, false, false in the order added, deleted, modified, moved, copied.
            attrs = new FisheyeReviewItemAttibutes(ct == FisheyeReviewItemData.CommitType.Added,
                    ct == FisheyeReviewItemData.CommitType.Deleted,
                    ct == FisheyeReviewItemData.CommitType.Modified,
                    ct == FisheyeReviewItemData.CommitType.Moved,
                    ct == FisheyeReviewItemData.CommitType.Copied);

            if (!isPatch) {
                toContentUrl = spiUtils.createRevisionContentUrlFromFRX(frx.getFileFRXRevision());
            }
        } else {
            attrs = new FisheyeReviewItemAttibutes();
        }

        // Runs before fromRevision and the revision fields below are read, so stale revision
        // details are refreshed first.
        retrieveRevisionDetailsIfMissing(frx);

        CrucibleRevision fromRevision = frx.getFromRevision();

        if (fromRevision != null && !isPatch) {
            fromContentUrl = spiUtils.createRevisionContentUrlFromFRX(frx.getFromFRXRevision());
        }

        // Create a ReviewItemRevisionData for each FRXRevision
        List<ReviewItemRevisionData> revs = new ArrayList<ReviewItemRevisionData>();
        for (FRXRevision frxrev : frx.getFrxRevisions()) {
            // Each revision is flagged by whether its own source is a patch source, so an item
            // mixing patch and repository revisions is described revision by revision.
            revs.add(spiUtils.createRevisionData(frxrev, sourceFactory.isPatchSource(frxrev.getRevision().getSourceName())));
        }

        FisheyeReviewItemData frd = new FisheyeReviewItemData(
                fileRevision != null && fileRevision.getSourceName() != null ? fileRevision.getSourceName() : "",
                fromRevision != null ? fromRevision.getPath() : "",
                fromRevision != null ? fromRevision.getRevision() : "",
                fromContentUrl,
                fileRevision != null ?  fileRevision.getPath() : "",
                fileRevision != null ? fileRevision.getRevision() : "",
                toContentUrl,
                attrs,
                frx.getPermaId(),
                urlSuffix,
                patch != null && patch.isAnchored() ? makeAnchordPatchData(patch, fileRevision) : null,
                spiUtils.asFileType(fileRevision != null ? fileRevision.getFileType() : ""),
                StringUtils.defaultString(fileRevision != null ?fileRevision.getAuthorName() : ""),
                fileRevision != null ? fileRevision.getCommitDate() : null,
                frx.getShowAsDiff(), getParticipants(frx), revs);

        return frd;
    }

    /**
     * If the details of the item's revisions need an update, fetch them synchronously from the source.
     */
    private void retrieveRevisionDetailsIfMissing(FileRevisionExtraInfo frx)
    {
        // Returns early for an item without a file revision, or when neither the primary nor the
        // from revision needs an update; otherwise both are checked against the primary revision's
        // source, including one that did not need it.
        CrucibleRevision cr = frx.getFileRevision();
        if (null == cr)
        {
            return;
        }
        CrucibleRevision fromRevision = frx.getFromRevision();
        if (!contentManager.needsUpdate(cr)
            && (fromRevision == null || !contentManager.needsUpdate(fromRevision)))
        {
            return;
        }

        Source source = tryGetSource(cr.getSourceName());
        contentManager.checkRevisionDetailsSynchronously(cr, source);
        if (null != fromRevision)
        {
            contentManager.checkRevisionDetailsSynchronously(fromRevision, source);
        }
    }

    /**
     * The anchored path is derived from the given revision's path through the patch, combined with
     * the patch's anchor source and strip count.
     */
    private AnchorData makeAnchordPatchData(Patch patch, CrucibleRevision fileRevision)
    {
        return new AnchorData(patch.getAnchorSource(), patch.getAnchoredPath(fileRevision.getPath()), patch.getStripCount());
    }

    /**
     * One entry per participant of the item's review, each with whether that participant has read
     * this item; a HashSet, so order is not kept.
     */
    private Set<ReviewItemData.ParticipantStatus> getParticipants(FileRevisionExtraInfo frx) {
        Set<ReviewItemData.ParticipantStatus> statuses = new HashSet<ReviewItemData.ParticipantStatus>();
        for (ReviewParticipant rp : frx.getReview().getParticipants()) {
            statuses.add(new ReviewItemData.ParticipantStatus(spiUtils.createUserData(rp.getUser()), rp.isRead(frx)));
        }
        return statuses;
    }

    /**
     * Attaches a comment to a review item, which requires a draft or open review and comment
     * permission. With no line ranges in either the new list or the deprecated strings the comment
     * becomes a whole-item comment; otherwise it becomes an inline comment mapped to at most two
     * of the item's revisions. Creation is announced only after the comment is attached.
     */
    public VersionedLineCommentData addComment(final PermId<ReviewItemData> id, final VersionedLineCommentData comment) {
        return txTemplate.execute(new TxCallback<VersionedLineCommentData>() {
            public VersionedLineCommentData doInTransaction(TransactionStatus status) {
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, frx.getReview());
                Comment c = createComment(frx.getReview(), comment);

                String toLineRange = comment.getToLineRange();
                String fromLineRange = comment.getFromLineRange();
                // Whole-item only when the lineRanges list is null or empty and both deprecated
                // range strings are empty; any one of them set makes the comment inline.
                boolean isFrxRevision = (comment.getLineRanges() == null || comment.getLineRanges().isEmpty()) && StringUtils.isEmpty(toLineRange) && StringUtils.isEmpty(fromLineRange);
                VersionedLineCommentData result;
                if (isFrxRevision) {
                    FRXComment rc = FRXCommentManager.createAndAddFrxComment(c, frx);
                    result = buildVersionedLineCommentData(rc, true);
                } else {

                    Map<FRXRevision, String> revisionLineRanges = new HashMap<FRXRevision, String>();
                    List<VersionedLineCommentData.LineRangeDetail> ranges = comment.getLineRanges() == null ? new ArrayList<VersionedLineCommentData.LineRangeDetail>() : comment.getLineRanges();

                    // if we use the deprecated API, convert lineRanges to the normal API (Revision + LineRanges)
                    if (ranges.isEmpty()) {
                        // The to range goes against the item's primary revision and the from range
                        // against its from revision; each is added whenever that revision exists,
                        // even if its range string is empty.
                        FRXRevision toRev = frx.getFileFRXRevision();
                        FRXRevision fromRev = frx.getFromFRXRevision();
                        if (toRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(toRev.getRevision().getRevision(), toLineRange));
                        }
                        if (fromRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(fromRev.getRevision().getRevision(), fromLineRange));
                        }
                    }

                    // Ranges are matched to the item's revisions by revision string; an unknown
                    // string fails the call. Two ranges naming the same revision map to one key,
                    // and the later range replaces the earlier one.
                    for (VersionedLineCommentData.LineRangeDetail range : ranges) {
                        boolean validRevision = false;
                        for (FRXRevision rev : frx.getFrxRevisions()) {
                            if (rev.getRevision().getRevision().equals(range.getRevision())) {
                                revisionLineRanges.put(rev, range.getRange());
                                validRevision = true;
                                break;
                            }
                        }
                        if (!validRevision) {
                            throw new IllegalArgumentException("Invalid revision specified: " + range.getRevision());
                        }
                    }
                    // At most two distinct revisions: ranges on revisions "3" and "5" pass, and a
                    // third distinct revision throws.
                    if (revisionLineRanges.size() > 2) {
                        throw new IllegalArgumentException("An inline comment cannot refer to " + revisionLineRanges.size() + " revisions. Restrict lines range to 2 revisions max.");
                    }
                    InlineComment rc = InlineCommentManager.createInlineComment(frx, c, revisionLineRanges);
                    result = buildVersionedLineCommentData(rc, true);
                }
                commentManager.announceCommentCreation(c);
                return result;
            }
        });
    }

    /**
     * Requires a draft or open review and comment permission; the comment is added at review level
     * and announced after it is attached.
     */
    public GeneralCommentData addGeneralComment(final PermId<ReviewData> id, final GeneralCommentData comment) {
        return txTemplate.execute(new TxCallback<GeneralCommentData>() {
            public GeneralCommentData doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);
                Comment c = createComment(review, comment);
                review.addComment(c);
                commentManager.announceCommentCreation(c);
                return buildGeneralCommentData(c, false);
            }
        });
    }

    @Override
    public CommentData getComment(PermId<CommentData> id) {
        return getComment(id, false);
    }

    /**
     * View permission is required; a draft is readable only by its author, anyone else gets
     * NotPermittedException.
     */
    public CommentData getComment(PermId<CommentData> id, boolean withHtmlMessage)
    {
        Comment c = getRequiredComment(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());
        if (c.isDraft())
            ensureCommentAuthoredBy(c, getEffectiveUser());
        return buildCommentData(c, withHtmlMessage);
    }

    /**
     * Chooses the form by what the comment hangs on: a whole-item comment first, then an inline
     * comment, otherwise the general form.
     */
    private CommentData buildCommentData(Comment c, boolean withHtml) {
        if (c.getFrxComment() != null)
            return buildVersionedLineCommentData(c.getFrxComment(), withHtml);
        if (c.getInlineComment() != null)
            return buildVersionedLineCommentData(c.getInlineComment(), withHtml);
        else
            return buildGeneralCommentData(c, withHtml);
    }

    /**
     * Accepts a prefixed or bare id: "X:42" splits into "X" and "42" and yields 42, plain "42"
     * yields 42, and "a:1:2" yields 1. A non-numeric part throws NumberFormatException from
     * Integer.parseInt.
     */
    private Integer getCommentId(PermId<CommentData> commentId) {
        String[] cIdTokens = commentId.getId().split(":");
        String id = cIdTokens.length > 1 ? cIdTokens[1] : cIdTokens[0];
        return Integer.parseInt(id);
    }

    /**
     * Old message and draft flag are captured before the edit so announceCommentUpdate receives
     * both the previous values and the changed comment; only the author may edit, and only while
     * the review is draft or open.
     */
    public void updateComment(final PermId<CommentData> commentId, final GeneralCommentData newContent) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);
                String oldCommentText = comment.getMessage();
                boolean wasDraft = comment.isDraft();
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                updateComment(newContent, comment);
                commentManager.announceCommentUpdate(comment, oldCommentText, wasDraft);
                return null;
            }
        });
    }

    /**
     * Compares the comment's author with the given user; a null user never matches and is reported
     * as "anonymous user" in the message.
     */
    private static void ensureCommentAuthoredBy(Comment comment, User user) {
        User author = comment.getUser();
        if (!author.equals(user))
            throw new NotPermittedException(String.format("Comment %s is authored by %s, not %s",
                comment.getPermaId(), author.getUsername(), user != null ? user.getUsername() : "anonymous user"));
    }

    /**
     * Publishes one comment; requires a draft or open review, comment permission and authorship.
     */
    public void postComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment c = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, c.getReview());
                ensureCommentAuthoredBy(c, getEffectiveUser());
                commentManager.publishCommentAndAnnounce(c);
                return null;
            }
        });
    }

    /**
     * Publishes all of the effective user's draft comments in the review in one call.
     */
    public void postComments(final PermId<ReviewData> id) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);
                commentManager.publishDraftCommentsAndAnnounce(review, getEffectiveUser());
                return null;
            }
        });
    }

    /**
     * Marks review-level and every item's comments as read for the caller, then builds the
     * detailed review with items.
     */
    public DetailedReviewData markAllCommentsAsRead(final PermId<ReviewData> id) {
        return  txTemplate.execute(new TxCallback<DetailedReviewData>() {
            public DetailedReviewData doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireMarkAsReadPermission(review);

                unreadManager.markReviewCommentsAsRead(getEffectiveUser(), review);
                for (FileRevisionExtraInfo frx : review.getFrxs()) {
                    unreadManager.markFRXCommentsAsRead(getEffectiveUser(), frx);
                }
                DetailedReviewData data = (DetailedReviewData) buildReviewData(review, true, true);
                List<CommentData> comments = new ArrayList<CommentData>();
                comments.addAll(data.getGeneralComments().comments);
                comments.addAll(data.getVersionedComments().comments);
                // The returned data is set to READ for top-level comments and their direct
                // replies, to match the statuses just stored.
                for (CommentData c : comments) {
                    c.setReadStatus(CommentData.Status.READ);
                    for (CommentData r : c.getReplies()) {
                        r.setReadStatus(CommentData.Status.READ);
                    }
                }
                return data;
            }
        });
    }

    /**
     * Stores the read mark for the caller and sets READ on the returned data directly.
     */
    public CommentData markCommentAsRead(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());
                User user = getEffectiveUser();
                new UnreadManager().markAsRead(user, c);
                CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.READ);
                return data;
            }
        });
    }

    /**
     * Stores the leave-unread mark for the caller and sets LEAVE_UNREAD on the returned data
     * directly.
     */
    public CommentData markCommentAsLeaveUnread(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());
                new UnreadManager().markAsLeaveUnread(getEffectiveUser(), c);
                CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.LEAVE_UNREAD);
                return data;
            }
        });
    }

    /**
     * Needs both the open-review comment permission and review.checkUserCanComment for the caller;
     * either failing throws.
     */
    private void requireMarkAsReadPermission(Review review) throws NotPermittedException {
        requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);
        if (!hasMarkAsReadPermission(review))
            throw new NotPermittedException("You do not have permission to change a comment status in the review " + review.getPermaId());
    }


    /**
     * Requires a draft or open review, comment permission and authorship. After deleting, a linked
     * issue key triggers deletion of that issue and the key is cleared from the comment.
     */
    public void removeComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                commentManager.deleteComment(comment);
                if (!StringUtils.isEmpty(comment.getJiraIssueKey())) {
                    // if there's an issue key linked to the comment we also delete the corresponding JIRA issue.
                    deleteLinkedJiraIssue(comment);
                    comment.setJiraIssueKey(null);
                }
                return null;
            }
        });
    }

    /**
     * The issue lookup is scoped to the review's project. Both handler callbacks are empty, so
     * remote errors and credential requests during lookup are dropped; any exception from delete
     * is logged as a warning and not rethrown, so removeComment carries on.
     */
    private void deleteLinkedJiraIssue(Comment comment) {

        JiraIssue jiraIssue = issueService.getJiraIssue(comment.getJiraIssueKey(), QueryContextImpl.Builder.newInstance(jiraServerService)
                .project(comment.getReview().getProject())
                .build(),
                new RemoteExceptionHandler() {
                    public void acceptException(JiraServer jiraServer, Exception e) {
                    }

                    public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                    }
                }
        );

        try {
            jiraIssue.delete();
        } catch (Exception je) {
            logJiraIssueDeleteFailed(comment, je);
        }
    }

    private void logJiraIssueDeleteFailed(Comment comment, Exception e) {
        Logs.APP_LOG.warn(String.format("Deleting linked Jira issue %s failed (%s). Deleting comment regardless.",
                comment.getJiraIssueKey(), e.getMessage()), e);
    }

    /**
     * A published reply to a parent not visible to everyone is rejected, while a draft reply is
     * accepted; the reply is attached to the parent and announced.
     */
    public GeneralCommentData addReply(final PermId<CommentData> commentId, final GeneralCommentData comment) {
        return txTemplate.execute(new TxCallback<GeneralCommentData>() {
            public GeneralCommentData doInTransaction(TransactionStatus status) {
                Comment parent = getRequiredComment(commentId);
                final Review review = parent.getReview();
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);
                if (!comment.isDraft() && !parent.isVisibleToAll())
                    throw new IllegalArgumentException("Can't post replies to drafts.");
                Comment reply = createComment(review, comment);
                parent.addComment(reply);
                commentManager.announceCommentCreation(reply);
                return buildGeneralCommentData(reply, false);
            }
        });
    }

    /**
     * Creates the comment with the message and author, then applies every other field through
     * updateComment, which also rejects replies in the payload.
     */
    private Comment createComment(Review review, CommentData newContent) {
        Comment comment = commentManager.createComment(newContent.getMessage(), review, getEffectiveUser());
        updateComment(newContent, comment);
        return comment;
    }

    /**
     * Overwrites message, update time (current clock), defect flags, draft and deleted flags. Each
     * named metric first removes the comment's field of that name; a new field is added only when
     * the metric's config version defines a comment field under that name, so a name that version
     * does not define just clears the old value.
     */
    private Comment updateComment(CommentData newContent, Comment comment) {
        comment.setMessage(newContent.getMessage());
        comment.setUpdatedDateTime(System.currentTimeMillis());
        comment.setDefectApproved(newContent.isDefectApproved());
        comment.setDefectRaised(newContent.isDefectRaised());
        comment.setDraft(newContent.isDraft());
        comment.setDeleted(newContent.isDeleted());

        // The replies check runs after the scalar fields have been set on the comment.
        if (newContent.getReplies() != null && newContent.getReplies().size() > 0)
            throw new IllegalArgumentException("You cannot specify replies when creating a comment via the API");
        Map<String, CustomFieldData> metrics = newContent.getMetrics();
        if (metrics != null) {
            for (Map.Entry<String, CustomFieldData> metric : metrics.entrySet()) {
                CustomField oldField = comment.getFieldByName(metric.getKey());
                if (oldField != null)
                    comment.removeField(oldField);
                CustomFieldData fieldData = metric.getValue();
                Map<String, FieldDefinition> commentFields =
                    MetricsManager.INSTANCE.getConfig(fieldData.getConfigVersion()).getCommentFields();
                if (commentFields != null) {
                    FieldDefinition fd = commentFields.get(metric.getKey());
                    if (fd != null) {
                        CustomField f = fd.makeCustomField(fieldData.getValue());
                        comment.addField(f);
                    }
                }
            }
        }
        return comment;
    }

    /**
     * An unknown metrics version gives NotFoundException; otherwise the config is converted to SPI
     * field definitions.
     */
    public List<CustomFieldDefData> getMetrics(int metricsVersion) {
        MetricsConfig config = MetricsManager.INSTANCE.getConfig(metricsVersion);
        if (config == null)
            throw new NotFoundException("Unknown metrics version: " + metricsVersion);
        return MetricsUtil.toSPI(config, metricsVersion);
    }

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id) {
        return getGeneralComments(id, false);
    }

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id, boolean withHtml) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareGeneralComments(review, withHtml);
    }

    /**
     * Keeps review-level comments that Comment.isVisible allows for the effective user, in the
     * review's comment order.
     */
    private List<GeneralCommentData> prepareGeneralComments(Review review, boolean renderHtml) {
        List<Comment> comments = review.getComments();
        List<GeneralCommentData> commentDatas = new ArrayList<GeneralCommentData>(comments.size());
        for (Comment c : comments) {
            if (c.isVisible(getEffectiveUser())) {
                commentDatas.add(buildGeneralCommentData(c, renderHtml));
            }
        }
        return commentDatas;
    }

    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id) {
        return getVersionedComments(id, false);
    }

    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id, boolean withHtml) {
        FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, frx.getReview());
        List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        prepareVersionedComments(data, frx, withHtml);
        return data;
    }

    /**
     * Appends to the caller's list, whole-item comments first and inline comments second, each
     * filtered by visibility; appending lets prepareAllRevisionComments gather comments across
     * items.
     */
    private void prepareVersionedComments(List<VersionedLineCommentData> data, FileRevisionExtraInfo frx,
                                          boolean renderHtml) {
        for (FRXComment frxComment : frx.getFrxComments()) {
            if (frxComment.getComment().isVisible(getEffectiveUser()))
                data.add(buildVersionedLineCommentData(frxComment, renderHtml));
        }
        for (InlineComment inlineComment : frx.getInlineComments()) {
            if (inlineComment.getComment().isVisible(getEffectiveUser()))
                data.add(buildVersionedLineCommentData(inlineComment, renderHtml));
        }
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id) {
        return getAllRevisionComments(id, false);
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id, boolean withHtml) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareAllRevisionComments(review, withHtml);
    }

    private List<VersionedLineCommentData> prepareAllRevisionComments(Review review, boolean renderHtml) {
        List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            prepareVersionedComments(data, frx, renderHtml);
        }
        return data;
    }

    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId) {
        return getReplies(commentId, false);
    }

    /**
     * View permission is required, and a draft parent is readable only by its author; replies are
     * filtered by buildRepliesList.
     */
    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean withHtml) {
        Comment c = getRequiredComment(commentId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());
        if (c.isDraft())
            ensureCommentAuthoredBy(c, getEffectiveUser());
        return buildRepliesList(c, withHtml);
    }

    /**
     * Builds the TO_REVIEW filter for the named user, who may be inactive because getUser is used,
     * while the view check in the loop is for the effective user; the result is the named user's
     * list limited to what the caller may see.
     */
    public List<ReviewData> getUncompletedReviewsForUser(String username) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        ReviewFilters reviewFilters = new ReviewFilters(getUser(username));

        Collection<Review> reviews =
                reviewManager.getMatchingReviews(
                        reviewFilters.getFilterDefByKey(com.evbevex.crucible.view.reviewfilters.ReviewFilters.FilterKey.TO_REVIEW), null);

        ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r))
                reviewDataList.add(buildReviewData(r, false, false, permissionCache, transitionCache));
        }
        return reviewDataList;
    }

    /**
     * A null effective user gets an empty list without the filter id being checked. An unknown id
     * throws IllegalArgumentException and a known id without a definition throws RuntimeException.
     * Matches are collected in a HashSet, so duplicates are dropped and order is not kept.
     */
    public List<ReviewData> getFilteredReviews(String filter, boolean details) {

        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        User user = getEffectiveUser();

        if (user != null) {
            ReviewFilters reviewFilters = new ReviewFilters(user);
            ReviewFilterDef filterDef;

            ReviewFilters.FilterKey filterKey = ReviewFilters.FilterKey.fromId(filter);
            if (filterKey == null) {
                throw new IllegalArgumentException("The filter '" + filter + "' is not defined");
            }
            filterDef = reviewFilters.getFilterDefByKey(filterKey);

            if (filterDef != null) {
                Collection<Review> reviews = new HashSet<Review>();
                reviews.addAll(reviewManager.getMatchingReviews(filterDef, null));

                ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
                ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
                ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();

                for (Review r : reviews) {
                    if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache))
                        reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
                }

            } else {
                throw new RuntimeException("Filter '" + filter + "' not defined");
            }
        }

        return reviewDataList;
    }

    /**
     * A null effective user gets an empty list. Otherwise the custom filter definition is filled
     * from the request and the filter title is passed to the manager separately.
     */
    public List<ReviewData> getCustomFilterReviews(final CustomFilterData filter, boolean details)
    {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        User user = getEffectiveUser();
        if (user != null) {
            ReviewFilters reviewFilters = new ReviewFilters(user);

            ReviewFilterDef filterDef = reviewFilters.getCustomFilterDef();
            //fill in empty parts of filterDef
            adjustCustomFilter(filter, filterDef);
            Collection<Review> reviews =
                    reviewManager.getMatchingReviews(filterDef, filter.getTitle());
            ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
            ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
            ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
            for (Review r : reviews) {
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache))
                    reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
            }
        }
        return reviewDataList;
    }

    /**
     * Sets up filter semantics using the rules of ReviewFilter
     * @param filter - the filter data to be transformed to ReviewFilterDef
     * @param filterDef - ReviewFilterDef to fill in
     */
    private void adjustCustomFilter(final CustomFilterData filter, final ReviewFilterDef filterDef)
    {
        // A non-empty project key must resolve, or NotFoundException, and the caller must hold
        // view permission on that project.
        if (filter.getProject() != null && !"".equals(filter.getProject())) {
            Project project = projectManager.getProjectByKey(filter.getProject());
            if (project == null)
                throw new NotFoundException("No project found with key " + filter.getProject());
            filterDef.project = project;
            requirePermission(UserActionManager.ACTION_VIEW, project);
        }

        // States are split on commas, e.g. "A,B" gives "A" and "B"; no trimming is done, so "A, B"
        // gives " B".
        if (filter.getState() != null)
            filterDef.state = filter.getState().split(",");

        // Role filters are set only for non-blank names, and each name must belong to an existing
        // user.
        if (!StringUtils.isBlank(filter.getAuthor()))
            filterDef.author = getUser(filter.getAuthor());

        if (!StringUtils.isBlank(filter.getCreator()))
            filterDef.creator = getUser(filter.getCreator());

        if (!StringUtils.isBlank(filter.getModerator()))
            filterDef.moderator = getUser(filter.getModerator());

        if (!StringUtils.isBlank(filter.getReviewer()))
            filterDef.reviewer = getUser(filter.getReviewer());

        // These three flags are always copied, unlike the optional fields above.
        filterDef.orRoles = filter.isOrRoles();

        filterDef.complete = filter.isComplete();
        filterDef.allReviewersComplete = filter.isAllReviewersComplete();

        // Zero or negative dates leave the bound as getCustomFilterDef set it, so 0 means no bound
        // from the request.
        if (filter.getFromDate() > 0)
            filterDef.fromDate = filter.getFromDate();

        if (filter.getToDate() > 0)
            filterDef.toDate = filter.getToDate();
    }

    /**
     * Returns fixed literals held in the code, not values read from the build or the runtime.
     */
    public VersionInfo getVersionInfo() {
        return new VersionInfo("3.5.2", "2014-08-06");
    }

    /**
     * Checks run in order: a deletable state, a known effective user, then delete permission; a
     * false result from the manager becomes RuntimeException. This method does not go through
     * txTemplate.
     */
    public void deleteReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);

        if (!review.getState().isDeletable()) {
            throw new java.lang.IllegalArgumentException("The review " + id + " in the " + review.getState() + " is not deletable. ");
        }

        String action = UserActionManager.ACTION_DELETE;
        User user = getEffectiveUser();
        if (user == null)
            throw new java.lang.IllegalArgumentException("The user '" + getEffectivePrincipal().getUserName() + "' is not a Crucible user.");

        requireReviewPermission(action, review);
        if (!reviewManager.deleteReview(review, user)) {
            throw new RuntimeException("Failed to delete review " + id);
        }
    }


    /**
     * The action name must be registered, else IllegalArgumentException. The old state is read
     * before the change so the published event carries both the previous and the new state, and
     * the event is published only after the change succeeded.
     */
    @Override
    public ReviewData changeState(final PermId<ReviewData> id, final String action) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                State oldState = review.getState();

                User user = getEffectiveUser();
                UserActionManager.Action act = UserActionManager.getInstance().getAction(action);
                if (act == null) {
                    throw new IllegalArgumentException("Action named '" + action + "' is not a valid review action");
                }
                reviewManager.changeState(review, act.getName(), user);
                eventPublisher.publish(createReviewStateChangedEvent(review, oldState, user, action));
                return buildReviewData(review, false, false);
            }
        });
    }

    private ReviewStateChangedEvent createReviewStateChangedEvent(Review review, State oldState, User user, String action)
    {
        return new ReviewStateChangedEventImpl(
            new PermId<ReviewData>(review.getPermaId()),
            spiUtils.modelStateToDataState(oldState),
            spiUtils.modelStateToDataState(review.getState()),
            action,
            spiUserUtils.createUserData(user));
    }


    /**
     * Maps the enum to its action string and takes the string path above.
     */
    public ReviewData changeState(PermId<ReviewData> id, ReviewService.Action action) {
        return changeState(id, action.getActionString());
    }

    /**
     * Uses the Close action directly; the summary is set after the state change, so a change that
     * throws leaves the summary as it was.
     */
    public ReviewData closeReviewWithSummary(final PermId<ReviewData> id, final String message)
    {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                User user = getEffectiveUser();
                String action = ReviewService.Action.Close.getActionString();
                State oldState = review.getState();
                reviewManager.changeState(review, action, user);
                review.setSummary(message);
                eventPublisher.publish(createReviewStateChangedEvent(review, oldState, user, action));
                return buildReviewData(review, false, false);
            }
        });
    }

    /**
     * Marks the caller complete or incomplete, each guarded by its own action permission.
     */
    public void completeReview(final PermId<ReviewData> id, final boolean complete) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                User user = getEffectiveUser();
                if (complete) {
                    requireReviewPermission(UserActionManager.ACTION_COMPLETE, review);
                    review.setReviewerComplete(user);
                } else {
                    requireReviewPermission(UserActionManager.ACTION_UNCOMPLETE, review);
                    review.setReviewerIncomplete(user);
                }
                return null;
            }
        });
    }

    /**
     * Summary form of each visible child review.
     */
    public List<ReviewData> getChildReviews(PermId<ReviewData> id) {
        return getChildReviews(id, false/* details */);
    }

    /**
     * The parent requires view permission, and each child is kept only if the caller may view it
     * too.
     */
    public List<ReviewData> getChildReviews(PermId<ReviewData> id, boolean details) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        Collection<Review> reviews = review.getChildReviews();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r))
                reviewDataList.add(buildReviewData(r, details, false));
        }
        return reviewDataList;
    }

    /**
     * Makes no permission check. The best suggested key is linked only when the issue lookup
     * returns an issue; RemoteJiraException is logged at debug with its trace and at warn with its
     * message, and is not rethrown.
     */
    @Override
    public void tryAutomaticJiraLinking(final PermId<ReviewData> id)
    {
        txTemplate.execute(new TxCallback<ReviewData>()
        {
            @Override
            public ReviewData doInTransaction(TransactionStatus status) throws Exception
            {
                Review review = getRequiredReview(id);
                String jiraIssueKey = review.getBestSuggestedJiraIssueKey();
                if (jiraIssueKey != null)
                {
                    try
                    {
                        QueryContext queryContext = QueryContextImpl.Builder.newInstance(jiraServerService).project(review.getProject()).build();
                        if (issueService.getJiraIssueAggregateExceptions(jiraIssueKey, queryContext) != null)
                        {
                            review.setJiraIssueKey(jiraIssueKey);
                        }
                    }
                    catch (RemoteJiraException e)
                    {
                        Logs.APP_LOG.debug(e.getMessage(), e);
                        Logs.APP_LOG.warn("Could not link issue key: '" + jiraIssueKey + "' to review: '" + review.getPermaId() + "' due to: " + e.getMessage());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Groups the review's patches by patch source: revisions are scanned and each distinct
     * "PATCH:" source is handled once, e.g. three revisions from "PATCH:4" and one from "PATCH:9"
     * give two groups. Within a group only patches available for adding are listed, each with its
     * upload name and date, anchor data and content URL.
     */
    public List<PatchGroupData> getReviewPatches(final PermId<ReviewData> id)
    {
        return txTemplate.execute(new TxCallback<List<PatchGroupData>>()
        {
            @Override
            public List<PatchGroupData> doInTransaction(TransactionStatus status) throws Exception
            {
                Review review = getRequiredReview(id);
                requireReviewPermission(UserActionManager.ACTION_VIEW, review);
                Set<String> parsedSources = Sets.newHashSet();
                List<PatchGroupData> patchGroups = new ArrayList<PatchGroupData>();
                for (CrucibleRevision revision : review.getRevisions())
                {
                    String sourceName = revision.getSourceName();
                    if (sourceName.startsWith("PATCH:") && !parsedSources.contains(sourceName))
                    {
                        Source source = tryGetSource(sourceName);
                        parsedSources.add(sourceName);
                        if ((source instanceof PatchSource) && source.isAvailable())
                        {
                            List<PatchData> patchData = new ArrayList<PatchData>();
                            for (Integer patchId : ((PatchSource)source).getPatchIds())
                            {
                                Patch patch = PatchManager.getPatchById(patchId);
                                if (patch.isAvailableForAdding())
                                {
                                    UploadItem ui = patch.getUploadItem();
                                    // Anchor data uses the revision through which this source was
                                    // first reached, so every anchored patch in the group gets its
                                    // path from that one revision.
                                    AnchorData anchor = patch.isAnchored() ? makeAnchordPatchData(patch, revision) : null;
                                    String patchUrl = spiUtils.createPatchContentUrlFromPatch(patch);
                                    patchData.add(new PatchData(patch.getId(), ui.getOriginalName(), ui.getCreateDate(), anchor, patchUrl));
                                }
                            }
                            patchGroups.add(new PatchGroupData(patchData, sourceName, source.getDisplayName()));
                        }
                    }
                }
                return patchGroups;
            }
        });
    }

    /**
     * One entry per defined field name for which the comment holds a value, using the field's
     * config version and human-readable value.
     */
    private Map<String,CustomFieldData> buildMetrics(Comment c) {
        Map<String, CustomFieldData> metrics = new HashMap<String, CustomFieldData>();
        for (String name : c.getFieldDefinitions().keySet()) {
            CustomField cf = c.getFieldByName(name);
            if (cf != null)
                metrics.put(name, new CustomFieldData(cf.getConfigVersion(), cf.getHrValue()));
        }
        return metrics;
    }

    /**
     * Uses the review's own can-comment check for the effective user; getReadStatus and
     * requireMarkAsReadPermission depend on it.
     */
    private boolean hasMarkAsReadPermission(Review review) {
        return review.checkUserCanComment(getEffectiveUser());
    }

    /**
     * A user who cannot comment always sees READ; otherwise the stored status is mapped one to
     * one, and a status without a mapping throws IllegalArgumentException.
     */
    private CommentData.Status getReadStatus(User user, Comment comment) {
        if (!hasMarkAsReadPermission(comment.getReview())) {
            return CommentData.Status.READ;
        } else {
            CommentReadStatus.Status status = comment.getReadStatusValue(user);
            switch (status) {
                case LEAVE_UNREAD: return CommentData.Status.LEAVE_UNREAD;
                case READ: return CommentData.Status.READ;
                case UNREAD: return CommentData.Status.UNREAD;
            }
            throw new IllegalArgumentException("Comment status " + status + " cannot be mapped to an API comment status");
        }
    }

    /**
     * Whole-item comments have no line ranges, so both deprecated range arguments are null and no
     * LineRangeDetail list is set.
     */
    private VersionedLineCommentData buildVersionedLineCommentData(FRXComment frxComment, boolean withHtml) {
        FileRevisionExtraInfo frx = frxComment.getFrx();
        Comment comment = frxComment.getComment();
        User user = comment.getUser();
        return new VersionedLineCommentData(new PermId<ReviewItemData>(frx.getPermaId()),
                comment.getMessage(),
                withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null,
                comment.isDraft(),
                comment.isDeleted(),
                comment.isDefectRaised(),
                comment.isDefectApproved(),
                getReadStatus(getEffectiveUser(), comment),
                spiUtils.createUserData(user),
                comment.getCreateDate(),
                null,
                null,
                comment.getPermaId(),
                buildRepliesList(comment, withHtml),
                buildMetrics(comment),
                getReplyToCommentPermId(comment));
    }

    private VersionedLineCommentData buildVersionedLineCommentData(InlineComment inlineComment, boolean withHtml) {
        FileRevisionExtraInfo frx = inlineComment.getFrx();
        Comment comment = inlineComment.getComment();
        User user = comment.getUser();
        // Copied into a new list so it can be sorted; the comparator orders details by FRX
        // revision order, ascending.
        List<InlineCommentRevisionDetail> revDetails = new ArrayList<InlineCommentRevisionDetail>(inlineComment.getDetails());
        // sort the comments by the order they appear in the frx so that the newest revisions appear last
        Collections.sort(revDetails, new Comparator<InlineCommentRevisionDetail>() {
            public int compare(InlineCommentRevisionDetail d1, InlineCommentRevisionDetail d2) {
                return d1.getFrxRevision().getOrder() - d2.getFrxRevision().getOrder();
            }
        });
        List<VersionedLineCommentData.LineRangeDetail> details = new ArrayList<VersionedLineCommentData.LineRangeDetail>();
        for (InlineCommentRevisionDetail detail : revDetails) {
            details.add(new VersionedLineCommentData.LineRangeDetail(detail.getFrxRevision().getRevision().getRevision(), detail.getLineRange()));
        }
        // deprecated API needs us to set toLineRange = (line-range corresponding to last revision in review)
        // and fromLineRange = (line range corresponding to first revision in review)
        InlineCommentRevisionDetail fromDetail = inlineComment.getFromDetail();
        InlineCommentRevisionDetail toDetail = inlineComment.getToDetail();
        VersionedLineCommentData vlcd = new VersionedLineCommentData(new PermId<ReviewItemData>(frx.getPermaId()),
                comment.getMessage(),
                withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null,
                comment.isDraft(),
                comment.isDeleted(),
                comment.isDefectRaised(),
                comment.isDefectApproved(),
                getReadStatus(getEffectiveUser(), comment),
                spiUtils.createUserData(user),
                comment.getCreateDate(),
                fromDetail == null ? null : fromDetail.getLineRange(),
                toDetail == null ? null : toDetail.getLineRange(),
                comment.getPermaId(),
                buildRepliesList(comment, withHtml),
                buildMetrics(comment),
                getReplyToCommentPermId(comment));
        // The per-revision ranges, in revision order, are set after construction, alongside the
        // deprecated from and to ranges passed above.
        vlcd.setLineRanges(details);
        return vlcd;
    }

    /**
     * Replies are built through buildRepliesList, which calls back here, so the whole reply tree
     * is built with the same HTML flag.
     */
    private GeneralCommentData buildGeneralCommentData(Comment c, boolean withHtml) {
        User user = c.getUser();
        return GeneralCommentData.builder()
            .setMessage(c.getMessage())
            .setMessageAsHtml(withHtml ? renderer.render(c.getMessage(), makeContext(c)) : null)
            .setDraft(c.isDraft())
            .setDeleted(c.isDeleted())
            .setDefectRaised(c.isDefectRaised())
            .setDefectApproved(c.isDefectApproved())
            .setReadStatus(getReadStatus(getEffectiveUser(), c))
            .setUser(spiUtils.createUserData(user))
            .setCreateDate(c.getCreateDate())
            .setPermaId(c.getPermaId())
            .setReplies(buildRepliesList(c, withHtml))
            .setMetrics(buildMetrics(c))
            .setParentCommentPermId(getReplyToCommentPermId(c))
            .build();
    }

    /**
     * Render context for the comment's review, using the repository name the project reports as
     * its default; the renderer then fills in the remaining properties.
     */
    @SuppressWarnings ({"unchecked"}) // painful generic-raw type issues
    private CrucibleRenderContext makeContext(Comment c)
    {
        String repo = c.getReview().getProject().getDefaultRepositoryNameIfFisheyeRepository();
        return renderer.setupRenderContextProperties(new CrucibleRenderContext(c.getReview(), " ", null, repo));
    }

    /**
     * Null for a top-level comment, otherwise the perma id of the comment replied to.
     */
    private String getReplyToCommentPermId(Comment c) {
        Comment replyTo = c.getReplyToComment();
        return replyTo == null ? null : replyTo.getPermaId();
    }

    /**
     * Skips deleted replies and shows a draft reply only to its author.
     */
    private List<GeneralCommentData> buildRepliesList(Comment comment, boolean withHtml) {
        List<Comment> replies = comment.getComments();
        List<GeneralCommentData> repliesData = new ArrayList<GeneralCommentData>(replies.size());
        for (Comment c : replies) {
            if (!c.isDeleted() && (!c.getDraft() || c.getUser().equals(getEffectiveUser())))
                repliesData.add(buildGeneralCommentData(c, withHtml));
        }
        return repliesData;
    }

    /**
     * Selects which reviewers prepareReviewersData returns: all, only completed or only
     * uncompleted.
     */
    private static enum ReviewerStatus {ALL, COMPLETED, UNCOMPLETED}

    /**
     * View-permission-checked wrapper used by the three public reviewer getters, run inside a
     * transaction.
     */
    private Set<ReviewerData> getReviewers(final PermId<ReviewData> id, final ReviewerStatus reviewerStatus) {
        return txTemplate.execute(new TxCallback<Set<ReviewerData>>() {
            public Set<ReviewerData> doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireReviewPermission(UserActionManager.ACTION_VIEW, review);
                return prepareReviewersData(review, reviewerStatus);
            }
        });
    }

    /**
     * Participants who are not reviewers are skipped; completion is judged by isAllComplete.
     * Returns a HashSet, so order is not kept.
     */
    private Set<ReviewerData> prepareReviewersData(Review review, ReviewerStatus reviewerStatus) {
        Set<ReviewerData> reviewers = new HashSet<ReviewerData>();
        for (ReviewParticipant u : review.getParticipants()) {
            if (u.isReviewer()) {
                switch (reviewerStatus) {
                    case ALL:
                        reviewers.add(spiUtils.createReviewerData(u));
                        break;
                    case COMPLETED:
                        if (u.isAllComplete())
                            reviewers.add(spiUtils.createReviewerData(u));
                        break;
                    case UNCOMPLETED:
                        if (!u.isAllComplete())
                            reviewers.add(spiUtils.createReviewerData(u));
                        break;
                }
            }
        }
        return reviewers;
    }

    public Set<ReviewerData> getAllReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.ALL);
    }

    public Set<ReviewerData> getCompletedReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.COMPLETED);
    }

    public Set<ReviewerData> getUncompletedReviewers(PermId<ReviewData> id) {
        return getReviewers(id, ReviewerStatus.UNCOMPLETED);
    }

    /**
     * Two paths. A caller with ACTION_MOD_FILES may add any active users who are allowed reviewers
     * of the project. Anyone else may only join the review themselves.
     */
    public void addReviewers(final PermId<ReviewData> id, final String[] userNames) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws DbException {

                Review review = getRequiredReview(id);
                if (hasReviewPermission(UserActionManager.ACTION_MOD_FILES, review)) {
                    // Names are processed in order; the first that is unknown, not an allowed
                    // reviewer or already the author or moderator throws, after earlier names in
                    // the same call have already been passed to addReviewer.
                    for (String userName : userNames) {
                        User user = getActiveUser(userName);
                        if (!projectManager.isAllowedReviewer(review.getProject(), user))
                            throw new NotPermittedException(String.format("User %s is not in the list of allowed reviewers for project %s and therefore cannot be added to review %s. No reviewers added.", user.getUsername(), review.getProject().getProjKey(), review.getPermaId()));
                        ReviewParticipant reviewParticipant = reviewManager.addReviewer(review, user);
                        if (!reviewParticipant.isReviewer()) {
                            throw new IllegalArgumentException("Could not add reviewer '"
                                    + userName + "' as they are already the author and/or moderator.");
                        }
                    }
                } else if (getEffectiveUser() == null) {
                    throw new NotPermittedException("Anonymous user cannot add reviewers to a review.");
                } else if (userNames.length != 1 || !getEffectiveUser().getUsername().equals(userNames[0]) ||
                        !review.isAllowReviewerToJoin() || !projectManager.isAllowedReviewer(review.getProject(), getEffectiveUser())) {
                    throw new NotPermittedException("You do not have permission to join this review.");
                } else {
                    ReviewParticipant reviewParticipant = reviewManager.addReviewer(review, getEffectiveUser());
                    if (!reviewParticipant.isReviewer()) {
                        throw new IllegalArgumentException("Could not add reviewer '"
                                + userNames[0] + "' as they are already the author and/or moderator.");
                    }
                }
                return null;
            }
        });
    }

    /**
     * Rejects users who do not exist or are not active with NotFoundException.
     */
    private User getActiveUser(String username) throws DbException {
        User user = userManager.getActiveUser(username);
        if (user == null)
            throw new NotFoundException("The user named '" + username + "' is not a Crucible user.");
        return user;
    }

    /**
     * Accepts any existing user, active or not; only a missing user gives NotFoundException.
     */
    private User getUser(String username) throws DbException {
        User user = userManager.getUser(username);
        if (user == null)
            throw new NotFoundException("The user named '" + username + "' does not exist.");
        return user;
    }

    /**
     * Uses getUser, so an inactive user can still be removed; requires a draft or open review and
     * ACTION_MOD_FILES.
     */
    public void removeReviewer(final PermId<ReviewData> id, final String userName) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                User user = getUser(userName);
                review.removeReviewer(user);
                return null;
            }
        });
    }

    /**
     * The notification is saved in the current Hibernate session before being sent; recipients
     * come from its defaults, and the returned list holds one entry per recipient.
     */
    public List<UserData> remindIncompleteReviewers(PermId<ReviewData> id) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                User currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(currentUser, review);
                HibernateUtil.currentSession().save(notification);
                Collection<User> recipients = notification.getDefaultRecipients();
                notification.doNotify(recipients);
                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                for (User user : recipients)
                    recipientData.add(spiUserUtils.createUserData(user));
                return recipientData;
            }
        });
    }

    /**
     * Each named user must be active and a participant of the review; other names are skipped
     * without error and do not appear in the returned list. The custom message is set before the
     * notification is saved and sent.
     */
    public List<UserData> remindIncompleteReviewers(PermId<ReviewData> id,
            final List<String> recipients, final String message) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                User currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(currentUser, review);
                notification.setMessage(message);
                HibernateUtil.currentSession().save(notification);
                List<User> recipientUsers = new ArrayList<User>(recipients.size());
                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                for (String username : recipients) {
                    User user = userManager.getActiveUser(username);
                    if (user != null && review.getParticipant(user) != null) {
                        recipientUsers.add(user);
                        recipientData.add(spiUserUtils.createUserData(user));
                    }
                }
                notification.doNotify(recipientUsers);
                return recipientData;
            }
        });
    }


    /**
     * Checks only permission, not review state, so it can return true for an action that
     * requireOpenReviewPermission would still reject on a closed review.
     */
    @Override
    public boolean hasPermission(PermId<ReviewData> id, String actionName) {
        Review review = getRequiredReview(id);
        return hasReviewPermission(actionName, review);
    }

    public String extractReviewTitle(final String text)
    {
        return ReviewUtil.extractReviewTitle(text);
    }

    /**
     * Project-level check for the effective principal; used by requirePermission before a review
     * exists.
     */
    protected boolean hasReviewPermission(String actionName, Project project)
    {
        return ReviewUtil.principalCanDoProjectAction(getEffectivePrincipal(), actionName, project);
    }

    /**
     * Review-level check without a cache.
     */
    private boolean hasReviewPermission(String actionName, Review review)
    {
        return ReviewUtil.principalCanDoReviewAction(getEffectivePrincipal(), null, actionName, review);
    }

    /**
     * Review-level check that reuses the caller's cache across a loop of reviews.
     */
    private boolean hasReviewPermission(String actionName, Review review,
                                        ReviewUtil.ActionAllowedCache permissionsCache)
    {
        return ReviewUtil.principalCanDoReviewAction(getEffectivePrincipal(), actionName, review, permissionsCache);
    }

    /**
     * The action's display name is looked up only to build the NotPermittedException message.
     */
    private void requirePermission(String actionName, Project project) {
        if (!hasReviewPermission(actionName, project)) {
            UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName() + " in project "
                    + project.getName());
        }
    }

    private void requireReviewPermission(String actionName, Review review) {
        if (!hasReviewPermission(actionName, review)) {
            UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName() + " the review " +
                    review.getPermaId());
        }
    }

    /**
     * The state check runs first, so a review that is neither draft nor open gives
     * IllegalStateException regardless of the caller's permissions.
     */
    private void requireOpenReviewPermission(String actionName, Review review)
    {
        if (!review.getState().isDraftMetaState() && !review.getState().isOpenMetaState())
        {
            throw new IllegalStateException(String.format("Review %s must be in draft or open to perform action %s.",
                                                          review.getPermaId(), actionName));
        }
        requireReviewPermission(actionName, review);
    }
}
