/*
 * Builds a new helper on each call, handing it the six injected services, the request and
 * whichever page identifiers the method's name covers, with null for all the others. Every public
 * method goes through create, so only create needs to change when the helper's constructor does.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the helper of a page from the identifiers the page shows.
 */
@Component("helperFactory")
public class DefaultHelperFactory {
    private final RepositoryService repositoryService;
    private final RevisionDataService revisionDataService;
    private final ProjectService projectService;
    private final ReviewService reviewService;
    private final ImpersonationService impersonationService;
    private final SPIUserUtils spiUserUtils;

    @Autowired
    public DefaultHelperFactory(RepositoryService repositoryService, RevisionDataService revisionDataService,
                                ProjectService projectService, ReviewService reviewService,
                                ImpersonationService impersonationService, SPIUserUtils spiUserUtils) {
        this.repositoryService = repositoryService;
        this.revisionDataService = revisionDataService;
        this.projectService = projectService;
        this.reviewService = reviewService;
        this.impersonationService = impersonationService;
        this.spiUserUtils = spiUserUtils;
    }

    public DefaultHelper forRequest(HttpServletRequest req) {
        // For a page with no repository, project or review, every identifier is null.
        return create(req, null, null, null, null, null, null, null, null, null);
    }

    public DefaultHelper forRepo(HttpServletRequest req, String repo) {
        return create(req, repo, null, null, null, null, null, null, null, null);
    }

    public DefaultHelper forChangeset(HttpServletRequest req, String repo, String csid) {
        // csid goes to the sixth identifier slot of create, while the project, review, item and
        // comment slots stay null.
        return create(req, repo, null, null, null, null, csid, null, null, null);
    }

    public DefaultHelper forRevision(HttpServletRequest req, String repo, String csid, String path, String revision) {
        return create(req, repo, null, null, null, null, csid, path, revision, null);
    }

    public DefaultHelper forProject(HttpServletRequest req, String projectKey) {
        return create(req, null, projectKey, null, null, null, null, null, null, null);
    }

    public DefaultHelper forReview(HttpServletRequest req, String reviewKey) {
        return create(req, null, null, reviewKey, null, null, null, null, null, null);
    }

    public DefaultHelper forReviewComment(HttpServletRequest req, String reviewKey, String commentId) {
        return create(req, null, null, reviewKey, null, commentId, null, null, null, null);
    }

    public DefaultHelper forReviewItemComment(HttpServletRequest req, String reviewKey, String itemId, String commentId) {
        // Example: forReviewItemComment(req, "R-1", "7", "3") sets reviewKey "R-1", itemId "7" and
        // commentId "3", and leaves the rest null.
        return create(req, null, null, reviewKey, itemId, commentId, null, null, null, null);
    }

    public DefaultHelper forReviewItem(HttpServletRequest req, String reviewKey, String itemId) {
        return create(req, null, null, reviewKey, itemId, null, null, null, null, null);
    }

    public DefaultHelper forReviewParticipant(HttpServletRequest req, String reviewKey, String userName) {
        // The user name goes into the last slot, participantName.
        return create(req, null, null, reviewKey, null, null, null, null, null, userName);
    }

    /**
     * After the request come nine String identifiers in a fixed order: repo, projectKey,
     * reviewKey, itemId, commentId, csid, path, revision, participantName. They all share one
     * type, so a swapped pair still compiles; keep every for* call in this order.
     */
    private DefaultHelper create(HttpServletRequest req, String repo, String projectKey, String reviewKey, String itemId,
                                 String commentId, String csid, String path, String revision, String participantName) {
        // Every helper gets the same injected service instances; only the request and the
        // identifiers differ from call to call.
        return new DefaultHelper(repositoryService, revisionDataService, projectService, reviewService,
                impersonationService, spiUserUtils, req, repo, projectKey, reviewKey, itemId, commentId, csid, path,
                revision, participantName);
    }
}
