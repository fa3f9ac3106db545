/*
 * Supplies review matches for quick navigation by searching the review index for titles that match
 * the query, limited to projects the current user can see. search builds the visibility filter
 * once, runs a wildcard title-prefix query, and only when that returns fewer than ten matches runs
 * a fuzzier title query for the remaining slots. Both queries go through searchImpl, which loads
 * the review record behind each hit and turns it into a REVIEWID match. Results are merged in
 * insertion order, so prefix hits come before fuzzy ones.
 */
package com.atlassian.fisheye.quicknav;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleQueryBuilder;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.WildcardQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.crucible.activity.lucene.ReviewItemIndexer.DocumentType.REVIEW;
import static java.lang.String.format;

@Component
public class ReviewTitleQuickNavMatchSource implements QuickNavMatchSource
{   //the maximum matches returned from the search
	private static final int MAX_HITS = 10;

	private final ReviewItemIndexer reviewItemIndexer;
	private final ProjectManager projectManager;
	private final ReviewManager reviewManager;

	@Autowired
	public ReviewTitleQuickNavMatchSource(ReviewItemIndexer reviewItemIndexer, ProjectManager projectManager, ReviewManager reviewManager)
	{
		this.reviewItemIndexer = reviewItemIndexer;
		this.projectManager = projectManager;
		this.reviewManager = reviewManager;
	}

	@Override
	public List<QuickNavMatch> search(RepositoryEngine notUsed, String q) throws DbException, IOException
	{
		final String query = q.trim();

		//  This is filtering out the reviews for the Projects that are not visible by current user
		final Filter visibleProjectsFilter = makeVisibleProjectsFilter();

		// The filter is built outside the callback, and the same instance restricts both the
		// prefix and fuzzy queries.
		return reviewItemIndexer.withIndexSearcher(new LuceneConnection.IndexSearcherAction<List<QuickNavMatch>>()
		{
			@Override
			public List<QuickNavMatch> perform(IndexSearcher indexSearcher) throws IOException, DbException
			{
				final Set<QuickNavMatch> results = new LinkedHashSet<QuickNavMatch>(MAX_HITS);
				results.addAll(doTitlePrefixMatch(indexSearcher, visibleProjectsFilter, query, MAX_HITS));

				// For example, 7 prefix hits leave a quota of 3 for the fuzzy query. A fuzzy match
				// equal to one already in the set is not added again, so the total can end below
				// MAX_HITS.
				if (results.size() < MAX_HITS)
				{
					final int remainingQuota = MAX_HITS - results.size();
					results.addAll(doFuzzyMatch(indexSearcher, visibleProjectsFilter, query, remainingQuota));
				}
				return CollectionsUtil.asList(results);
			}
		});
	}

	private List<? extends QuickNavMatch> doTitlePrefixMatch(IndexSearcher indexSearcher, Filter visibleProjectsFilter, String q, int hitsNeeded) throws IOException
	{
		return searchImpl(indexSearcher, visibleProjectsFilter, q, hitsNeeded, makeExactMatchQuery(q));
	}

	private List<? extends QuickNavMatch> doFuzzyMatch(IndexSearcher indexSearcher, Filter visibleProjectsFilter, String q, int hitsNeeded) throws IOException
	{
		return searchImpl(indexSearcher, visibleProjectsFilter, q, hitsNeeded, makeFuzzyTitleQuery(q));
	}

	private List<? extends QuickNavMatch> searchImpl(IndexSearcher indexSearcher, Filter visibleProjectsFilter, String q, int hitsNeeded, Query reviewQuery) throws IOException
	{
		// seq counts only hits whose review was found, so sequence numbers stay consecutive; it
		// restarts at 0 on each call.
		int seq = 0;
		final List<QuickNavMatch> results = new ArrayList<QuickNavMatch>(hitsNeeded);

		// Hits are ordered by LuceneHelper.SORT_TOWARDS_PAST rather than by score, and the filter
		// limits them to visible projects.
		for (ScoreDoc hit : indexSearcher.search(reviewQuery, visibleProjectsFilter, hitsNeeded, LuceneHelper.SORT_TOWARDS_PAST).scoreDocs)
		{
			final Document document = indexSearcher.doc(hit.doc);
			// reviewPK must hold a decimal integer; any other value makes Integer.parseInt throw
			// NumberFormatException.
			final int id = Integer.parseInt(document.get("reviewPK"));
			final Review review = reviewManager.getReviewById(id);
			if (review != null)
			{
				final QuickNavMatch match = makeMatch(document, review, seq);
				seq++;
				results.add(match);
			}
			else
			{
				Logs.DEBUG_LOG.debug(format("quicknav review title search error - could not find review with id=[%s] for q=[%s]", id, q));
			}
		}
		return results;
	}

	private Query makeExactMatchQuery(String q)
	{
		// A trailing "*" is appended unless one is already there: "login" becomes "login*", and
		// "login*" stays as it is.
		return new WildcardQuery(new Term("reviewTitle", q + (q.endsWith("*") ? "" : "*")));
	}

	private QuickNavMatch makeMatch(Document document, Review review, int seq)
	{
		// The label pairs the review's perma id with its indexed title; the tooltip adds the
		// creation date and project key.
		final String reviewTitle = format("%s : %s", review.getPermaId(), document.get("reviewTitle"));
		final String url = "cru/" + review.getPermaId();

		String tooltip = format("%s, created on %s in project %s",
				reviewTitle,
				review.getCreateDate(),
				review.getProject().getProjKey());

		return QuickNavMatchPojo.make(reviewTitle, url,
				QuickNavMatchType.REVIEWID, tooltip, seq, null);
	}

	private BooleanQuery makeFuzzyTitleQuery(String q)
	{
		return CrucibleReviewQueryBuilder.newBuilder().title(q).build();
	}

	/**
	 * Creates a filter that restricts the reviews to the visible projects.
	 *
	 * @return Filter
	 */
	private Filter makeVisibleProjectsFilter()
	{
		// The list is truncated to BooleanQuery's maximum clause count, because adding more
		// clauses would make Lucene throw TooManyClauses. Reviews in projects past that limit
		// cannot match.
		List<Project> projects = ProjectUtil.getVisibleProjects(projectManager);
		projects = ensureSize(projects);

		final BooleanQuery visibleProjectQuery = new BooleanQuery();
		for (Project p : projects)
		{
			final Query projectQuery = CrucibleQueryBuilder.create(REVIEW).projectId(p.getId()).build();
			// SHOULD clauses let a review pass when it belongs to any listed project. With no
			// visible projects, the query has no clauses and matches nothing.
			visibleProjectQuery.add(projectQuery, BooleanClause.Occur.SHOULD);
		}

		return new QueryWrapperFilter(visibleProjectQuery);
	}

	private List<Project> ensureSize(List<Project> visibleProjects)
	{
		if (visibleProjects.size() > BooleanQuery.getMaxClauseCount())
		{
			return visibleProjects.subList(0, BooleanQuery.getMaxClauseCount());
		}
		return visibleProjects;
	}
}
