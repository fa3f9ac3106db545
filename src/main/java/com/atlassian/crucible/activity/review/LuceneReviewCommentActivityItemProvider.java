/*
 * Supplies review comment activity to the activity search. findActivityItems turns the search
 * parameters into a comment query that leaves out drafts. searchIndex takes comment ids from the
 * index, loads each comment, and keeps those whose review the user may view. A DbException is
 * returned inside the result list rather than thrown.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemComparators;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.BaseActivityItemProvider;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.SortedList;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component("reviewCommentActivityItemProvider")
public class LuceneReviewCommentActivityItemProvider  extends BaseActivityItemProvider
{
    private final ReviewItemIndexer reviewActivityItemIndexer;
    private final CommentManager commentManager;

	@Autowired
    public LuceneReviewCommentActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, CommentManager commentManager)
    {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.commentManager = commentManager;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params)
    {
        // The provider runs only in Crucible and only for searches that allow Crucible results.
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

	@Override
    public int getQueryOrder()
    {
        // The completion provider returns 2 here.
        return 1;
    }

	@Override
	public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
	{
		// Guards direct calls that skip the caller's own isApplicable check.
		if (!isApplicable(params)) return ActivityItemList.EMPTY;
        
        // Each filter is a no-op when its parameter is empty, so an unfiltered search still
        // matches every non-draft comment.
        final CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.COMMENT)
                .dateRange(params.getMinDate(), params.getMaxDate())
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());
        try
        {
		    final List<ActivityItem> items = searchIndex(user, queryBuilder.build(), params.getMaxItems(), params.getSearchDirection().getLuceneSort());
		    return new ActivityItemList(items);
        }
        catch (DbException e)
        {
            // The failure travels back in the list so the caller can handle it alongside other
            // providers' results.
            return new ActivityItemList(e);
        }
	}

	private List<ActivityItem> searchIndex(Principal user, final BooleanQuery query, final int maxItems, final Sort sort) throws DbException
	{
        // maxItems limits index hits before the permission check, so fewer items may come back
        // than were asked for.
        final IntList ids = reviewActivityItemIndexer.findIds(query, ReviewItemIndexer.CommentItem.ID, maxItems, sort);
        // Items stay ordered by ActivityItemComparators.desc() as they are added, whatever order
        // the index returned.
        final List<ActivityItem> items = new SortedList<ActivityItem>(ActivityItemComparators.desc());
        // One cache is passed to every permission check in this search.
        final ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();
        for (int id : ids) {
            final Comment comment = commentManager.getById(id);
            // Ids whose comment no longer loads are skipped, as are comments on reviews the user
            // may not view.
            if (comment != null && hasViewPermission(user, cache, comment.getReview())) {
                items.add(new ReviewCommentActivityItem(comment));
            }
        }
        return items;
	}

    private Comment getComment(Document document) {
        return commentManager.getById(getId(document));
    }

    private int getId(Document document) {
        // Parses the stored id string; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(document.getField(ReviewItemIndexer.CommentItem.ID).stringValue());
    }

    private boolean hasViewPermission(Principal p, ReviewUtil.ActionAllowedCache cache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(p, UserActionManager.ACTION_VIEW, r, cache);
    }
}
