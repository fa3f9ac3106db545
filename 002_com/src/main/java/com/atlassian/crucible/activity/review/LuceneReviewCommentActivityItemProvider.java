/*
 * Supplies activity items for review comments in Crucible from the review item index.
 * findActivityItems turns the search parameters into a query over COMMENT documents and gets
 * matching comment ids from the indexer. It loads each comment through CommentManager and keeps
 * only those whose review the user may view, in descending order. findLatestActivityForPeople
 * hands the per-user search to FindLatestActivityForPeople, plugging in the comment field names,
 * comment loading and this class's permission check.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemComparators;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.BaseActivityItemProvider;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.SortedList;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component("reviewCommentActivityItemProvider")
public class LuceneReviewCommentActivityItemProvider extends BaseActivityItemProvider {
    /**
     * Used both for the id search in searchIndex and, through FindLatestActivityForPeople, for the
     * per-user latest search.
     */
    private final ReviewItemIndexer reviewActivityItemIndexer;
    private final ReviewManager reviewManager;
    private final CommentManager commentManager;

    @Autowired
    public LuceneReviewCommentActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager, CommentManager commentManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
        this.commentManager = commentManager;
    }

    
    /**
     * The provider applies only when running as Crucible and the parameters allow a Crucible
     * search.
     */
    public boolean isApplicable(ActivityItemSearchParams params) {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

    /**
     * Returns 1, where the changeset comment provider returns 0.
     */
    public int getQueryOrder() {
        return 1;
    }

    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // When not applicable, no index search is run and the shared EMPTY list is returned.
        if (!isApplicable(params)) {
            return ActivityItemList.EMPTY;
        }
        // Builds the query for COMMENT documents, narrowed by the date range, user filter,
        // repository and paths, project and review ids taken from the parameters.
        CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.COMMENT).dateRange(params.getMinDate(), params.getMaxDate()).
                userName(params.getUserFilter()).repoAndPath(params.getRepFilter(), params.getPaths()).projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        try {
            // maxItems caps how many ids are read from the index, and the sort follows the
            // requested search direction.
            List<ActivityItem> items = searchIndex(user, queryBuilder.build(), params.getMaxItems(), LuceneHelper.getSort(params.getSearchDirection()));
            return new ActivityItemList(items);
        } catch (DbException e) {
            // A database failure is carried inside the returned list rather than thrown to the
            // caller.
            return new ActivityItemList(e);
        }
    }

    private List<ActivityItem> searchIndex(Principal user, BooleanQuery query, int maxItems, Sort sort) throws DbException {
        // Reads the stored "commentId" of at most maxItems top hits.
        IntList ids = reviewActivityItemIndexer.findIds(query, "commentId", maxItems, sort);

        // Whatever order the index returns, items are kept ordered by
        // ActivityItemComparators.desc().
        List<ActivityItem> items = new SortedList<ActivityItem>(ActivityItemComparators.desc());
        // One cache is created per search and passed to every permission check in the loop.
        ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();
        for (int id : ids) {
            // Ids whose comment no longer loads (null) and comments the user may not view are
            // skipped. The result can therefore hold fewer than maxItems items.
            Comment comment = commentManager.getById(id);
            if (comment != null && hasViewPermission(user, comment, cache, comment.getReview())) {
                items.add(new ReviewCommentActivityItem(comment));
            }
        }

        return items;
    }

    public PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path, Set<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        // The anonymous subclass binds the generic search to comments: COMMENT documents, the
        // "commentAuthor" field, loading by commentId and the review's view permission.
        return new FindLatestActivityForPeople<Comment>(reviewActivityItemIndexer, reviewManager) {
            protected ActivityItem createActivityItem(Comment entity, Review r) {
                return new ReviewCommentActivityItem(entity);
            }

            protected boolean hasViewPermission(Principal currentUser, Comment entity, ReviewUtil.ActionAllowedCache cache, Review r) {
                // The outer class is named explicitly because this method has the same signature;
                // an unqualified call would recurse into itself.
                return LuceneReviewCommentActivityItemProvider.this.hasViewPermission(currentUser, entity, cache, r);
            }

            protected int getReviewId(Comment entity) {
                return entity.getReview().getId();
            }

            protected Comment getEntity(Document document) {
                return getComment(document);
            }

            protected ReviewItemIndexer.DocumentType getDocumentType() {
                return ReviewItemIndexer.DocumentType.COMMENT;
            }

            protected String getAuthorField() {
                // The field whose indexed terms give every author when no user set is passed.
                return "commentAuthor";
            }
        }.findLatestActivityForPeople(currentUser, rep, path, users, activitySearchMonitor);
    }

    private Comment getComment(Document document) {
        return commentManager.getById(getId(document));
    }

    private int getId(Document document) {
        // Expects every comment document to store a numeric "commentId" field.
        return Integer.parseInt(document.getField("commentId").stringValue());
    }

    private boolean hasViewPermission(Principal principal, Comment comment, ReviewUtil.ActionAllowedCache cache, Review review) {
        // The comment itself is not consulted; permission is the VIEW action on its review,
        // checked through the shared cache.
        return ReviewUtil.principalCanDoReviewAction(principal, UserActionManager.ACTION_VIEW, review, cache);
    }
}
