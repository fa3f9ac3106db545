/*
 * Gathers the context that templates use for one request. It keeps the services together with
 * identifiers taken from the request: repository path, project key, review, item and comment ids,
 * changeset, file path, revision and participant. Each getter returns null while its identifiers
 * are missing, and otherwise fetches the data on first use and caches it in a field. A result is
 * cached only when it is non-null, so a lookup that returned null is repeated on the next call.
 * Several getters depend on others: getProject falls back to the review's project, and the
 * changeset and revision lookups take the repository name from getRepository.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import javax.servlet.http.HttpServletRequest;

public class DefaultHelper implements Helper {

    private final ProjectService projectService;
    private final RepositoryService repositoryService;
    private final RevisionDataService revisionDataService;
    private final ReviewService reviewService;
    private final ImpersonationService impersonationService;
    private final HttpServletRequest request;
    private final String repoPath;
    private final String projectKey;
    private final String reviewPermaId;
    private final String itemPermaId;
    private final String commentPermId;
    private final String csid;
    private final String filepath;
    private final String revision;
    /**
     * Resolved eagerly in the constructor, unlike the lazily loaded fields below.
     */
    private final UserData participant;

     // lazy loaded:
    private GlobalHelper global;
    private RepositoryHelper repository;
    private ChangesetDataFE changesetDataFE;
    private FileRevisionData fileRevisionData;
    private ProjectData projectData;
    private ReviewData reviewData;
    private DetailedReviewData detailedReviewData;
    private ReviewItemData reviewItemData;
    private CommentData commentData;

    public DefaultHelper(RepositoryService repositoryService, RevisionDataService revisionDataService,
        ProjectService projectService, ReviewService reviewService, ImpersonationService impersonationService,
                         SPIUserUtils spiUserUtils, HttpServletRequest request, String repoPath, String projectKey,
        String reviewPermaId, String itemPermaId, String commentPermId,String csid, String filepath, String revision, String participantName) {
        this.repositoryService = repositoryService;
        this.revisionDataService = revisionDataService;
        this.projectService = projectService;
        this.reviewService = reviewService;
        this.impersonationService = impersonationService;
        this.request = request;
        this.repoPath = repoPath;
        this.projectKey = projectKey;
        this.reviewPermaId = reviewPermaId;
        this.itemPermaId = itemPermaId;
        this.commentPermId = commentPermId;
        this.csid = csid;
        this.filepath = filepath;
        this.revision = revision;
        // A null name gives a null participant; otherwise the user is looked up by name and
        // converted to UserData.
        this.participant = participantName != null ? spiUserUtils.createUserData(spiUserUtils.getUserByName(participantName)) : null;
    }


    public String urlEncode(String s) {
        return ExpressionUtil.deprecatedUrlPathEncode(s);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public GlobalHelper getGlobal() {
        // Built once per helper, using the site URL from AppConfig and the current user from the
        // impersonation service, with ANONYMOUS standing in when there is no current user.
        if (global == null) {
            String baseUrl = AppConfig.getsConfig().getSiteURL();
            UserData userData = impersonationService.getCurrentUser(null);
            if (userData == null) {
                userData = UserData.ANONYMOUS;
            }
            global = new DefaultGlobalHelper(userData, baseUrl);
        }
        return global;
    }

    public RepositoryHelper getRepository() {
        // Stays null without a repoPath, which in turn keeps getChangeset and getRevision null.
        if (repository == null && repoPath != null) {
            repository = new DefaultRepositoryHelper(repoPath, repositoryService);
        }
        return repository;
    }

    public ProjectData getProject() {
        if (projectData == null) {
            if (projectKey != null) {
                projectData = projectService.getProject(projectKey);
            } else if (getReview() != null && getReview().getProjectKey() != null) {
                projectData = projectService.getProject(getReview().getProjectKey());
            }
        }
        return projectData;
    }

    public ChangesetDataFE getChangeset() {
        if (changesetDataFE == null && csid != null && getRepository() != null) {
            // The repository name passed to the service comes from the repository helper's data,
            // not from the raw repoPath.
            changesetDataFE = revisionDataService.getChangeset(getRepository().getRepositoryData().getName(), csid);
        }
        return changesetDataFE;
    }

    public FileRevisionData getRevision() {
        // Needs the file path, the revision and a repository before any lookup is made.
        if (fileRevisionData == null && filepath != null && revision != null && getRepository() != null) {
            fileRevisionData = revisionDataService.getRevision(getRepository().getRepositoryData().getName(), filepath, revision);
        }
        return fileRevisionData;
    }

    public ReviewData getReview() {
        if (reviewData == null && reviewPermaId != null) {
            reviewData = reviewService.getReview(new PermId(reviewPermaId));
        }
        return reviewData;
    }

    public PermId<ReviewData> getReviewPermId() {
        // Builds a new PermId from the stored id on every call instead of caching it.
        return new PermId(reviewPermaId);
    }

    public DetailedReviewData getReviewDetails() {
        if (detailedReviewData == null && reviewPermaId != null) {
            detailedReviewData = reviewService.getReviewDetails(new PermId(reviewPermaId));
        }
        return detailedReviewData;
    }

    public UserData getParticipant() {
        return participant;
    }

    public ReviewItemData getReviewItem() {
        // Needs both the review id and the item id, because the item is looked up within its
        // review.
        if (reviewItemData == null && itemPermaId != null && reviewPermaId != null) {
            reviewItemData = reviewService.getReviewItem(new PermId(reviewPermaId), new PermId(itemPermaId));
        }
        return reviewItemData;
    }

    public Integer getCommentId() {
        return commentPermId == null ? null : getCommentId(commentPermId);
    }

    /**
     * Takes the part after the first colon when there is one, so "CR-1:42" splits into
     * ["CR-1","42"] and gives 42, while "42" gives 42 directly. A part that is not numeric makes
     * parseInt throw NumberFormatException.
     */
    private Integer getCommentId(String commentPermId) {
        String[] cIdTokens = commentPermId.split(":");
        String id = cIdTokens.length > 1 ? cIdTokens[1] : cIdTokens[0];
        return Integer.parseInt(id);
    }

    public CommentData getComment() {
        if (commentData == null && commentPermId != null) {
            // Passes the full comment id string to the service, not the integer that getCommentId
            // parses from it.
            commentData = reviewService.getComment(new PermId(commentPermId));
        }
        return commentData;
    }

    /**
     * These accessors return the injected services unchanged, for callers that need queries beyond
     * the cached getters.
     */
    public ProjectService getProjectService() {
        return projectService;
    }

    public ReviewService getReviewService() {
        return reviewService;
    }

    public RevisionDataService getRevisionDataService() {
        return revisionDataService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
