/*
 * Declares the review comment operations without implementing them. The three comments overloads
 * return browsers scoped to a review, a file revision or one comment. The other methods create,
 * look up, list, count, search, publish and delete comments, and build defect reports. Several
 * actions come both plain and as an ...AndAnnounce variant, next to separate announce methods.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.actions.search.comment.CommentSearchData;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionBrowser;
import com.evbevex.crucible.model.discussion.FRXDiscussionBrowser;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;
import com.evbevex.crucible.reports.Period;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;

import java.util.Date;
import java.util.List;

/**
 * Creates, finds, counts, publishes and deletes review comments, and announces their changes.
 */
public interface CommentManager {
    /**
     * The returned browser is a ReviewDiscussionBrowser, so besides where and the include calls it
     * also offers prune.
     */
    ReviewDiscussionBrowser comments(Review review);

    FRXDiscussionBrowser comments(FileRevisionExtraInfo frx);

    DiscussionBrowser comments(Comment comment);

    Comment createComment(String message, Review review, User user);

    Comment getById(Integer id);

    Comment getByPermId(PermId<CommentData> id);

    void deleteCommentAndAnnounce(Comment comment, Review review);

    /**
     * Only this method names IllegalArgumentException in its throws clause;
     * deleteCommentAndAnnounce also takes the review.
     */
    void deleteComment(Comment comment) throws IllegalArgumentException;

    /**
     * The draft, deleted and defect filters are boxed Booleans, so callers may pass null; what
     * null selects is left to the implementation.
     */
    List<Comment> getReviewComments(Review review, User user, Boolean draft, Boolean deleted, Boolean defect);

    void cleanReviewComments(Review review);

    /**
     * Takes the same user and Boolean filters as getReviewComments, as do the next two counts.
     */
    int getReviewCommentCount(Review review, User user, Boolean draft, Boolean deleted, Boolean defect);

    int countReviewGeneralComment(Review review, User user, Boolean draft, Boolean deleted, Boolean defect);

    int getReviewFrxsCommentCount(Review review, User user, Boolean draft, Boolean deleted, Boolean defect);

    int getFrxCommentCount(FileRevisionExtraInfo frx);

    List<FRXComment> getFrxComments(Review review);

    List<InlineComment> getInlineComments(Review review);

    FRXComment findFrxComment(Comment comment);

    InlineComment findInlineComment(Comment comment);

    FileRevisionExtraInfo getFrxForComment(Comment comment);

    boolean isFrxForComment(Comment comment);

    String getFilePath(Comment comment);

    String getFileName(Comment comment);

    List<Comment> searchComments(Principal principal, CommentSearchData searchData, String selector);

    /**
     * countComments is overloaded: by search data it returns a boxed Long, by date range and
     * project a primitive long.
     */
    Long countComments(CommentSearchData searchData);

    long countCommentsOnDay(Date day, boolean defects, Project project);

    long countComments(Date from, Date to, boolean defects, Project project);

    void publishCommentAndAnnounce(Comment comment);

    void announceCommentCreation(Comment comment);

    void announceCommentUpdate(Comment comment, String oldText, boolean wasDraft);

    void announceCommentDeletion(Comment comment);

    void publishDraftCommentsAndAnnounce(Review review, User user);

    /**
     * Both getDefectReports overloads name the metric as a String, while getDefectReport takes a
     * MetricDO and returns one report.
     */
    List<DefectReportDO> getDefectReports(Project project, Period period, String metric);

    List<DefectReportDO> getDefectReports(CommentSearchData sd, String metric);

    DefectReportDO getDefectReport(CommentSearchData sd, CommentSearchData.MetricDO mdo);

}
