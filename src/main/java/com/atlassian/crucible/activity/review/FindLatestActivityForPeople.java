/*
 * Generic search for each user's most recent indexed review item of one document type, readable by
 * the current user. Subclasses supply the document type, author field, how to load an entity from
 * a hit, its review id, the permission check and the item to create. findLatestActivityForPeople
 * runs one search per user, sorted newest first with a single hit, and uses a repository and path
 * filter built once. A user's hit is recorded only when its review exists and may be viewed.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopFieldDocs;

public abstract class FindLatestActivityForPeople<T> {
    private final ReviewItemIndexer reviewActivityItemIndexer;
    private final ReviewManager reviewManager;

    public FindLatestActivityForPeople(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
    }

    public PeopleSearchResult findLatestActivityForPeople(final Principal currentUser, final String rep, final Path path, Set<String> users, final ActivitySearchMonitor activitySearchMonitor) {
        // Outside Crucible no search is done and the shared empty result is returned.
        if (!AppConfig.isCrucible()) {
            return PeopleSearchResult.EMPTY_INSTANCE;
        }
        try {
            final Map<String, ActivityItem> result = new HashMap<String, ActivityItem>();
            // A null user set means every term of the author field, so each indexed author gets a
            // search.
            users = (users == null) ? findAllAuthors() : users;
            final Set<String> userNames = users;
            final CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(getDocumentType()).repoAndPath(rep, path);
            // The repository and path constraint is wrapped as a filter, built once and reused for
            // every per-user search.
            final Filter filterWithoutUser = new QueryWrapperFilter(queryBuilder.build());

            reviewActivityItemIndexer.withIndexSearcher(new LuceneConnection.IndexSearcherAction<Void>() {
                public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                    // Get latest result for each specified user
                    for (String userName : userNames) {
                        // With one hit sorted towards the past, only the newest matching document
                        // per user is examined. If its review is missing or not viewable, that
                        // user gets no entry and older items are not tried.
                        TopFieldDocs docs = indexSearcher.search(CrucibleQueryBuilder.create(getDocumentType()).userName(userName).build(), filterWithoutUser, 1, LuceneHelper.SORT_TOWARDS_PAST);
                        // A fresh permission cache is made for each user's search.
                        ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();
                        for (ScoreDoc doc : docs.scoreDocs) {
                            Document document = indexSearcher.doc(doc.doc);
                            T entity = getEntity(document);
                            Review r = reviewManager.getReviewById(getReviewId(entity));
                            if (r != null && hasViewPermission(currentUser, entity, cache, r)) {
                                result.put(userName, createActivityItem(entity, r));
                            }
                        }
                    }
                    return null;
                }
            });

            return PeopleSearchResult.newUserInstance(result);
        } catch (DbException e) {
            Logs.APP_LOG.error("Error finding latest activity", e);
            // On a database error the failure is logged and null, not an empty result, is
            // returned.
            return null;
        }
    }

    private Set<String> findAllAuthors() throws DbException {
        return reviewActivityItemIndexer.withIndexSearcher(new LuceneConnection.IndexSearcherAction<Set<String>>() {
            public Set<String> perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Lists every distinct term stored in the author field of the index.
                return LuceneHelper.findTerms(indexSearcher.getIndexReader(), getAuthorField());
            }
        });
    }

    protected abstract ActivityItem createActivityItem(T entity, Review r);

    protected abstract boolean hasViewPermission(Principal currentUser, T entity, ReviewUtil.ActionAllowedCache cache, Review r);

    protected abstract int getReviewId(T entity);

    protected abstract T getEntity(Document document);

    protected abstract ReviewItemIndexer.DocumentType getDocumentType();
    /**
     * Field whose terms list all authors; used only when no user set is given.
     */
    protected abstract String getAuthorField();
}
