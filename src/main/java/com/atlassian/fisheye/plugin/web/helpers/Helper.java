/*
 * Declares what a page fragment can read about the page it is drawn on, plus the services
 * themselves, so a fragment can fetch data that the getters do not cover. Repository data comes
 * wrapped in a RepositoryHelper, while project, changeset, review and comment data come as plain
 * data objects.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import javax.servlet.http.HttpServletRequest;

/**
 * The data of the page a web fragment is drawn on (repository, changeset, revision, project,
 * review, item, comment, participant), for plugin web items, panels and conditions.
 */
public interface Helper {
    String urlEncode(String s);

    HttpServletRequest getRequest();

    /**
     * Data that does not depend on the page, kept apart from the page-specific getters below.
     */
    GlobalHelper getGlobal();

    RepositoryHelper getRepository();

    ProjectData getProject();

    ChangesetDataFE getChangeset();

    FileRevisionData getRevision();

    ReviewData getReview();

    PermId<ReviewData> getReviewPermId();

    DetailedReviewData getReviewDetails();

    UserData getParticipant();

    ReviewItemData getReviewItem();

    /**
     * The return type is the boxed Integer, so callers must allow for null before unboxing.
     */
    Integer getCommentId();

    CommentData getComment();

    ProjectService getProjectService();

    ReviewService getReviewService();

    RevisionDataService getRevisionDataService();

    RepositoryService getRepositoryService();
}
