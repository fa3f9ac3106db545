/*
 * Defines the contract for a Lucene index of review activity. The nested constant interfaces name
 * the document fields: one set is shared by every document, and one set each covers reviews,
 * comments, state changes, completions and reviewer joins. DocumentType tags each document kind
 * and names the field that holds the user who performed the action, which CrucibleQueryBuilder
 * uses for its user filter. The methods search the index (ids, hit counts, or a raw searcher
 * action), build shared query pieces, feed changes into the index, rebuild it, and start or stop
 * it.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.fecru.search.common.api.SearchScope;
import com.evbevex.crucible.hibernate.ReviewItemIndexListener;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Indexes review items (see {@link ReviewItem} for indexed fields).
 */
public interface ReviewItemIndexer
{
    /**
     * Fields carried by every document whatever its kind; TYPE is matched against a DocumentType
     * constant name, so a search sees only one kind of document.
     */
    interface Common
    {
        public static final String TYPE = "type";
        public static final String PATH_COMPONENTS = "pathcomponents";
        public static final String REVIEW_ID = "reviewId";
        public static final String REVIEW_TYPE = "reviewType";
        public static final String DATE_TIME_MS = "dTimeMillis";
        public static final String PROJECT_ID = "projectId";
        public static final String PROJECT_NAME = "projectName";
    }

    /**
     * For {@link com.evbevex.crucible.model.Review}s
     */
    interface ReviewItem
    {
        /**
         * Each item interface points its type constant at the DocumentType that tags its
         * documents.
         */
        public static final DocumentType type = DocumentType.REVIEW;
        public static final String ID = "reviewPK";
        public static final String PERMA_ID = "permaId";
        public static final String PERMA_IDS = "permaIds";
        public static final String TITLE = "reviewTitle";
        public static final String SUMMARY = "reviewSummary";
        public static final String OBJECTIVES = "reviewObjectives";
        public static final String LINKED_ISSUE = "linkedIssue";
        public static final String LINKED_REVIEWS = "linkedReviews";
        public static final String ALL_REVIEWERS_COMPLETE = "allReviewersComplete";
        /**
         * The participants filter in CrucibleReviewQueryBuilder searches this field when
         * completion is true, UNCOMPLETED_REVIEWER when it is false, and REVIEWERS when it is
         * null.
         */
        public static final String COMPLETED_REVIEWER = "completedReviewer";
        public static final String UNCOMPLETED_REVIEWER = "uncompletedReviewer";
        public static final String PARTICIPANTS = "participants";
        public static final String REVIEWERS = "reviewers";
        public static final String AUTHOR = "reviewAuthor";
        public static final String CREATOR = "reviewCreator";
        public static final String MODERATOR = "reviewModerator";
        /**
         * The moderator filters in CrucibleReviewQueryBuilder search this field, not MODERATOR.
         */
        public static final String MODERATOR_EQUIV = "reviewModeratorEquiv";
        public static final String STATE = "state";
        public static final String CREATE_TIME = "createTime";
        public static final String DUE_TIME = "dueTime";
        public static final String NAME = "name";
        public static final String OWNER = "owner";
        public static final String COUNT_REVIEWERS = "countReviewers";
        public static final String COUNT_REVIEWERS_COMPLETED = "countReviewersCompleted";
        public static final String COUNT_FRXS = "countFrxs";
        public static final String COUNT_COMMENTS = "countComments";
        public static final String TITLE_SORT_TOKEN = "reviewTitleSort";
    }

    /**
     * For Comments
     */
    interface CommentItem
    {
        public static final DocumentType type = DocumentType.COMMENT;
        public static final String ID = "commentId";
        public static final String AUTHOR = "commentAuthor";
        /**
         * Matched against the string "false" by CrucibleQueryBuilder.notDraft, so comment searches
         * leave out drafts.
         */
        public static final String DRAFT = "commentDraft";
        public static final String DELETED = "commentDeleted";
        public static final String DEFECT = "commentDefect";
        public static final String TEXT = "commentText";
    }

    /**
     * For ReviewStateChange
     */
    interface StateChangeItem
    {
        public static final DocumentType type = DocumentType.STATE_CHANGE;
        public static final String ID = "stateChangeId";
        public static final String AUTHOR = "stateChangeAuthor";
    }

    /**
      * For ReviewCompletionEvent
      */
     interface CompletionItem
     {
         public static final DocumentType type = DocumentType.COMPLETION;
         public static final String ID = "completionId";
         public static final String AUTHOR = "completionAuthor";
     }

    /**
     * For ReviewerJoinItem
     */
    interface ReviewerJoinItem
    {
        public static final DocumentType type = DocumentType.REVIEWER_JOIN;
        public static final String ID = "reviewerJoinId";
        public static final String AUTHOR = "reviewerJoinAuthor";
        public static final String REVIEWER = "reviewerJoinReviewer";
    }

    /**
     * The query builder matches Common.TYPE against name(), so renaming a constant changes the
     * term searched for.
     */
    public static enum DocumentType
    {
        /**
         * A review's actioner is its creator, so a user filter on reviews finds the reviews that
         * user created.
         */
        REVIEW(ReviewItem.CREATOR),
        COMMENT(CommentItem.AUTHOR),
        STATE_CHANGE(StateChangeItem.AUTHOR),
        COMPLETION(CompletionItem.AUTHOR),
        REVIEWER_JOIN(ReviewerJoinItem.AUTHOR);

        /**
         * Field name searched when filtering this kind of document by user.
         */
        private final String actioner;

        private DocumentType(String actioner)
        {
            this.actioner = actioner;
        }

        public String getActionerField() {return actioner;}
    }

    public <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> action) throws DbException;

    /**
     * The providers pass the item's ID field and read each returned int as an entity id, with at
     * most maxItems in sort order.
     */
    public IntList findIds(BooleanQuery query, String idFieldName, int maxItems, Sort sort) throws DbException;

    public IntList findIds(BooleanQuery query, String idFieldName) throws DbException;

    public int countHits(BooleanQuery query) throws DbException;

    public Query queryForReviewDetails(String field, SearchScope searchScope);

    public Query queryForReviewComments(String customfield, SearchScope searchScope);

    public Query queryToRestrictByProject(Project project);

    public void index(ReviewItemIndexListener.Changes changes);

    /**
     * The Future lets the caller wait for the rebuild's boolean result instead of blocking here.
     */
    public Future<Boolean> forceIndexRebuild() throws DbException;

    public void start() throws IOException;

    public void stop();

    public Query queryForSecurityConstraint();
}
