/*
 * Builds a Lucene BooleanQuery over the review activity index by adding clauses to a single shared
 * query. The constructor pins the document type, and each filter method adds a MUST clause only
 * when its argument is non-empty, then returns the builder for chaining. build returns that same
 * query object, so later filter calls still change it.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Date;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class CrucibleQueryBuilder
{
    /**
     * Protected so that subclasses can add their own clauses to the same query.
     */
    protected final BooleanQuery query;
    private final ReviewItemIndexer.DocumentType type;


    public static CrucibleQueryBuilder create(ReviewItemIndexer.DocumentType documentType)
    {
        return new CrucibleQueryBuilder(documentType);
    }

    protected CrucibleQueryBuilder(ReviewItemIndexer.DocumentType type)
    {
        this.type = type;
	    query = new BooleanQuery();
        // Every result must have this document type; comments must also not be drafts.
        query.add(new TermQuery(new Term(ReviewItemIndexer.Common.TYPE, type.name())), Occur.MUST);
        if (type == ReviewItemIndexer.DocumentType.COMMENT)
            query.add(notDraft(), Occur.MUST);
    }

    public CrucibleQueryBuilder dateRange(Date minDate, Date maxDate)
    {
        LuceneHelper.addDateClause(query, minDate, maxDate);
        return this;
    }

    public CrucibleQueryBuilder userName(String userFilter)
    {
        // Matched against the type's actioner field, e.g. commentAuthor for COMMENT documents.
        if (!StringUtil.nullOrEmpty(userFilter))
            query.add(new TermQuery(new Term(type.getActionerField(), userFilter)), Occur.MUST);
        return this;
    }

    public BooleanQuery build()
    {
        return query;
    }

    public CrucibleQueryBuilder repoAndPath(String repFilter, Path path)
    {
        if (path != null && !StringUtil.nullOrEmpty(repFilter)) {
            // For repFilter "repo" and a non-root path "src/main", the term is "repo/src/main"; a
            // root path gets no slash added.
            if (!path.isRoot()) {
                repFilter += "/";
            }
            query.add(new TermQuery(new Term(ReviewItemIndexer.Common.PATH_COMPONENTS, repFilter + path.getPath())), Occur.MUST);
        }
        return this;
    }

    public CrucibleQueryBuilder repoAndPath(String repFilter, List<Path> paths)
    {
        // Only the first path filters the query; any later paths add nothing.
        if (paths != null && !paths.isEmpty())
            return repoAndPath(repFilter, paths.get(0));
        return this;
    }

    public CrucibleQueryBuilder projectId(Integer projectId) {
        if (projectId != null)
            query.add(new TermQuery(new Term(ReviewItemIndexer.Common.PROJECT_ID, projectId.toString())), Occur.MUST);
        return this;
    }

    public CrucibleQueryBuilder reviewType(Review.ReviewType reviewTypeFilter){
        if (reviewTypeFilter != null) {
           query.add(new TermQuery(new Term(ReviewItemIndexer.Common.REVIEW_TYPE, Integer.toString(reviewTypeFilter.getId()))), Occur.MUST);
        }
        return this;
    }

    public CrucibleQueryBuilder reviewIds(IntSet ids){
        if(!ids.isEmpty()){
            // Ids are joined by SHOULD inside one nested query, which is itself required, so a
            // document matches if it has any one of the ids; an empty set adds no clause.
            final BooleanQuery inner = new BooleanQuery();
            for (int id : ids) {
                inner.add(new TermQuery(new Term(ReviewItemIndexer.Common.REVIEW_ID, Integer.toString(id))), Occur.SHOULD);
            }
            query.add(inner, Occur.MUST);
        }
        return this;
    }
    
    public CrucibleQueryBuilder creator(String creator) {
        if (!StringUtil.nullOrEmpty(creator))
            query.add(new TermQuery(new Term(ReviewItemIndexer.ReviewItem.CREATOR, creator)), Occur.MUST);
        return this;
    }

    /**
     * Public and static so callers can reuse the draft exclusion in other queries.
     */
    public static TermQuery notDraft()
    {
        return new TermQuery(new Term(ReviewItemIndexer.CommentItem.DRAFT, "false"));
    }
}
