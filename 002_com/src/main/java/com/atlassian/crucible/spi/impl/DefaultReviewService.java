/*
 * Implements the review service API over the review, comment, item and source managers: creating
 * reviews from plain data, changesets, patches and snippets, editing review items, adding and
 * publishing comments, managing reviewers, changing state and running review filters. Most
 * mutating methods run inside txTemplate callbacks. They resolve the review, item or comment by
 * perm id, then check a permission for the effective principal, and only then change the model.
 * Results are converted to SPI data objects by buildReviewData, buildReviewItemData and the
 * comment builders, which read the effective user again for visibility and read status. Checked
 * exceptions raised inside callbacks are rethrown as RuntimeException. The patch methods unwrap
 * PatchAnchorFailedException back to its checked type.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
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
import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContextBuilderFactory;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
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
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;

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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Spring component registered under the bean name "reviewService" and exported to plugins as
 * ReviewService. Apart from the injected collaborators and the helper built in the constructor, it
 * keeps no per-call state, so every call works out its user from effectiveUserProvider afresh.
 */
@Component("reviewService")
@AvailableToPlugins(ReviewService.class)
public class DefaultReviewService implements ReviewService {
    /**
     * Every public method that changes the model wraps its work in a TxCallback run by this
     * template; most plain getters call the managers directly.
     */
    private final TxTemplate txTemplate;
    /**
     * The only source of the acting user and principal, used both for permission checks and for
     * stamping authors on comments, uploads and reviews.
     */
    private final EffectiveUserProvider effectiveUserProvider;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final UnreadManager unreadManager;
    /**
     * Resolves repository, upload and patch source names to Source objects for the effective
     * principal.
     */
    private final SourceFactory sourceFactory;
    private final ContentManager contentManager;
    private final SnippetManager snippetManager;
    private final NotificationManager notificationManager;
    private final WikiRenderer renderer;
    /**
     * Converts model objects (reviews, revisions, users, reviewers) into their SPI data forms and
     * builds content URLs.
     */
    private final SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;
    private final ReviewManager reviewManager;
    private final JiraIssueService issueService;
    private final QueryContextBuilderFactory queryContextFactory;
    /**
     * Not injected: the constructor creates it, and doSearchAndSetAnchor uses it to match uploaded
     * patches against a repository.
     */
    private final PatchAnchorHelper patchAnchorHelper;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final CommentManager commentManager;

    /**
     * Spring supplies every collaborator except patchAnchorHelper, which is the one dependency
     * created here.
     */
    @Autowired
    public DefaultReviewService(final TxTemplate txTemplate, final EffectiveUserProvider effectiveUserProvider,
            final ProjectManager projectManager, final UserManager userManager, 
            final UnreadManager unreadManager, final SourceFactory sourceFactory,
            final ContentManager contentManager, final SnippetManager snippetManager,
            final NotificationManager notificationManager, final WikiRenderer renderer,
            final SPIUtils spiUtils, final SPIUserUtils spiUserUtils, final ReviewManager reviewManager,
            final JiraIssueService issueService, final QueryContextBuilderFactory queryContextFactory,
            final CommitterUserMappingManager committerUserMappingManager, final CommentManager commentManager) {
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
        this.queryContextFactory = queryContextFactory;
        this.committerUserMappingManager = committerUserMappingManager;
        this.commentManager = commentManager;
        this.patchAnchorHelper = new PatchAnchorHelper();
    }

    /**
     * May return null when the caller maps to no user; deleteReview, addReviewers and the filter
     * methods check for that case explicitly.
     */
    private User getEffectiveUser() {
        return effectiveUserProvider.getEffectiveUser();
    }

    /**
     * The principal, not the User, is what permission checks and source lookups receive, so both
     * are fetched separately from the provider.
     */
    private Principal getEffectivePrincipal() {
        return effectiveUserProvider.getEffectivePrincipal();
    }

    /**
     * Builds the review inside one transaction and returns the summary form without details or
     * review items.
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
     * Adds the listed reviewers as well; the cast holds because passing details=true makes
     * buildReviewData start from a DetailedReviewData.Builder.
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
     * With a null anchor tryAnchorPatch does nothing, so the checked anchor exception cannot come
     * from anchoring; if it still appears it is logged and rethrown unchecked.
     */
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch) {
        try {
            return createReviewFromPatch(reviewData, patch, null);    
        } catch (final PatchAnchorFailedException e) {
            // should not happen as we are not trying to anchor the patch
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }

    /**
     * Creates the review, stores the patch text as an upload, attaches every revision the patch
     * describes, then optionally anchors the patch to a repository, all in one transaction.
     */
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch, final AnchorData anchorData)
            throws PatchAnchorFailedException {
        // The callback's checked exceptions surface from the template inside a RuntimeException,
        // so the catch below digs out PatchAnchorFailedException and rethrows it as the declared
        // checked type.
        try {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status) throws PatchAnchorFailedException {
                    Review review = createReviewFromReviewData(reviewData);
                    try {
                        // The upload is named from the new review's perm id with "-patch.txt"
                        // appended, and the patch text is trimmed of surrounding whitespace before
                        // storage.
                        UploadItem ui =
                                UploadManager.createUploadItem(getEffectiveUser(),
                                        review.getPermaId() + "-patch.txt", patch.trim(), "text/plain",
                                        "patch for review " + review.getPermaId());
                        final Patch p = PatchManager.createPatch(ui);
                        p.setReview(review);
                        // Revisions are attached before anchoring because tryAnchorPatch works on
                        // the stored patch, which must already belong to the review.
                        PatchReviewCreationHelper.addAllPatchRevsToReview(p, review, getEffectiveUser());

                        // An anchoring failure throws out of the callback, so no review data is
                        // returned to the caller.
                        tryAnchorPatch(p, anchorData);

                        return buildReviewData(review, false, false);
                    } catch (SourceException se) {
                        throw new RuntimeException(se);
                    } catch (java.io.IOException ioe) {
                        throw new RuntimeException(ioe);
                    } catch (PatchException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (RuntimeException rte) {
            // Only a PatchAnchorFailedException cause is converted back; every other runtime
            // failure propagates unchanged.
            if (rte.getCause() instanceof PatchAnchorFailedException) {
                throw (PatchAnchorFailedException) rte.getCause();
            }
            throw rte;
        }
    }

    /**
     * Three cases: no anchor data or no repository leaves the patch unanchored; a repository
     * without a path triggers a search; a repository with a path is trusted as given, together
     * with its strip count.
     */
    private void tryAnchorPatch(Patch p, AnchorData anchorData) throws DbException, java.io.IOException, SourceException, PatchAnchorFailedException {
        if (anchorData != null && anchorData.getAnchorRepository() != null) {
            if (anchorData.getAnchorPath() == null) {
                // no anchor path, we need to search repository
                doSearchAndSetAnchor(p, anchorData);
            } else {
                // anchor info already provided
                p.setAnchored(true);
                p.setAnchorPath(anchorData.getAnchorPath());
                p.setAnchorSource(anchorData.getAnchorRepository());
                p.setStripCount(anchorData.getStripCount());
            }
        }
    }

    /**
     * Searches the named repository for a place the patch applies, failing with
     * PatchAnchorFailedException when the repository is not a RepositorySource or when no anchor
     * is found.
     */
    private void doSearchAndSetAnchor(Patch p, AnchorData anchorData)
            throws DbException, java.io.IOException, SourceException, PatchAnchorFailedException {
        final Source source = sourceFactory.getSource(anchorData.getAnchorRepository(), getEffectivePrincipal());
        // Any other source type, such as an upload or patch source, cannot host an anchor, and the
        // message names the concrete class found.
        if (!(source instanceof RepositorySource)) {
            throw new PatchAnchorFailedException(String.format(
                    "Incorrect repository type [%s] for patch anchoring. Patches can only be anchored to Fisheye repositories.",
                    source.getClass().getSimpleName()), anchorData);
        }

        // The cast relies on sourceFactory returning a PatchSource for names with the "PATCH:"
        // prefix followed by the patch id.
        final PatchSource patchSource =
                (PatchSource) sourceFactory.getSource("PATCH:" + p.getId(), getEffectivePrincipal());

        // Only the single requested repository is offered as a candidate; the result carries a
        // worked flag and an error message read below.
        final PatchAnchorHelper.PatchAnchorResult anchorResult =
                patchAnchorHelper.anchorPatch(contentManager, p, patchSource, Collections.singletonList(source), null);

        if (!anchorResult.worked) {
            throw new PatchAnchorFailedException(String.format(
                    "Unable to anchor patch [%s] to repository [%s]: " + anchorResult.errorMsg,
                    p.getUploadItem().getOriginalName(),
                    anchorData.getAnchorRepository()),
                    anchorData);
        }
    }

    /**
     * Creates a snippet review and adds the snippet text as a single uploaded file, choosing a
     * file name so its extension can drive content handling.
     */
    public ReviewData createSnippetReview(final ReviewData reviewData, final String snippet, final String filename) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                Review review = createSnippetFromReviewData(reviewData);
                try {
                    // a name without a dot is taken as the extension of a generic file name
                    String newFilename;
                    // For example: null or "" gives "filename.txt", "java" gives "filename.java",
                    // and "Foo.java" is kept unchanged.
                    if (StringUtils.isEmpty(filename)) {
                        newFilename = "filename.txt";
                    } else if (filename.indexOf('.') == -1) {
                        newFilename = "filename." + filename;
                    } else {
                        newFilename = filename;
                    }
                    // addFileToSnippet returns the review to use from then on, so the local
                    // variable is replaced before building the result.
                    review =
                            snippetManager.addFileToSnippet(
                                    review, newFilename, snippet,
                                    "text/plain", contentManager, null);

                    return buildReviewData(review, false, false);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Creates a review and attaches each changeset from one repository, taking the title from the
     * first changeset comment with text and, for repository sources, the author from the
     * committer-to-user mapping.
     */
    public ReviewData createReviewFromChangeSets(final ReviewData reviewData, final String repository,
            final List<ChangesetData> changesets) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                try {
                    Review review = createReviewFromReviewData(reviewData);
                    Source s = sourceFactory.getSource(repository, getEffectivePrincipal());
                    ReviewCreationHelper ch =
                            new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager);
                    String title = null;
                    User author = null;
                    // With exactly one changeset the helper runs in ALL_AND_FAIL mode; with two or
                    // more it uses ALL. For example, a list of one id uses ALL_AND_FAIL and a list
                    // of three uses ALL.
                    ReviewCreationHelper.MetadataFilter filter = changesets.size() == 1 ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL : ReviewCreationHelper.MetadataFilter.ALL;
                    for (ChangesetData changeset : changesets) {
                        final CrucibleChangeSet cs = ch.addChangeSet(getEffectiveUser(), changeset.getId(),
                                        Review.AttachMethod.ITERATION, null, filter);
                        // The title is taken once, from the first changeset whose comment is not
                        // blank; later comments are ignored.
                        if (StringUtils.isBlank(title) && !StringUtils.isBlank(cs.getComment())) {
                            title = ReviewUtil.extractReviewTitle(cs.getComment());
                        }
                        // Only repository sources have committers that map to users; a null
                        // mapping leaves author null, so the next changeset's committer is tried.
                        if (s instanceof RepositorySource && author == null && reviewData.getAuthor() == null) {
                            author = committerUserMappingManager.getUserForCommitter(s.getName(), cs.getAuthor());
                        }
                    }

                    // An explicit name in reviewData always wins over the derived title.
                    if (!StringUtils.isBlank(title) && reviewData.getName() == null) {
                        review.setName(title);
                    }

                    // The derived author is applied only when none was given; otherwise the author
                    // set by createReviewFromReviewData stays.
                    if (author != null && reviewData.getAuthor() == null) {
                        review.setAuthor(author);
                    }

                    return buildReviewData(review, false, false);
                } catch (SourceException se) {
                    throw new RuntimeException(se);
                }
            }
        });
    }

    /**
     * Used after every user lookup on the creation path to report which role is missing.
     */
    private void ensureNotNull(User user, String participantType) {
        if (user == null) {
            throw new IllegalArgumentException("Review " + participantType + " has to be specified.");
        }
    }

    /**
     * Shared by every normal creation path: checks create permission on the project, resolves the
     * creator, author and moderator, links a visible parent, and applies optional description,
     * join flag, issue key, due date and reminder date.
     */
    private Review createReviewFromReviewData(final ReviewData reviewData) {
        Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null) {
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        }
        // Permission is checked before any user lookup, so a caller without create rights gets
        // NotPermittedException even if named users are unknown.
        requirePermission(UserActionManager.ACTION_CREATE, project);

        User creator;
        if (reviewData.getCreator() != null) {
            // getUser throws NotFoundException for an unknown name, so the null check below can
            // only fire when the effective user is null.
            creator = getUser(reviewData.getCreator().getUserName());
        } else {
            creator = getEffectiveUser();
        }
        ensureNotNull(creator, "creator");

        // The manager creates the review with project defaults; the fields set below override
        // them.
        Review review = reviewManager.createReviewWithDefaults(projectManager, project, reviewData.getName(), creator);
        // A blank description is skipped so the default from createReviewWithDefaults stays.
        if (!StringUtils.isBlank(reviewData.getDescription())) {
            review.setDescription(reviewData.getDescription());
        }

        User author;
        if (reviewData.getAuthor() != null) {
            author = getUser(reviewData.getAuthor().getUserName());
        } else {
            // if the author is not set, then the author is the creator
            author = creator;
        }
        ensureNotNull(author, "author");
        review.setAuthor(author);

        // moderator is optional in the API; it defaults to the creator
        if (project.isModeratorEnabled()) {
            User moderator;
            if (reviewData.getModerator() != null) {
                moderator = getUser(reviewData.getModerator().getUserName());
            } else {
                moderator = creator;
            }
            review.setModerator(moderator);
        }

        if (reviewData.getParentReview() != null) {
            final String parentId = reviewData.getParentReview().getId();
            final Review parentReview = reviewManager.getReviewByPermaId(parentId);
            // A missing parent and a parent the caller cannot view give the same message.
            if (parentReview == null || !hasReviewPermission(UserActionManager.ACTION_VIEW, parentReview)) {
                throw new IllegalArgumentException("Unknown parent review specified: " + parentId);
            }
            review.setParentReview(parentReview);
        }

        // Creator is set explicitly after creation, on top of what createReviewWithDefaults did
        // with it.
        review.setCreator(creator);

        // The join flag is a nullable Boolean; null leaves the project default in place.
        if (reviewData.isAllowReviewersToJoin() != null) {
            review.setAllowReviewerToJoin(reviewData.isAllowReviewersToJoin());
        }

        // An explicit issue key wins; otherwise the review's own best suggestion is used, and a
        // null suggestion leaves the key unset.
        final String jiraIssueKey;
        if (reviewData.getJiraIssueKey() != null) {
            jiraIssueKey = reviewData.getJiraIssueKey();
        } else {
            jiraIssueKey = review.getBestSuggestedJiraIssueKey();
        }
        
        if (jiraIssueKey != null) {
            review.setJiraIssueKey(jiraIssueKey);
        }

        if (reviewData.getDueDate() != null) {
            review.setDueDate(reviewData.getDueDate());
        }

        if (reviewData.getReminderDate() != null) {
            review.setReminderDate(reviewData.getReminderDate());
        }

        return review;
    }

    /**
     * Snippet variant of creation: needs ACTION_CREATE_SNIPPET instead of ACTION_CREATE, always
     * makes the creator the author, sets no moderator or parent, and copies name, description and
     * summary even when they are null.
     */
    private Review createSnippetFromReviewData(final ReviewData reviewData) {
        final Project project = projectManager.getProjectByKey(reviewData.getProjectKey());
        if (project == null) {
            throw new IllegalArgumentException("No project found with key " + reviewData.getProjectKey());
        }
        requirePermission(UserActionManager.ACTION_CREATE_SNIPPET, project);

        final User creator;
        if (reviewData.getCreator() != null) {
            creator = getUser(reviewData.getCreator().getUserName());
        } else {
            creator = getEffectiveUser();
        }
        ensureNotNull(creator, "creator");

        final Review review = reviewManager.createSnippetReviewWithDefaults(projectManager, project,
                reviewData.getName(), creator);
        review.setDescription(reviewData.getDescription());
        review.setAuthor(creator);
        review.setCreator(creator);
        // Snippet files come from uploads, so the default source is the "UPLOAD:" prefix with no
        // id.
        review.setDefaultSource("UPLOAD:");
        review.setName(reviewData.getName());
        review.setSummary(reviewData.getSummary());

        return review;
    }

    /**
     * Builds the review as for plain data, then adds each listed reviewer by user name; a null
     * reviewer list adds none, and an unknown name throws NotFoundException.
     */
    private Review createReviewFromDetailedReviewData(final DetailedReviewData detailedReviewData) throws DbException {
        Review review = createReviewFromReviewData(detailedReviewData);
        
        if (detailedReviewData.getReviewers() != null) {
            for (ReviewerData reviewer : detailedReviewData.getReviewers().reviewer) {
                review.addReviewer(getUser(reviewer.getUserName()));
            }
        }

        return review;
    }

    /**
     * Only resolves the review; callers must still check a permission, since this method checks
     * none.
     */
    private Review getRequiredReview(final PermId<ReviewData> id) throws PermaIdFormatException {
        Review review = reviewManager.getReviewByPermaId(id.getId());

        if (review == null) {
            throw new NotFoundException("No review exists with permId '" + id.getId() + "'", id);
        }

        return review;
    }

    /**
     * A deleted comment is reported as missing just like a nonexistent one, so callers never act
     * on deleted comments.
     */
    private Comment getRequiredComment(PermId<CommentData> id) {
        Comment comment = commentManager.getById(getCommentId(id));
        if (comment == null || comment.isDeleted()) {
            throw new NotFoundException(String.format("No comment exists with permId '%s'", id.getId()), id);
        }

        return comment;
    }
    
    /**
     * Looks up a review item by perm id with no check of which review it belongs to.
     */
    private FileRevisionExtraInfo getRequiredFileRevisionExtraInfo(PermId<ReviewItemData> id) {
        FileRevisionExtraInfo frx = FRXManager.getByPermaId(id.getId());

        if (frx == null) {
            throw new NotFoundException(String.format("No file revision info exists with permId '%s'", id.getId()), id);
        }

        return frx;
    }

    /**
     * Also rejects an item that exists but belongs to another review, so an item id cannot be used
     * through the wrong review.
     */
    private FileRevisionExtraInfo getRequiredFileRevisionExtraInfo(PermId<ReviewItemData> id, Review review) {
        FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);

        if (!review.equals(frx.getReview())) {
            throw new NotFoundException(String.format("No file revision info exists with permId '%s' in review %s",
                    id.getId(), review.getPermaId()), id);
        }

        return frx;
    }

    /**
     * Attaches changesets from one repository to an open review; the returned data is built before
     * the changesets are added, so it does not list them.
     */
    public ReviewData addChangesetsToReview(final PermId<ReviewData> id, final String repository, 
            final List<ChangesetData> changesets) 
    {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws SourceException {
                Review review = getRequiredReview(id);
                // Requires the review to be in a draft or open state and the caller to hold
                // ACTION_MOD_FILES.
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                ReviewData reviewData = buildReviewData(review, false, false);

                Source s = sourceFactory.getSource(repository, getEffectivePrincipal());
                ReviewCreationHelper ch = new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager);
                for (ChangesetData changeset : changesets) {
                    // As in createReviewFromChangeSets, a single changeset uses ALL_AND_FAIL and
                    // several use ALL.
                    ch.addChangeSet(getEffectiveUser(), changeset.getId(), Review.AttachMethod.ITERATION, null,
                            changesets.size() == 1 ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL : ReviewCreationHelper.MetadataFilter.ALL);
                }

                return reviewData;
            }
        });
    }

    /**
     * Same delegation as createReviewFromPatch: no anchor data means anchoring is skipped.
     */
    public ReviewData addPatchToReview(PermId<ReviewData> id, String patch) {
        try {
          return addPatchToReview(id, patch, null);    
        } catch (final PatchAnchorFailedException e) {
            // should not happen as we are not trying to anchor the patch
            Logs.APP_LOG.error("should not throw PatchAnchorFailedException when not anchoring", e);
            throw new RuntimeException("should not throw PatchAnchorFailedException when not anchoring", e);
        }
    }   


    /**
     * Adds a further patch to an existing open review and optionally anchors it, unwrapping anchor
     * failures the same way as createReviewFromPatch.
     */
    public ReviewData addPatchToReview(final PermId<ReviewData> id, final String patch, final AnchorData anchorData)
            throws PatchAnchorFailedException {
        try {
            return txTemplate.execute(new TxCallback<ReviewData>() {
                public ReviewData doInTransaction(TransactionStatus status)
                        throws java.io.IOException, FileRevisionException, PatchAnchorFailedException {
                    Review review = getRequiredReview(id);
                    if (review == null) {
                        throw new NotFoundException("Review with id " + id.getId() + " could not be found");
                    }

                    requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                    List<Patch> patches = PatchManager.findReviewPatches(review);
                    // The count of existing patches makes the upload name distinct; with two
                    // patches already stored the new name ends in "-patch-2.txt".
                    int noOfPatches = patches.size();
                    try {
                        UploadItem ui =
                                UploadManager.createUploadItem(getEffectiveUser(),
                                        String.format("%s-patch-%d.txt", review.getPermaId(), noOfPatches),
                                        patch.trim(),
                                        "text/plain", String.format("patch for review %s", review.getPermaId()));
                        final Patch p = PatchManager.createPatch(ui);
                        p.setReview(review);
                        PatchReviewCreationHelper.addAllPatchRevsToReview(p, review, getEffectiveUser());

                        tryAnchorPatch(p, anchorData);

                        // Unlike patch creation, the result includes review items, so the caller
                        // sees the revisions the patch added.
                        return buildReviewData(review, false, true);
                    } catch (SourceException se) {
                        throw new RuntimeException(se);
                    } catch (java.io.IOException ioe) {
                        throw new RuntimeException(ioe);
                    } catch (PatchException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (RuntimeException rte) {
            if (rte.getCause() instanceof PatchAnchorFailedException) {
                throw (PatchAnchorFailedException) rte.getCause();
            }
            throw rte;
        }
    }

    /**
     * Adds specific file revisions, grouped by source and path, to an open review; every revision
     * string must resolve or the whole call fails with IllegalArgumentException.
     */
    public DetailedReviewData addReviewRevisions(final PermId<ReviewData> reviewId, final List<CrucibleRevisionData> reviewItems)
            throws IllegalArgumentException, NotFoundException, NotPermittedException {
        return txTemplate.execute(new TxCallback<DetailedReviewData>() {
            public DetailedReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                for (CrucibleRevisionData revision : reviewItems) {
                    // tryGetSource fails with IllegalArgumentException when the source exists but
                    // is unavailable.
                    final Source s = tryGetSource(revision.getSource());
                    final ReviewCreationHelper helper = makeReviewCreationHelper(s, review, revision.getSource());

                    for (String revStr : revision.getRevisions()) {

                        CrucibleRevision fileRevision = getFileRevision(s, revision.getPath(), revStr);
                        if (fileRevision != null) {
                            // SINGLE_REVISION with MetadataFilter.NONE attaches exactly the named
                            // revision without pulling in changeset metadata.
                            helper.addRevisions(getEffectiveUser(), Arrays.asList(fileRevision),
                                    Review.AttachMethod.SINGLE_REVISION, null, ReviewCreationHelper.MetadataFilter.NONE);
                        } else {
                            throw new IllegalArgumentException(revision.getPath()
                                    + " at revision " + revStr + " does not exist in source " + revision.getSource());
                        }
                    }
                }

                // details and items are both requested, so the cast to DetailedReviewData holds.
                return (DetailedReviewData) buildReviewData(review, true, true);
            }
        });
    }

    /**
     * Creates one review item from an explicit list of revisions of the same file; the revisions
     * must group under exactly one path.
     */
    public FisheyeReviewItemData addReviewItem(final PermId<ReviewData> reviewId,
            final FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException
    {
        return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
            public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                final Source s = tryGetSource(reviewItem.getRepositoryName());

                if (reviewItem.getExpandedRevisions() == null) {
                    throw new IllegalArgumentException("the given review item is not valid. There are no revisions.");
                }

                // Revisions are resolved one by one; a null entry is passed on to the grouping
                // step unchanged.
                List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(reviewItem.getExpandedRevisions().size());

                for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                    revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                }

                // The source groups revisions by path and sorts each group. Two revisions of one
                // path give one group and succeed; revisions of two different paths give two
                // groups and are rejected.
                List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);
                if (groupedRevisions.size() == 1) {
                    final List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();
                    // The first sorted revision creates the item; the others are inserted at the
                    // position the source computes against what is already in the item.
                    FileRevisionExtraInfo frx = FRXManager.createAndAddFRX(sortedRevisions.get(0), review);
                    
                    for (int i = 1; i < sortedRevisions.size(); i++) {
                        CrucibleRevision fr = sortedRevisions.get(i);
                        frx.addRevision(s.getInsertIndex(frx.getCrucibleRevisions(), fr, null), fr);
                    }

                    return buildReviewItemData(frx, null);
                } else {
                    throw new IllegalArgumentException("the given review item is not valid.");
                }
            }
        });
    }
    
    /**
     * Resolves a source inside a thread-scoped Disposer frame that is popped in finally, even when
     * the lookup throws; an unavailable source becomes IllegalArgumentException with the source's
     * own exception as cause.
     */
    private Source tryGetSource(String name) {
        try {
            Disposer.pushThreadInstance();
            final Source s = sourceFactory.getSource(name, getEffectivePrincipal());
            if (s.isAvailable()) {
                return s;
            } else {
                throw new IllegalArgumentException("the given source " + name + " is not available", s.getException());
            }
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Replaces the revisions of an existing item in an open review with the supplied set, which
     * must again group under one path, and updates the show-as-diff flag.
     */
    public FisheyeReviewItemData setReviewItem(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> itemId,
            final FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException
    {
        return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
            public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                final Source s = tryGetSource(reviewItem.getRepositoryName());
                Collection<ReviewItemRevisionData> revisionDataList = reviewItem.getExpandedRevisions();
                if (revisionDataList != null) {

                    List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(revisionDataList.size());

                    for (ReviewItemRevisionData revision : reviewItem.getExpandedRevisions()) {
                        revisions.add(getFileRevision(s, revision.getPath(), revision.getRevision()));
                    }

                    List<Pair<Path, List<CrucibleRevision>>> groupedRevisions = s.groupFileRevisions(revisions);
                    if (groupedRevisions.size() == 1) {
                        final List<CrucibleRevision> sortedRevisions = groupedRevisions.get(0).getSecond();
                        // The item must exist and belong to this review; otherwise
                        // NotFoundException.
                        FileRevisionExtraInfo frx = FRXManager.getByPermaId(itemId.getId());
                        if (frx == null || !review.equals(frx.getReview())) {
                            throw new NotFoundException("FRX with id '" + itemId.getId() + "' not found.");
                        }

                        // Starts from the item's current revisions and strikes out each one that
                        // is re-supplied. For example, with current {r1, r2} and requested {r2,
                        // r3}, r3 is added and only r1 remains to be removed below.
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
                    } else {
                        throw new IllegalArgumentException("the given review item is not valid.");
                    }
                    
                } else {
                    throw new IllegalArgumentException("the given review item is not valid. There are no revisions.");
                }
            }
        });
    }

    /**
     * Adds more revisions to an existing item; the path and source come from the item's current
     * file revision, so callers pass only revision strings.
     */
    public ReviewItemData addReviewItemRevisions(final PermId<ReviewData> reviewId,
            final PermId<ReviewItemData> itemId, final List<String> revisions)
            throws IllegalArgumentException, NotFoundException, NotPermittedException {

        return txTemplate.execute(new TxCallback<ReviewItemData>() {
            public ReviewItemData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId, review);
                CrucibleRevision crucibleRevision = frx.getFileRevision();
                final Source s = tryGetSource(crucibleRevision.getSourceName());
                ReviewCreationHelper rch = makeReviewCreationHelper(s, review, crucibleRevision.getSourceName());
                for (String revStr : revisions) {
                    CrucibleRevision cruFileRevision = getFileRevision(s, crucibleRevision.getPath(), revStr);
                    if (cruFileRevision != null) {
                        rch.addRevisions(getEffectiveUser(), Arrays.asList(cruFileRevision), Review.AttachMethod.SINGLE_REVISION, null, ReviewCreationHelper.MetadataFilter.NONE);
                    } else {
                        throw new IllegalArgumentException("the revision " + revStr + " for path "
                                + crucibleRevision.getPath() + " does not exist in source " + crucibleRevision.getSourceName());

                    }
                }
                return buildReviewItemData(frx, null);
            }
        });

    }

    /**
     * Turns a SourceException from the helper's constructor into IllegalArgumentException naming
     * the source.
     */
    private ReviewCreationHelper makeReviewCreationHelper(Source s, Review review, String source) {
        ReviewCreationHelper rch = null;
        try {
            rch = new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager);
        } catch (SourceException e) {
            throw new IllegalArgumentException("the given source " + source + " is not available", e);
        }
        return rch;
    }

    /**
     * Removes named revisions of an item's file from an open review; every revision string is
     * resolved before any removal, so a bad string fails the call with nothing removed.
     */
    public void removeReviewItemRevisions(final PermId<ReviewData> reviewId,
            final PermId<ReviewItemData> itemId, final List<String> revisions)
            throws IllegalArgumentException, NotFoundException, NotPermittedException {

        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);

                CrucibleRevision crucibleRevision = getRequiredFileRevisionExtraInfo(itemId, review).getFileRevision();
                final Source s = tryGetSource(crucibleRevision.getSourceName());

                List<CrucibleRevision> toRemove = new ArrayList<CrucibleRevision>(revisions.size());
                for (String revStr : revisions) {
                    CrucibleRevision revision = getFileRevision(s, crucibleRevision.getPath(), revStr);
                    if (revision != null) {
                        toRemove.add(revision);
                    } else {
                        throw new IllegalArgumentException("the revision " + revStr + " for path "
                                + crucibleRevision.getPath() + " does not exist in source " + crucibleRevision.getSourceName());
                    }
                }

                for (CrucibleRevision revision : toRemove) {
                    // removeRevision returns false when the revision is not in the review or still
                    // carries comments.
                    if (!review.removeRevision(revision)) {
                        throw new IllegalArgumentException("cannot remove " + revision.getPath()
                                + " revision " + revision.getRevision()
                                + " because it is either not in the review, or it has comments and cannot be deleted.");
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * Uploads a file, and optionally a second file as its "from" side, into an open review;
     * revisions use the source "UPLOAD:" followed by the review's id, and an item already holding
     * the same file name is extended instead of duplicated.
     */
    public FisheyeReviewItemData addFileToReview(final PermId<ReviewData> id, 
            final FileData file, final FileData diff) 
    {
        return txTemplate.execute(new TxCallback<FisheyeReviewItemData>() {
            public FisheyeReviewItemData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                
                User author = getEffectiveUser();
                final String sourceName = "UPLOAD:" + review.getId();
                CrucibleRevision fromRev = null;
                
                if (file == null) {
                    throw new IllegalArgumentException("fileToReview cannot be be null");
                }
                // A null result means no item has this file name yet, which selects the branch
                // below that creates one.
                FileRevisionExtraInfo frx = UploadManager.getFrxForPath(review, file.getName());
                
                // The diff upload becomes the from-revision, and the file upload's revision info
                // is built relative to it.
                if (diff != null) {
                    UploadItem fromUi = UploadManager.createUploadItem(author, diff);
                    FileRevisionInfo fromFri = UploadManager.getFromFRI(fromUi, author.getUsername(), diff.getName(),
                            diff.getDescription(), diff.getContentType(), frx);
                    fromRev = contentManager.makeCrucibleRevision(sourceName, fromFri);
                    fromRev.setUploadItem(fromUi);
                }
                
                UploadItem toUi = UploadManager.createUploadItem(author, file);
                FileRevisionInfo toFri = UploadManager.getToFRI(toUi, fromRev, author.getUsername(), file.getName(), 
                        file.getDescription(), file.getContentType(), frx);
                CrucibleRevision toRev = contentManager.makeCrucibleRevision(sourceName, toFri);
                toRev.setUploadItem(toUi);
                
                // New item: adding the to-revision creates it; a supplied from-revision is then
                // put at index 0 and the item's previous from-revision is removed unless it is the
                // same revision.
                if (frx == null) {
                    frx = review.addRevision(toRev);
                    if (fromRev != null) {
                        CrucibleRevision revToRemove = frx.getFromRevision();
                        frx.addRevision(0, fromRev);
                        
                        if (!fromRev.equals(revToRemove)) {
                            frx.removeRevision(revToRemove);
                        }
                    }
                } else {
                    // Existing item: revisions are appended at the end. For example, with three
                    // revisions and a diff given, the from-revision lands at index 3 and the
                    // to-revision at index 4.
                    FRXRevisionManager frxRevManager = new FRXRevisionManager();
                    if (fromRev != null) {
                        frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), fromRev);
                    }
                    frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), toRev);
                }
                return buildReviewItemData(frx, null);
            }
        });
    }

    /**
     * Returns every review the caller may view; the three caches are shared across the loop so
     * permissions, actions and transitions are not recomputed per review.
     */
    public List<ReviewData> getAllReviews(boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        final Collection<Review> reviews = reviewManager.getReviews();
        final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        final ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
            }
        }
        return reviewDataList;
    }

    public ReviewData getReview(PermId<ReviewData> id, boolean details) {
        return getReviewData(id, details);
    }

    public ReviewData getReview(PermId<ReviewData> id) {
        return getReviewData(id, false);
    }

    public DetailedReviewData getReviewDetails(PermId<ReviewData> id) {
        return (DetailedReviewData) getReviewData(id, true);
    }

    /**
     * Shared by the getReview overloads: needs view permission and asks for review items, which
     * buildReviewData adds only when details is true.
     */
    private ReviewData getReviewData(PermId<ReviewData> id, boolean details) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return buildReviewData(review, details, true);
    }

    /**
     * Passes no cache, since only one review is involved.
     */
    public List<ActionData> getAllowedActionsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        return prepareAllowedActions(review, null);
    }

    private List<ActionData> prepareAllowedActions(Review review, final ReviewUtil.AllowedActionsCache permissionCache) {
        List<ActionData> actionData = new ArrayList<ActionData>();
        Collection<UserActionManager.Action> actions =
                UserActionManager.getInstance().getAllowedActions(getEffectivePrincipal(), review, permissionCache);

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
     * Transitions whose action name the action manager does not know are skipped instead of
     * failing.
     */
    private List<ActionData> prepareAllowedTransitions(Principal principal, Review review, final ReviewUtil.AllowedTransitionsCache cache) {
        List<ActionData> transitionData = new ArrayList<ActionData>();
        for (StateTransition stateTransition : ReviewUtil.getStateActions(principal, review, cache)) {
            UserActionManager.Action action =
                    UserActionManager.getInstance().getAction(stateTransition.getActionName());
            if (action != null) {
                transitionData.add(new ActionData(action.getName(), action.getDisplayName()));
            }
        }
        return transitionData;
    }

    /**
     * Converts the enum states to their string forms for the manager, then keeps only reviews the
     * caller may view.
     */
    public List<ReviewData> getReviewsInStates(final ReviewData.State[] states, boolean details) {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();

        String[] statesAsStrings = new String[states.length];
        int i = 0;
        for (ReviewData.State s : states) {
            statesAsStrings[i++] = s.toString();
        }
        Collection<Review> reviews = reviewManager.getReviewsInStates(statesAsStrings);

        final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        final ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
            }
        }
        return reviewDataList;
    }

    /**
     * Convenience overload with no caches, used where only one review is built.
     */
    private ReviewData buildReviewData(Review r, boolean details, boolean includeReviewItems) {
        return buildReviewData(r, details, includeReviewItems, null, null);
    }

    /**
     * Both branches end in spiUtils.applyToReviewBuilder, which fills the common fields. The
     * detailed branch adds all reviewers, general and versioned comments with rendered HTML,
     * allowed actions and transitions, per-user comment stats, and items only when
     * includeReviewItems is true.
     */
    private ReviewData buildReviewData(Review review, boolean details, boolean includeReviewItems,
            final ReviewUtil.AllowedActionsCache permissionCache,
            final ReviewUtil.AllowedTransitionsCache transitionCache)
    {
        ReviewData.Builder builder;
        if (details) {
            final List<ActionData> actionData = prepareAllowedActions(review, permissionCache);
            final List<ActionData> transitionData = prepareAllowedTransitions(getEffectivePrincipal(), review, transitionCache);
            ReviewItems reviewItems =
                    includeReviewItems ? new ReviewItems(prepareReviewItemsForReview(review)) : null;
            DetailedReviewData.Builder b = new DetailedReviewData.Builder()
                    .setReviewers(new Reviewers(prepareReviewersData(review, ReviewerStatus.ALL)))
                    .setGeneralComments(new Comments((prepareGeneralComments(review, details))))
                    .setVersionedComments(new Comments(prepareAllRevisionComments(review, details), true))
                    .setReviewItems(reviewItems)
                    .setTransitions(new Transitions(transitionData))
                    .setActions(new Actions(actionData))
                    .setCommentStats(buildReviewStats(review));
            builder = b;
        } else {
            builder = new ReviewData.Builder();
        }

        return spiUtils.applyToReviewBuilder(builder, review).build();
    }

    /**
     * Counts non-deleted comments per author: drafts versus published, raised defects, and read
     * status as seen by the current user. For example, one author with a single unread draft
     * defect gets drafts 1, defects 1, unread 1 and zeros elsewhere.
     */
    private Collection<CommentStats> buildReviewStats(final Review review) {
        final Map<User, CommentStats> stats = new HashMap<User, CommentStats>();
        final User currentUser = getEffectiveUser();

        for (Comment comment : commentManager.comments(review)
                .where(DiscussionClauses.not(DiscussionClauses.deleted())).collect()) {
            CommentStats stat = stats.get(comment.getUser());
            if (stat == null) {
                //init stats
                stat = new CommentStats(comment.getUser().getUsername(), 0, 0, 0, 0, 0, 0);
                stats.put(comment.getUser(), stat);
            }

            if (comment.isDraft()) {
                stat.drafts++;
            } else {
                stat.published++;
            }

            if (comment.isDefectRaised()) {
                stat.defects++;
            }

            final CommentReadStatus.Status readStatus = comment.getReadStatusValue(currentUser);
            switch (readStatus) {
                case LEAVE_UNREAD:
                    stat.leaveUnread++;
                    break;
                case READ:
                    stat.read++;
                    break;
                case UNREAD:
                    stat.unread++;
                    break;
                default:
                    break;
            }
        }

        // The values come from a HashMap, so the order of authors is not defined.
        return stats.values();
    }

    
    /**
     * Adds a repository diff as a review item; the to-revision creates the item, and a non-empty
     * from path puts its revision at index 0 and drops the item's earlier from-revision unless it
     * matches.
     */
    public ReviewItemData addFisheyeDiff(final PermId<ReviewData> id, final String repositoryName, final String fromPath,
            final String fromRevision, final String toPath, final String toRevision) {
        return txTemplate.execute(new TxCallback<ReviewItemData>() {
            public ReviewItemData doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                Source source = sourceFactory.getSource(repositoryName, getEffectivePrincipal());
                CrucibleRevision to = getFileRevision(source, toPath, toRevision);
                FileRevisionExtraInfo frxInfo = review.addRevision(to);
                if (fromPath != null && !"".equals(fromPath)) {
                    CrucibleRevision from = getFileRevision(source, fromPath, fromRevision);
                    CrucibleRevision revToRemove = frxInfo.getFromRevision();
                    frxInfo.addRevision(0, from);
                    //if the info is the same we are just modifying the review item
                    if (!from.equals(revToRemove)) {
                        frxInfo.removeRevision(revToRemove);
                    }
                }
                return buildReviewItemData(frxInfo, null);
            }
        });
    }
    
    /**
     * Resolves a path and revision string in a source; callers that check the result treat null as
     * a missing revision.
     */
    private CrucibleRevision getFileRevision(Source source, String path, String revision) {
        return contentManager.getCrucibleRevision(source, new RevInfoKey(new Path(path), revision));
    }
    
    /**
     * Removes a whole item, which must belong to this review, from an open review.
     */
    public void removeReviewItem(final PermId<ReviewData> reviewId, final PermId<ReviewItemData> itemId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Review review = getRequiredReview(reviewId);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(itemId, review);
                review.removeFRX(frx);
                return null;
            }
        });
    }

    /**
     * Scans the review's items for the matching perm id and includes patch details when the item's
     * file revision came from a patch.
     */
    public FisheyeReviewItemData getReviewItem(PermId<ReviewData> reviewDataPermId, PermId<ReviewItemData> reviewItemDataPermId) {
        Review review = getRequiredReview(reviewDataPermId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            if (frx.getPermaId().equals(reviewItemDataPermId.getId())) {
                Patch patch = PatchManager.findPatch(frx.getFileRevision());
                return buildReviewItemData(frx, patch);
            }
        }

        throw new com.atlassian.crucible.spi.services.NotFoundException(String.format("%s not found under %s", reviewItemDataPermId.getId(), reviewDataPermId.getId()));
    }

    public List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id) {
        Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        return prepareReviewItemsForReview(review);
    }

    /**
     * Each item is paired with the patch its file revision came from, or null, which switches
     * buildReviewItemData between patch and repository URLs.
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
     * Returns viewable reviews that reference the given path in a repository; rows whose first
     * element is not a Review are ignored.
     */
    public List<ReviewData> getAllReviewsForItem(String path, String repositoryName, boolean details) {
        Source s = sourceFactory.getSource(repositoryName, getEffectivePrincipal());
        List<Object[]> r = FileRevisionManager.getReviewsAndRevisionsForPath(s, path);
        List<ReviewData> reviews = new ArrayList<ReviewData>();
        final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        for (Object[] objects : r) {
            if (objects[0] instanceof Review) {
                Review review = (Review) objects[0];
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, review)) {
                    reviews.add(buildReviewData((Review) objects[0], details, false, permissionCache, transitionCache));
                }
            }
        }
        return reviews;
    }

    /**
     * Builds item data from the item and an optional patch. With a patch, the URL suffix comes
     * from the patch and the per-revision content URLs stay null; without one, content URLs are
     * made for the to and from revisions.
     */
    private FisheyeReviewItemData buildReviewItemData(FileRevisionExtraInfo frx, Patch patch) {
        boolean isPatch = patch != null;
        
        String urlSuffix = null;
        if (isPatch) {
            urlSuffix = spiUtils.createPatchContentUrlFromPatch(patch);
        }
        
        String toContentUrl = null;
        String fromContentUrl = null;
        
        CrucibleRevision fileRevision = frx.getFileRevision();
        
        final FisheyeReviewItemAttibutes attrs;
        // Exactly one of the five change-type flags is true, matching the revision's commit type;
        // an item without a file revision gets default attributes.
        if (fileRevision != null) {
            final FisheyeReviewItemData.CommitType ct = spiUtils.asCommitType(fileRevision);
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

        CrucibleRevision fromRevision = frx.getFromRevision();
        if (fromRevision != null && !isPatch) {
            fromContentUrl = spiUtils.createRevisionContentUrlFromFRX(frx.getFromFRXRevision());
        }

        List<ReviewItemRevisionData> revs = new ArrayList<ReviewItemRevisionData>();

        // Each revision is flagged as coming from a patch source or not, by its source name.
        for (FRXRevision frxrev : frx.getFrxRevisions()) {
            revs.add(spiUtils.createRevisionData(frxrev, sourceFactory.isPatchSource(
                    frxrev.getRevision().getSourceName())));
        }

        // Missing revisions become empty strings rather than nulls, and anchor data is added only
        // for patches that are anchored.
        final FisheyeReviewItemData frd = new FisheyeReviewItemData(
                (fileRevision != null && fileRevision.getSourceName() != null) ? fileRevision.getSourceName() : "",
                fromRevision != null ? fromRevision.getPath() : "",
                fromRevision != null ? fromRevision.getRevision() : "",
                fromContentUrl,
                fileRevision != null ? fileRevision.getPath() : "",
                fileRevision != null ? fileRevision.getRevision() : "",
                toContentUrl,
                attrs, frx.getPermaId(), urlSuffix,
                patch != null && patch.isAnchored() ? makeAnchordPatchData(patch, fileRevision) : null,
                spiUtils.asFileType(fileRevision != null ? fileRevision.getFileType() : ""),
                StringUtils.defaultString(fileRevision != null ? fileRevision.getAuthorName() : ""),
                fileRevision != null ? fileRevision.getCommitDate() : null,
                frx.getShowAsDiff(),
                getParticipants(frx),
                revs);
        return frd;
    }

    /**
     * The anchored path is worked out by the patch from the file revision's own path.
     */
    private AnchorData makeAnchordPatchData(Patch patch, CrucibleRevision fileRevision) {
        return new AnchorData(patch.getAnchorSource(), patch.getAnchoredPath(fileRevision.getPath()), patch.getStripCount());
    }

    /**
     * Reports, for every participant of the item's review, whether that participant has read this
     * item.
     */
    private Set<ReviewItemData.ParticipantStatus> getParticipants(final FileRevisionExtraInfo frx) {
        final Set<ReviewItemData.ParticipantStatus> statuses = new HashSet<ReviewItemData.ParticipantStatus>();
        for (ReviewParticipant rp : frx.getReview().getParticipants()) {
            statuses.add(new ReviewItemData.ParticipantStatus(spiUtils.createUserData(rp.getUser()), rp.isRead(frx)));
        }
        return statuses;
    }

    /**
     * Adds a comment to an item in an open review. With no line ranges at all it becomes a comment
     * on the whole item; otherwise it becomes an inline comment tied to up to two revisions.
     */
    public VersionedLineCommentData addComment(final PermId<ReviewItemData> id, final VersionedLineCommentData comment) {
        return txTemplate.execute(new TxCallback<VersionedLineCommentData>() {
            public VersionedLineCommentData doInTransaction(TransactionStatus status) {
                FileRevisionExtraInfo frx = getRequiredFileRevisionExtraInfo(id);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, frx.getReview());
                Comment c = createComment(frx.getReview(), comment);
                VersionedLineCommentData result;
                String toLineRange = comment.getToLineRange();
                String fromLineRange = comment.getFromLineRange();
                // Whole-item only when the range list is null or empty and both from and to ranges
                // are empty.
                boolean isFrxRevision = (comment.getLineRanges() == null || comment.getLineRanges().isEmpty())
                            && StringUtils.isEmpty(toLineRange) && StringUtils.isEmpty(fromLineRange);
                if (isFrxRevision) {
                    FRXComment rc = FRXCommentManager.createAndAddFrxComment(c, frx);
                    result = buildVersionedLineCommentData(rc, true);
                } else {
                    //create a map with FRXRevision to linerange
                    Map<FRXRevision, String> revisionLineRanges = new HashMap<FRXRevision, String>();
                    List<VersionedLineCommentData.LineRangeDetail> ranges;
                    if (comment.getLineRanges() == null) {
                        ranges = new ArrayList<VersionedLineCommentData.LineRangeDetail>();
                    } else {
                        ranges = comment.getLineRanges();
                    }
                    //if only the from/to line ranges were provided (without specific revisions)
                    if (ranges.isEmpty()) {
                        FRXRevision toRev = frx.getFileFRXRevision();
                        FRXRevision fromRev = frx.getFromFRXRevision();
                        if (toRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(toRev.getRevision().getRevision(), toLineRange));
                        }
                        if (fromRev != null) {
                            ranges.add(new VersionedLineCommentData.LineRangeDetail(fromRev.getRevision().getRevision(), fromLineRange));
                        }                        
                    }
                    // Each range must name a revision in the item, matched by revision string; the
                    // first match wins, and an unknown revision rejects the whole comment.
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
                    // Ranges on the same revision collapse in the map. For example, ranges on
                    // revisions "3", "3" and "5" give two entries and are accepted; "3", "5" and
                    // "7" give three and are rejected.
                    if (revisionLineRanges.size() > 2) {
                        throw new IllegalArgumentException("An inline comment cannot refer to " + revisionLineRanges.size() + " revisions. Restrict lines range to 2 revisions max.");
                    }
                    InlineComment rc = InlineCommentManager.createInlineComment(frx, c, revisionLineRanges);
                    result = buildVersionedLineCommentData(rc, true);
                }
                // Announced only after the comment is fully attached and converted.
                commentManager.announceCommentCreation(c);

                return result;
            }
        });
    }

    /**
     * Adds a top-level comment to an open review and returns it without rendered HTML.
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

    public CommentData getComment(PermId<CommentData> id) {
        return getComment(id, false);
    }

    /**
     * Needs view permission; a draft is returned only to its author.
     */
    public CommentData getComment(PermId<CommentData> id, boolean withHtmlMessage) {
        Comment c = getRequiredComment(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());
        if (c.isDraft()) {
            ensureCommentAuthoredBy(c, getEffectiveUser());
        }
        return buildCommentData(c, withHtmlMessage);
    }
    
    /**
     * A comment tied to a whole item is checked first, then an inline comment; anything else is
     * treated as a general comment.
     */
    private CommentData buildCommentData(final Comment c, boolean withHtml) {
        if (c.getFrxComment() != null) {
            return buildVersionedLineCommentData(c.getFrxComment(), withHtml);
        } else if (c.getInlineComment() != null) {
            return buildVersionedLineCommentData(c.getInlineComment(), withHtml);
        } else {
            return buildGeneralCommentData(c, withHtml);
        }
    }

    /**
     * Takes the part after the first colon when there is one. For example, "p:42" gives 42 and
     * "42" gives 42; a non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    private Integer getCommentId(PermId<CommentData> commentId) {
        String[] cIdTokens = commentId.getId().split(":");
        final String id = cIdTokens.length > 1 ? cIdTokens[1] : cIdTokens[0];
        return Integer.parseInt(id);
    }

    /**
     * Only the author may edit, and only while the review is draft or open; the old text and draft
     * flag are captured first so the update announcement can compare them.
     */
    public void updateComment(final PermId<CommentData> commentId, final GeneralCommentData newContent) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);
                final String oldCommentText = comment.getMessage();
                final boolean wasDraft = comment.isDraft();
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                updateComment(newContent, comment);
                commentManager.announceCommentUpdate(comment, oldCommentText, wasDraft);
                return null;
            }
        });
    }

    /**
     * Uses equals on the comment author, so a null user never matches and is named "anonymous
     * user" in the message.
     */
    private static void ensureCommentAuthoredBy(Comment comment, User user) {
        final User author = comment.getUser();
        if (!author.equals(user)) {
            throw new NotPermittedException(String.format("Comment %s is authored by %s, not %s",
                    comment.getPermaId(), author.getUsername(), user != null ? user.getUsername() : "anonymous user"));
        }
    }

    /**
     * Publishes one of the caller's own comments and announces it.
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
     * Publishes the caller's draft comments on the review.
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
     * Marks the caller's general comments and every item's comments as read, then builds detailed
     * data and forces READ on each top-level comment and its direct replies in the returned
     * object, so the result shows the new state.
     */
    public DetailedReviewData markAllCommentsAsRead(final PermId<ReviewData> id) {
        return txTemplate.execute(new TxCallback<DetailedReviewData>() {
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
                for (CommentData c : comments) {
                    c.setReadStatus(CommentData.Status.READ);
                    for (GeneralCommentData r : c.getReplies()) {
                        r.setReadStatus(CommentData.Status.READ);
                    }
                }

                return data;
            }
        });
    }

    /**
     * Marks one comment read for the caller and returns it with READ forced into the result.
     */
    public CommentData markCommentAsRead(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                final Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());

                final User user = getEffectiveUser();
                new UnreadManager().markAsRead(user, c);

                final CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.READ);
                return data;
            }
        });
    }

    /**
     * Same flow as markCommentAsRead, recording and returning LEAVE_UNREAD instead.
     */
    public CommentData markCommentAsLeaveUnread(final PermId<CommentData> commentId) {
        return txTemplate.execute(new TxCallback<CommentData>() {
            public CommentData doInTransaction(TransactionStatus status) throws Exception {
                final Comment c = getRequiredComment(commentId);
                requireMarkAsReadPermission(c.getReview());

                new UnreadManager().markAsLeaveUnread(getEffectiveUser(), c);

                final CommentData data = buildCommentData(c, false);
                data.setReadStatus(CommentData.Status.LEAVE_UNREAD);
                return data;
            }
        });
    }

    /**
     * Two checks: the comment permission on a draft or open review, then the review's own rule on
     * whether this user can comment.
     */
    private void requireMarkAsReadPermission(Review review) throws NotPermittedException {
        // only users who can comment on the review may change read status
        requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, review);

        if (!hasMarkAsReadPermission(review)) {
            throw new NotPermittedException("You do not have permission to change a comment status in the review " + review.getPermaId());
        }
    }

    /**
     * Only the author may delete; a linked issue is deleted afterwards, and failing to delete it
     * is only logged so the comment deletion still proceeds.
     */
    public void removeComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                Comment comment = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, comment.getReview());
                ensureCommentAuthoredBy(comment, getEffectiveUser());
                commentManager.deleteComment(comment);
                if (!StringUtils.isEmpty(comment.getJiraIssueKey())) {
                    deleteLinkedJiraIssue(comment);
                    // The key is cleared after the delete attempt whatever its outcome.
                    comment.setJiraIssueKey(null);
                }
                return null;
            }
        });
    }

    /**
     * Looks the issue up in the context of the comment's project with a handler that ignores
     * credential and remote errors; any exception from the delete is logged through
     * logJiraIssueDeleteFailed.
     */
    private void deleteLinkedJiraIssue(final Comment comment) {
        final JiraIssue jiraIssue = issueService.getJiraIssue(comment.getJiraIssueKey(),
                queryContextFactory.builder().project(comment.getReview().getProject()).build(),
                new RemoteExceptionHandler() {
                    public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                    }

                    public void acceptException(JiraServer jiraServer, Exception e) {
                    }
                }
        );
        try {
            jiraIssue.delete();
        } catch (Exception je) {
            logJiraIssueDeleteFailed(comment, je);
        }
    }

    private void logJiraIssueDeleteFailed(final Comment comment, Exception e) {
        Logs.APP_LOG.warn(String.format(
                "Deleting linked Jira issue %s failed (%s). Deleting comment regardless.",
                comment.getJiraIssueKey(), e.getMessage()), e);
    }

    /**
     * Replies go to comments in a draft or open review; a published reply to a parent that is not
     * visible to all is rejected.
     */
    public GeneralCommentData addReply(final PermId<CommentData> commentId, final GeneralCommentData comment) {
        return txTemplate.execute(new TxCallback<GeneralCommentData>() {
            public GeneralCommentData doInTransaction(TransactionStatus status) {
                Comment parent = getRequiredComment(commentId);
                requireOpenReviewPermission(UserActionManager.ACTION_COMMENT, parent.getReview());
                if (!comment.isDraft() && !parent.isVisibleToAll()) {
                    throw new IllegalArgumentException("Can't post replies to drafts.");
                }
                Comment reply = createComment(parent.getReview(), comment);
                parent.addComment(reply);
                commentManager.announceCommentCreation(reply);
                return buildGeneralCommentData(reply, false);
            }
        });
    }

    /**
     * Creates the comment for the effective user, then applies flags, message and metrics through
     * updateComment.
     */
    private Comment createComment(Review review, CommentData newContent) {
        Comment comment = commentManager.createComment(newContent.getMessage(), review, getEffectiveUser());
        updateComment(newContent, comment);
        return comment;
    }

    /**
     * Copies message, draft, deleted and defect flags and stamps the current time. Replies are
     * never accepted through this path.
     */
    private Comment updateComment(CommentData newContent, Comment comment) {
        comment.setMessage(newContent.getMessage());
        comment.setUpdatedDateTime(System.currentTimeMillis());
        comment.setDefectApproved(newContent.isDefectApproved());
        comment.setDefectRaised(newContent.isDefectRaised());
        comment.setDraft(newContent.isDraft());
        comment.setDeleted(newContent.isDeleted());
        if (newContent.getReplies() != null && newContent.getReplies().size() > 0) {
            throw new IllegalArgumentException("You cannot specify replies when creating a comment via the API");
        }
        
        // For each supplied metric the old field is removed, then a new one is made from the
        // definition in the config version carried by that metric; a name with no definition ends
        // up removed and not replaced.
        Map<String, CustomFieldData> metrics = newContent.getMetrics();
        if (metrics != null) {
            for (Map.Entry<String, CustomFieldData> metric : metrics.entrySet()) {
                CustomField oldField = comment.getFieldByName(metric.getKey());
                if (oldField != null) {
                    comment.removeField(oldField);    
                }
                CustomFieldData fieldData = metric.getValue();
                Map<String, FieldDefinition> commentFields = MetricsManager.INSTANCE.
                        getConfig(fieldData.getConfigVersion()).getCommentFields();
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
     * Unknown metrics versions raise NotFoundException instead of returning an empty list.
     */
    public List<CustomFieldDefData> getMetrics(int metricsVersion) {
        MetricsConfig config = MetricsManager.INSTANCE.getConfig(metricsVersion);
        if (config == null) {
            throw new NotFoundException("Unknown metrics version: " + metricsVersion);
        }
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
     * Keeps only comments the effective user may see, so other users' drafts are left out.
     */
    private List<GeneralCommentData> prepareGeneralComments(Review review, boolean renderHtml) {
        Set<Comment> comments = review.getComments();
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

        final List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        prepareVersionedComments(data, frx, withHtml);
        return data;
    }

    /**
     * Appends to the caller's list: whole-item comments first, then inline comments, each filtered
     * by visibility to the effective user.
     */
    private void prepareVersionedComments(List<VersionedLineCommentData> data, FileRevisionExtraInfo frx,
            boolean renderHtml) {
        for (FRXComment frxComment : frx.getFrxComments()) {
            if (frxComment.getComment().isVisible(getEffectiveUser())) {
                data.add(buildVersionedLineCommentData(frxComment, renderHtml));
            }
        }
        for (InlineComment inlineComment : frx.getInlineComments()) {
            if (inlineComment.getComment().isVisible(getEffectiveUser())) {
                data.add(buildVersionedLineCommentData(inlineComment, renderHtml));
            }
        }
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id) {
        return getAllRevisionComments(id, false);
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id, boolean withHtml) {
        final Review review = getRequiredReview(id);
        requireReviewPermission(UserActionManager.ACTION_VIEW, review);

        return prepareAllRevisionComments(review, withHtml);
    }

    /**
     * Collects versioned comments across every item of the review into one list.
     */
    private List<VersionedLineCommentData> prepareAllRevisionComments(Review review, boolean renderHtml) {
        final List<VersionedLineCommentData> data = new ArrayList<VersionedLineCommentData>();
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            prepareVersionedComments(data, frx, renderHtml);
        }
        return data;
    }

    public List<GeneralCommentData> getReplies(final PermId<CommentData> commentId) {
        return getReplies(commentId, false);
    }

    /**
     * Needs view permission on the review; replies under a draft are returned only to the draft's
     * author.
     */
    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean withHtml) {
        Comment c = getRequiredComment(commentId);
        requireReviewPermission(UserActionManager.ACTION_VIEW, c.getReview());
        if (c.isDraft()) {
            ensureCommentAuthoredBy(c, getEffectiveUser());
        }
        return buildRepliesList(c, withHtml);
    }

    /**
     * Uses the named user's to-review filter, but checks view permission for the effective user.
     */
    public List<ReviewData> getUncompletedReviewsForUser(String username) {
        final List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        ReviewFilters reviewFilters = new ReviewFilters(getUser(username));
        Collection<Review> reviews = reviewManager.getReviewsAsRolesInStates(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.TO_REVIEW), null);

        final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
        final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r)) {
                reviewDataList.add(buildReviewData(r, false, false, permissionCache, transitionCache));
            }
        }
        return reviewDataList;
    }

    /**
     * Returns an empty list when there is no effective user; an unknown filter key is
     * IllegalArgumentException. The HashSet drops reviews the manager returns more than once.
     */
    public List<ReviewData> getFilteredReviews(String filter, boolean details) {
        final List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        final User user = getEffectiveUser();
        if (user != null) {
            final ReviewFilters reviewFilters = new ReviewFilters(user);
            final ReviewFilters.FilterKey filterKey = ReviewFilters.FilterKey.forKey(filter);
            if (filterKey == null) {
                throw new IllegalArgumentException("The filter '" + filter + "' is not defined");
            } else {
                final ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(filterKey);
                if (filterDef == null) {
                    throw new RuntimeException("Filter '" + filter + "' not defined");
                } else {
                    final Set<Review> reviews = new HashSet<Review>();
                    reviews.addAll(reviewManager.getReviewsAsRolesInStates(filterDef, null));
                    final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
                    final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
                    final ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
                    for (Review r : reviews) {
                        if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                            reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
                        }
                    }
                }
            }
        }

        return reviewDataList;
    }

    /**
     * Runs the caller's custom filter, adjusted by the supplied criteria, and passes the filter
     * title to the manager alongside the definition; no effective user gives an empty list.
     */
    public List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean details) {
        final List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        final User user = getEffectiveUser();
        if (user != null) {
            final ReviewFilters reviewFilters = new ReviewFilters(user);
            final ReviewFilterDef filterDef = reviewFilters.getCustomFilterDef();

            adjustCustomFilter(filter, filterDef);

            final Collection<Review> reviews = reviewManager.getReviewsAsRolesInStates(filterDef, filter.getTitle());
            final ReviewUtil.AllowedActionsCache permissionCache = new ReviewUtil.AllowedActionsCache();
            final ReviewUtil.AllowedTransitionsCache transitionCache = new ReviewUtil.AllowedTransitionsCache();
            final ReviewUtil.ActionAllowedCache actionPermissionCache = new ReviewUtil.ActionAllowedCache();
            for (Review r : reviews) {
                if (hasReviewPermission(UserActionManager.ACTION_VIEW, r, actionPermissionCache)) {
                    reviewDataList.add(buildReviewData(r, details, false, permissionCache, transitionCache));
                }
            }
        }

        return reviewDataList;
    }

    /**
     * Copies the criteria into the filter definition. Empty project and blank user fields leave
     * the definition as is, and a named project also needs view permission.
     */
    private void adjustCustomFilter(CustomFilterData filter, ReviewFilterDef filterDef) {
        if (filter.getProject() != null && !"".equals(filter.getProject())) {
            final Project project = projectManager.getProjectByKey(filter.getProject());
            if (project == null) {
                throw new NotFoundException("No project found with key " + filter.getProject());
            }
            filterDef.project = project;
            // adjusting the permissions to the target project
            requirePermission(UserActionManager.ACTION_VIEW, project);
        }

        if (filter.getState() != null) {
            // The state list is comma separated; for example "a,b" gives two state entries.
            filterDef.state = filter.getState().split(",");
        }

        if (!StringUtils.isBlank(filter.getAuthor())) {
            filterDef.author = getUser(filter.getAuthor());
        }

        if (!StringUtils.isBlank(filter.getCreator())) {
            filterDef.creator = getUser(filter.getCreator());
        }

        if (!StringUtils.isBlank(filter.getModerator())) {
            filterDef.moderator = getUser(filter.getModerator());
        }

        if (!StringUtils.isBlank(filter.getReviewer())) {
            filterDef.reviewer = getUser(filter.getReviewer());
        }

        filterDef.orRoles = filter.isOrRoles();
        filterDef.complete = filter.isComplete();
        filterDef.allReviewersComplete = filter.isAllReviewersComplete(); 
    }

    public VersionInfo getVersionInfo() {
        return new VersionInfo("2.8.2", "2012-10-05");
    }

    /**
     * Checks, in order, that the state allows deletion, that the caller maps to a user and that
     * the caller holds delete permission; a false result from the manager becomes a
     * RuntimeException.
     */
    public void deleteReview(final PermId<ReviewData> id) {
        final Review review = getRequiredReview(id);

        if (!review.getState().isDeletable()) {
            throw new IllegalArgumentException("The review " + id + " in the " + review.getState() + " is not deletable. ");
        }

        final String action = UserActionManager.ACTION_DELETE;
        final User user = getEffectiveUser();
        if (user == null) {
            throw new IllegalArgumentException("The user '" + getEffectivePrincipal().getUserName() + "' is not a Crucible user.");
        }
        requireReviewPermission(action, review);
        if (!reviewManager.deleteReview(review, user)) {
            throw new RuntimeException("Failed to delete review " + id);
        }
    }

    /**
     * The action name must match a known action; the manager receives that action's canonical name
     * together with the effective user.
     */
    public ReviewData changeState(final PermId<ReviewData> id, final String action) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                User user = getEffectiveUser();
                UserActionManager.Action act = UserActionManager.getInstance().getAction(action);
                if (act == null) {
                    throw new IllegalArgumentException("Action named '" + action + "' is not a valid review action");
                }
                reviewManager.changeState(review, act.getName(), user);
                return buildReviewData(review, false, false);
            }
        });
    }

    public ReviewData changeState(final PermId<ReviewData> id, final ReviewService.Action action) {
        return changeState(id, action.getActionString());
    }

    /**
     * Moves the review through the Close action, then stores the summary message.
     */
    public ReviewData closeReviewWithSummary(final PermId<ReviewData> id, final String message) {
        return txTemplate.execute(new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                User user = getEffectiveUser();
                reviewManager.changeState(review, ReviewService.Action.Close.getActionString(), user);
                review.setSummary(message);
                return buildReviewData(review, false, false);
            }
        });
    }

    /**
     * Marks or unmarks the caller as complete, each direction guarded by its own permission.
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

    public List<ReviewData> getChildReviews(PermId<ReviewData> id) {
        return getChildReviews(id, false);
    }

    /**
     * Needs view permission on the parent; child reviews the caller cannot view are left out.
     */
    public List<ReviewData> getChildReviews(PermId<ReviewData> id, boolean details) {
        Review review = getRequiredReview(id);

        requireReviewPermission(UserActionManager.ACTION_VIEW, review);
        final List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        Collection<Review> reviews = review.getChildReviews();
        for (Review r : reviews) {
            if (hasReviewPermission(UserActionManager.ACTION_VIEW, r)) {
                reviewDataList.add(buildReviewData(r, details, false));
            }
        }

        return reviewDataList;
    }

    /**
     * Keys are the comment's field definitions; definitions with no field on this comment are
     * skipped, and values are given in human-readable form.
     */
    private Map<String, CustomFieldData> buildMetrics(Comment c) {
        Map<String, CustomFieldData> metrics = new HashMap<String, CustomFieldData>();
        for (String name : c.getFieldDefinitions().keySet()) {
            CustomField cf = c.getFieldByName(name);
            if (cf != null) {
                metrics.put(name, new CustomFieldData(cf.getConfigVersion(), cf.getHrValue()));
            }
        }
        return metrics;
    }

    /**
     * Selects which reviewers prepareReviewersData returns, by completion state.
     */
    private enum ReviewerStatus {
        ALL,
        COMPLETED,
        UNCOMPLETED
    }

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
     * Only participants flagged as reviewers count; the author and moderator are left out unless
     * they are also reviewers.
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
                        if (u.isAllComplete()) {
                            reviewers.add(spiUtils.createReviewerData(u));
                        }
                        break;
                    case UNCOMPLETED:
                        if (!u.isAllComplete()) {
                            reviewers.add(spiUtils.createReviewerData(u));
                        }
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
     * Callers with ACTION_MOD_FILES may add any listed users. Other callers may only add
     * themselves, and only when the review allows joining.
     */
    public void addReviewers(final PermId<ReviewData> id, final String[] userNames) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws DbException {
                Review review = getRequiredReview(id);
                Set<User> allowedReviewers = review.getProject().getAllowedReviewers();
                if (hasReviewPermission(UserActionManager.ACTION_MOD_FILES, review)) {
                    for (String userName : userNames) {
                        User user = getUser(userName);
                        // An empty allowed-reviewers set means the project places no limit on
                        // reviewers.
                        if (!allowedReviewers.isEmpty() && !allowedReviewers.contains(user)) {
                            throw new NotPermittedException(String.format(
                                    "User %s is not in the list of allowed reviewers for project %s and therefore " +
                                            "cannot be added to review %s. No reviewers added.",
                                    user.getUsername(), review.getProject().getProjKey(), review.getPermaId()));
                        }
                        ReviewParticipant reviewParticipant = review.addReviewer(user);
                        // addReviewer returns a participant that is not a reviewer when the user
                        // already holds the author or moderator role.
                        if (!reviewParticipant.isReviewer()) {
                            // we attempted to add a reviewer whom was
                            // the author or moderator
                            throw new IllegalArgumentException("Could not add reviewer '" + userName
                                    + "' as they are already the author and/or moderator."
                                    + "No reviewers added.");
                        }
                    }
                } else {
                    // the current user is not permitted to add
                    // reviewers. BUT, we allow them to add themselves if
                    // the review allows reviewers to join and the user is permitted.
                    if (getEffectiveUser() == null) {
                        throw new NotPermittedException("Anonymous user cannot add reviewers to a review.");
                    }
                    // Self-join needs exactly one name equal to the caller's, a review that allows
                    // joining, and membership of any non-empty allowed list.
                    if (userNames.length != 1 || !getEffectiveUser().getUsername().equals(userNames[0])
                            || !review.isAllowReviewerToJoin()
                            || (!allowedReviewers.isEmpty() && !allowedReviewers.contains(getEffectiveUser()))) {
                        throw new NotPermittedException("You do not have permission to join this review.");
                    }

                    ReviewParticipant reviewParticipant = review.addReviewer(getEffectiveUser());
                    if (!reviewParticipant.isReviewer()) {
                        // we attempted to add a reviewer whom was the author or moderator
                        throw new IllegalArgumentException("Could not add reviewer '"
                                + userNames[0] + "' as they are already the author and/or moderator.");
                    }
                }

                return null;
            }
        });
    }

    /**
     * Unknown names raise NotFoundException, so callers never get null back.
     */
    private User getUser(String username) throws DbException {
        User user = userManager.getUser(username);
        if (user == null) {
            throw new NotFoundException("The user named '" + username + "' is not a Crucible user.");
        }

        return user;
    }

    /**
     * Needs ACTION_MOD_FILES on a draft or open review.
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
     * Saves a reminder in the current Hibernate session, sends it to its default recipients and
     * returns those recipients as user data.
     */
    public List<UserData> remindIncompleteReviewers(final PermId<ReviewData> id) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                User currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(
                        currentUser, review);
                HibernateUtil.currentSession().save(notification);

                final Collection<User> recipients = notification.getDefaultRecipients();
                notification.doNotify(recipients);
                
                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                for (User user : recipients) {
                    recipientData.add(spiUserUtils.createUserData(user));
                }
                
                return recipientData;
            }
        });
    }

    /**
     * Only listed users who are participants of the review are notified and returned; other names
     * are skipped.
     */
    public List<UserData> remindIncompleteReviewers(final PermId<ReviewData> id, final List<String> recipients,
            final String message) {
        return txTemplate.execute(new TxCallback<List<UserData>>() {
            public List<UserData> doInTransaction(TransactionStatus status) throws Exception {
                Review review = getRequiredReview(id);
                requireOpenReviewPermission(UserActionManager.ACTION_MOD_FILES, review);
                User currentUser = effectiveUserProvider.getEffectiveUser();
                ReviewReminderNotificationEvent notification = new ReviewReminderNotificationEvent(
                        currentUser, review);
                notification.setMessage(message);
                HibernateUtil.currentSession().save(notification);

                List<User> recipientUsers = new ArrayList<User>(recipients.size());
                List<UserData> recipientData = new ArrayList<UserData>(recipients.size());
                
                for (String username : recipients) {
                    User user = userManager.getUser(username);
                    if (review.getParticipant(user) != null) {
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
     * Resolves the review first, so an unknown id throws NotFoundException instead of returning
     * false.
     */
    public boolean hasPermission(final PermId<ReviewData> id, final String actionName) {
        final Review review = getRequiredReview(id);
        return hasReviewPermission(actionName, review);
    }

    public String extractReviewTitle(String text) {
        return ReviewUtil.extractReviewTitle(text);
    }

    /**
     * Checks a project-level action for the effective principal.
     */
    private boolean hasReviewPermission(String actionName, Project project) {
        return ReviewUtil.principalCanDoProjectAction(getEffectivePrincipal(), actionName, project);
    }

    /**
     * Uncached review-level check.
     */
    private boolean hasReviewPermission(String actionName, Review review) {
        return ReviewUtil.principalCanDoReviewAction(getEffectivePrincipal(), null, actionName, review);
    }

    /**
     * Cached variant used by the list methods, where one cache spans many reviews.
     */
    private boolean hasReviewPermission(String actionName, Review review, ReviewUtil.ActionAllowedCache permissionsCache) {
        return ReviewUtil.principalCanDoReviewAction(getEffectivePrincipal(), actionName, review, permissionsCache);
    }

    /**
     * The message uses the action's display name, looked up from the action manager.
     */
    private void requirePermission(String actionName, Project project) {
        if (!hasReviewPermission(actionName, project)) {
            final UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName()
                    + " in project " + project.getName());
        }
    }

    private void requireReviewPermission(String actionName, Review review) {
        if (!hasReviewPermission(actionName, review)) {
            final UserActionManager.Action a = UserActionManager.getInstance().getAction(actionName);
            throw new NotPermittedException("You do not have permission to " + a.getDisplayName()
                    + " the review " + review.getPermaId());
        }
    }

    /**
     * The state check comes first, so a closed review gives IllegalStateException even to callers
     * who would lack the permission.
     */
    private void requireOpenReviewPermission(String actionName, Review review) {
        if (!review.getState().isDraftMetaState() && ! review.getState().isOpenMetaState()) {
            throw new IllegalStateException(String.format("Review %s must be in draft or open to perform action %s.",
                    review.getPermaId(), actionName));
        }
        requireReviewPermission(actionName, review);
    }

    private boolean hasMarkAsReadPermission(final Review review) {
        return review.checkUserCanComment(getEffectiveUser());
    }

    /**
     * Users who cannot comment always see READ; for others the stored status maps one to one, and
     * any other status is IllegalArgumentException.
     */
    private CommentData.Status getReadStatus(User user, Comment comment) {
        if (!hasMarkAsReadPermission(comment.getReview())) {
            return CommentData.Status.READ;
        } else {
            CommentReadStatus.Status readStatus = comment.getReadStatusValue(user);
            switch (readStatus) {
                case LEAVE_UNREAD:
                    return CommentData.Status.LEAVE_UNREAD;
                case READ:
                    return CommentData.Status.READ;
                case UNREAD:
                    return CommentData.Status.UNREAD;
                default:
                    throw new IllegalArgumentException("Comment status " + readStatus + " cannot be mapped to an API comment status");
            }
        }
    }

    /**
     * Comments on a whole item carry no line ranges, so both range arguments are null.
     */
    private VersionedLineCommentData buildVersionedLineCommentData(FRXComment frxComment, boolean withHtml) {
        final FileRevisionExtraInfo frx = frxComment.getFrx();
        final Comment comment = frxComment.getComment();
        final User user = comment.getUser();
        return new VersionedLineCommentData(new PermId(frx.getPermaId()), comment.getMessage(),
                withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null,
                comment.isDraft(), comment.isDeleted(),
                comment.isDefectRaised(), comment.isDefectApproved(), getReadStatus(getEffectiveUser(), comment), spiUtils.createUserData(user),
                comment.getCreateDate(), null, null, comment.getPermaId(), buildRepliesList(comment, withHtml),
                buildMetrics(comment),
                getReplyToCommentPermId(comment));
    }

    /**
     * Line range details are sorted by the order of their item revision. For example, details on
     * revisions with orders 2 and 0 come out order 0 first; from and to ranges are also filled
     * when present.
     */
    private VersionedLineCommentData buildVersionedLineCommentData(InlineComment inlineComment, boolean withHtml) {
        final FileRevisionExtraInfo frx = inlineComment.getFrx();
        final Comment comment = inlineComment.getComment();
        final User user = comment.getUser();

        List<InlineCommentRevisionDetail> revDetails =
                new ArrayList<InlineCommentRevisionDetail>(inlineComment.getDetails());
        Collections.sort(revDetails, new Comparator<InlineCommentRevisionDetail>() {
            public int compare(InlineCommentRevisionDetail d1, InlineCommentRevisionDetail d2) {
                return d1.getFrxRevision().getOrder() - d2.getFrxRevision().getOrder();
            }
        });
        List<VersionedLineCommentData.LineRangeDetail> details =
                new ArrayList<VersionedLineCommentData.LineRangeDetail>();
        for (InlineCommentRevisionDetail detail : revDetails) {
            details.add(new VersionedLineCommentData.LineRangeDetail(
                    detail.getFrxRevision().getRevision().getRevision(),
                    detail.getLineRange()));
        }
        
        final InlineCommentRevisionDetail fromDetail = inlineComment.getFromDetail();
        final InlineCommentRevisionDetail toDetail = inlineComment.getToDetail();
        VersionedLineCommentData vlcd = new VersionedLineCommentData(new PermId(frx.getPermaId()), 
                comment.getMessage(),
                withHtml ? renderer.render(comment.getMessage(), makeContext(comment)) : null,
                comment.isDraft(), comment.isDeleted(),
                comment.isDefectRaised(), comment.isDefectApproved(), getReadStatus(getEffectiveUser(), comment), spiUtils.createUserData(user),
                comment.getCreateDate(),
                fromDetail == null ? null : fromDetail.getLineRange(),
                toDetail == null ? null : toDetail.getLineRange(),
                comment.getPermaId(),
                buildRepliesList(comment, withHtml),
                buildMetrics(comment),
                getReplyToCommentPermId(comment));
        vlcd.setLineRanges(details);
        return vlcd;
    }

    private GeneralCommentData buildGeneralCommentData(Comment c, boolean withHtml) {
        final User user = c.getUser();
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
     * Rendering uses the project's default repository name only when it is a repository source.
     */
    private CrucibleRenderContext makeContext(final Comment c) {
        String repo = c.getReview().getProject().getDefaultRepositoryNameIfFisheyeRepository();
        return (CrucibleRenderContext) renderer.setupRenderContextProperties(new CrucibleRenderContext(c.getReview(), " ", null, repo));
    }

    private String getReplyToCommentPermId(final Comment c) {
        final Comment replyTo = c.getReplyToComment();
        return replyTo == null ? null : replyTo.getPermaId();
    }

    /**
     * Deleted replies are skipped, and draft replies are shown only to their own author.
     */
    private List<GeneralCommentData> buildRepliesList(Comment comment, boolean withHtml) {
        final Set<Comment> replies = comment.getComments();
        final List<GeneralCommentData> repliesData = new ArrayList<GeneralCommentData>(replies.size());
        for (Comment c : replies) {
            if (!c.isDeleted() && (!c.getDraft() || c.getUser().equals(getEffectiveUser()))) {
                repliesData.add(buildGeneralCommentData(c, withHtml));
            }
        }
        return repliesData;
    }
}
