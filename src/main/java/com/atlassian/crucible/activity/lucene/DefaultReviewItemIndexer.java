/*
 * Keeps a Lucene index of reviews and their comments, state changes, reviewer completions and
 * reviewer-join log items up to date, and builds the queries and result objects used to search it.
 * Listener changes are wrapped in an IndexOperationIterator, which `indexInBatches` drives in
 * batches of write operations under a priority lock, so searches can run between batches. `start`
 * must run first: it creates the index connection and the single-thread executor, and
 * `checkStatus` rejects indexing and searching before `start` or after `stop`. `forceIndexRebuild`
 * re-queues every review on that executor and records the index version and DB timestamp only
 * after a complete pass. The query builders add a project- and role-based visibility constraint,
 * and the static loaders read stored fields back into result objects.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.activity.review.CrucibleQueryBuilder;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails.DevDetailsUser;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails.DevDetailsUser.UsernameToUserFunction;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails.ReviewDetails;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails.Reviewer;
import com.atlassian.fecru.locks.PriorityLock;
import com.atlassian.fecru.locks.TwoLevelPriorityLock;
import com.atlassian.fecru.review.ParticipantDAO;
import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.lucene.CountingCollector;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.common.lucene.RecencyBoostingQuery;
import com.atlassian.fecru.search.reviews.ReviewCommentResult;
import com.atlassian.fecru.search.reviews.ReviewDetailsResult;
import com.atlassian.fecru.search.reviews.ReviewDevSummaryResult;
import com.atlassian.fecru.search.reviews.ReviewPermaIdResult;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.DbVersionManager;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.ReviewItemIndexListener;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentVisitor;
import com.evbevex.crucible.model.CommentVisitorContext;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.LowerCaseAnalyser;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneConnection.IndexSearcherAction;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.CollectionsUtil;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.fecru.jira.devsummary.ReviewDevDetails.newCompleteReviewer;
import static com.atlassian.fecru.jira.devsummary.ReviewDevDetails.newIncompleteReviewer;

/**
 * Registered as the Spring bean "reviewItemIndexer", the name that `doStart` and `doStop` use to
 * look it up.
 */
@AvailableToPlugins
@Component("reviewItemIndexer")
public class DefaultReviewItemIndexer implements ReviewItemIndexer
{
    /**
     * `upgradeOrCreateIndex` compares this value with the version stored in the index, and
     * `forceIndexRebuild` writes it only after a complete rebuild. Changing it makes the next
     * `start(true)` rebuild the whole review index.
     */
    private static final String INDEX_VERSION = "49";

    /**
     * Each unit is one `doNext` call, including a call that only moves on to the next review. Each
     * batch holds the index lock and one writer, and the lock is released between batches.
     */
    private static final int BATCH_SIZE = 100; // Number of items to index per batch.
    /**
     * Index property key for the DB schema timestamp. `checkDbTimestampMatchesIndex` compares it
     * with `dbVersionManager.getDbTimeStamp()`.
     */
    private static final String DB_SCHEMA_TIMESTAMP = "timestamp";

    /**
     * Turns a set of review changes into a sequence of single index writes, one per `doNext` call.
     * It walks one review at a time: first the review document, then its comments, state changes,
     * participants and log items, in that order.
     */
    private class IndexOperationIterator
    {
        /**
         * Walks the review-id to ReviewChanges entries of the change set, one entry per review.
         */
        private final Iterator<Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges>> reviewIterator;
        /**
         * Null between reviews. The next `doNext` call then opens the next review from
         * `reviewIterator`.
         */
        private Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges> currentChanges;

        /**
         * These per-review iterators stay null until `doNext` opens the first review, and they are
         * replaced for each new review.
         */
        private Iterator<Integer> commentIds = null;
        private Iterator<Integer> stateChangeLogIds = null;
        private Iterator<Integer> reviewParticipantIds = null;
        /**
         * Null when the review no longer exists. Every item written for that review then deletes
         * its document instead of updating it.
         */
        private ReviewData reviewData;
        private Iterator<Integer> logItemIds;

        public IndexOperationIterator(ReviewItemIndexListener.Changes changes)
        {
            this.reviewIterator = changes.getChangesForReviews().int2ObjectEntrySet().iterator();
        }

        public boolean hasNext()
        {
            // True while any review remains or the current review still has queued items of any
            // kind.
            return CollectionsUtil.anyHasNext(reviewIterator, commentIds, stateChangeLogIds, reviewParticipantIds, logItemIds);
        }

        /**
         * Precondition: `hasNext()` is true. On the first call for a review it expands the changes
         * if the whole review changed, builds ReviewData, and writes or deletes the review
         * document. Later calls each write one item. Once all item iterators are exhausted, one
         * extra call only clears `currentChanges`.
         */
        public void doNext(IndexWriter writer) throws IOException
        {
            if (currentChanges == null)
            {
                currentChanges = reviewIterator.next();

                Integer reviewId = currentChanges.getKey();
                ReviewItemIndexListener.ReviewChanges reviewChanges = currentChanges.getValue();

                if (reviewChanges.isReviewChanged())
                {
                    // Adds every comment, state change, participant and log item of the review to
                    // `reviewChanges`. This must run before the item iterators below are taken, so
                    // that those iterators cover what it adds.
                    reviewChanged(reviewId, reviewChanges);
                }

                stateChangeLogIds = reviewChanges.getStateChangeLogIds().iterator();
                reviewParticipantIds = reviewChanges.getReviewParticipants().iterator();
                logItemIds = reviewChanges.getLogItemIds().iterator();
                final Review review = reviewManager.getReviewById(reviewId);
                // If the review is gone, `indexReview` deletes its document, and each queued item
                // then deletes its own document as well.
                reviewData = review != null ? new ReviewData(review) : null;
                indexReview(writer, reviewData, reviewId, reviewChanges.getLastModified());
                // Comment documents carry the review's role fields (see `indexRolesForReview`), so
                // a participant change requires every comment of the review to be rewritten.
                if (!reviewChanges.getReviewParticipants().isEmpty() && reviewData != null)
                {
                    addAllCommentsForReindex(reviewData.getReview());
                }
                // Taken only after `addAllCommentsForReindex` has added its ids, so that the
                // iteration includes them.
                commentIds = reviewChanges.getCommentIds().iterator();
            }

            // Items are drained in a fixed order: comments, then state changes, participants and
            // log items. Only one item is written per call.
            if (commentIds.hasNext())
            {
                indexComment(writer, reviewData, commentIds.next());
            }
            else if (stateChangeLogIds.hasNext())
            {
                indexStateChangeLog(writer, reviewData, stateChangeLogIds.next());
            }
            else if (reviewParticipantIds.hasNext())
            {
                indexReviewParticipant(writer, reviewData, reviewParticipantIds.next());
            }
            else if (logItemIds.hasNext())
            {
                indexLogItem(writer, reviewData, logItemIds.next());
            }
            else
                currentChanges = null;
        }

        // Queues every comment of the review for reindexing.
        private void addAllCommentsForReindex(Review review)
        {
            commentManager.comments(review).includeFRXComments().includeInlineComments().includeReviewComments().visit(new CommentOperator()
            {
                @Override
                public void operate(Comment comment)
                {
                    currentChanges.getValue().getCommentIds().add(comment.getId());
                }
            });
        }

        // Queues all comments, state changes, participants and log items of the review.
        public void reviewChanged(int reviewId, final ReviewItemIndexListener.ReviewChanges changes)
        {
            final Review review = reviewManager.getReviewById(reviewId);
            if (review != null)
            {
                review.visit(new CommentVisitor()
                {
                    public void visit(CommentVisitorContext ctx)
                    {
                        changes.getCommentIds().add(ctx.getComment().getId());
                        // Calls `proceed` so the visit continues past this comment instead of
                        // stopping at it.
                        ctx.proceed();
                    }
                });

                for (StateChangeLog scl : review.getStateChanges())
                {
                    changes.getStateChangeLogIds().add(scl.getId());
                }

                for (ReviewParticipant rp : review.getParticipants())
                {
                    changes.getReviewParticipants().add(rp.getId());
                }

                // Only log items whose action is in INDEXED_LOGITEM_ACTIONS are queued, and each
                // becomes a reviewer-join document.
                for (LogItem logItem : LogManager.getLogForReview(review.getId(), ReviewItemIndexListener.INDEXED_LOGITEM_ACTIONS))
                {
                    changes.getLogItemIds().add(logItem.getId());
                }

                changes.setLastModified(LogManager.getLastLoggedTimeForReview(review.getId()));
            }
        }
    }

    private final StateManager stateManager;
    private final DbVersionManager dbVersionManager;
    private final SecureProjectManager secureProjectManager;
    private final CommentManager commentManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final ParticipantDAO participantDAO;
    /**
     * Set by setter injection, not by the constructors. It must be set before any indexing or
     * rebuild runs.
     */
    private ReviewManager reviewManager;

    /**
     * `index()` requests the lock at this level and the background rebuild at
     * BACKGROUND_INDEX_PRIORITY, so the two-level lock can tell them apart.
     */
    private static final int REQUEST_INDEX_PRIORITY = 50;
    private static final int BACKGROUND_INDEX_PRIORITY = 49;

    /**
     * Shared by the request and background paths. Each batch in `indexInBatches` holds it around
     * one writer session.
     */
    private final PriorityLock indexLock = new TwoLevelPriorityLock();

    private final PermissionManager permissionManager;
    /**
     * Created by `start` and cleared by `stop`. When it is null or shut down, the indexer counts
     * as stopped, and a running rebuild stops after its current operation.
     */
    private ExecutorService queue;
    private LuceneConnection<CrucibleIndexes> indexConnection;
    private final File indexBaseDir;

    /**
     * The same analyzer indexes documents and parses queries, so terms match. "permaIds" is only
     * lower-cased, which makes review-key searches case-insensitive, and all other fields use
     * free-text analysis.
     */
    private PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(
            new FreeTextAnalyzer(), Collections.singletonMap("permaIds", new LowerCaseAnalyser()));

    /**
     * These selectors make the loaders below read only the listed stored fields, not the whole
     * document.
     */
    private static final FieldSelector PERMA_ID_SELECTOR = LuceneUtils.singleFieldSelector("permaId");
    private static final FieldSelector REVIEW_DETAILS_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId", "reviewAuthor",
            "reviewTitle", "reviewObjectives", "reviewSummary", "linkedIssue", "linkedReviews", "dTimeMillis", "projectId");
    private static final FieldSelector REVIEW_COMMENT_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector("permaId", "reviewAuthor",
            "reviewTitle", "commentAuthor", "commentText", "commentDefect", "commentDraft", "commentId", "dTimeMillis", "projectId");

    private static final FieldSelector FUSION_REVIEW_DETAILS_SELECTOR =
            LuceneUtils.multipleFieldsSelector("dueTime", "dTimeMillis", "permaId", "state", "reviewTitle",
                    "countComments", "reviewAuthor", "reviewModerator", "uncompletedReviewer", "completedReviewer");

    /**
     * Holds the fields shared by every document written for one review: the review document and
     * each comment, state-change, completion and reviewer-join document. This lets project, type
     * and path filters apply to all document types. Header fields (title and permaId) go only on
     * review and comment documents. The same Fieldable instances are added to several documents.
     */
    private static class ReviewData
    {
        private final Collection<Fieldable> fields = new java.util.ArrayList<Fieldable>();
        private final Collection<Fieldable> headerFields = new java.util.ArrayList<Fieldable>();

        private final Review review;

        private ReviewData(Review review)
        {
            this.review = review;

            // Every document of a review carries "reviewId". Only the review document itself also
            // carries "reviewPK".
            fields.add(LuceneHelper.Indexed("reviewId", Integer.toString(review.getId())));
            Project project = review.getProject();
            fields.add(LuceneHelper.Keyword("projectId", Integer.toString(project.getId())));
            fields.add(LuceneHelper.Keyword("projectName", project.getName()));
            fields.add(LuceneHelper.Indexed("reviewType", Integer.toString(review.getType().getId())));

            addPathFields(fields, review);

            headerFields.add(LuceneHelper.Text("reviewTitle", review.getName()));
            headerFields.add(LuceneHelper.Keyword("permaId", review.getPermaId()));
        }

        public Review getReview()
        {
            return review;
        }

        public void addFields(Document doc)
        {
            for (Fieldable f : fields)
            {
                doc.add(f);
            }
        }

        public void addHeaderFields(Document doc)
        {
            for (Fieldable f : headerFields)
            {
                doc.add(f);
            }
        }

        /**
         * Indexes every path prefix, so a prefix search on a directory finds reviews touching
         * files below it. For example, source "REPO" and path "src/a/B.java" give "REPO",
         * "REPO/src", "REPO/src/a" and "REPO/src/a/B.java". The set removes prefixes shared by
         * several revisions.
         */
        private void addPathFields(Collection<Fieldable> fields, Review review)
        {
            Set<String> pathPrefixes = new HashSet<String>();

            for (FileRevisionExtraInfo frx : review.getFrxs())
            {
                List<CrucibleRevision> revisions = frx.getCrucibleRevisions();
                for (CrucibleRevision rev : revisions)
                {
                    String path = rev.getPath();
                    String[] components = path.split("/");

                    StringBuilder sb = new StringBuilder(rev.getSourceName());

                    pathPrefixes.add(sb.toString());

                    for (String c : components)
                    {
                        sb.append("/");
                        sb.append(c);
                        pathPrefixes.add(sb.toString());

                    }
                }
            }

            for (String s : pathPrefixes)
            {
                fields.add(LuceneHelper.Indexed("pathcomponents", s));
            }
        }

        /**
         * For snippet reviews, participant and log item updates are skipped entirely: no document
         * is written or deleted.
         */
        public boolean isSnippet()
        {
            return review.isSnippet();
        }
    }

    /**
     * Takes the index directory explicitly. `reviewManager` is not set here and must come from
     * `setReviewManager`.
     */
    protected DefaultReviewItemIndexer(DbVersionManager dbVersionManager,
                                       File indexBaseDir,
                                       SecureProjectManager secureProjectManager,
                                       CommentManager commentManager,
                                       EffectiveUserProvider effectiveUserProvider,
                                       PermissionManager permissionManager,
                                       ParticipantDAO participantDAO)
    {
        this.dbVersionManager = dbVersionManager;
        this.secureProjectManager = secureProjectManager;
        this.commentManager = commentManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.stateManager = StateManager.INSTANCE;
        this.indexBaseDir = indexBaseDir;
        this.permissionManager = permissionManager;
        this.participantDAO = participantDAO;
    }

    /**
     * Spring constructor. It places the index in the "cruidx" directory under the application
     * cache directory.
     */
    @Autowired
    public DefaultReviewItemIndexer(DbVersionManager dbVersionManager,
                                    CommentManager commentManager,
                                    SecureProjectManager secureProjectManager,
                                    EffectiveUserProvider effectiveUserProvider,
                                    PermissionManager permissionManager,
                                    ParticipantDAO participantDAO)
    {
        this(dbVersionManager,
                new File(AppConfig.getCacheDir(),
                        "cruidx"),
                secureProjectManager,
                commentManager,
                effectiveUserProvider,
                permissionManager,
                participantDAO);
    }

    @Autowired
    public void setReviewManager(ReviewManager reviewManager)
    {
        this.reviewManager = reviewManager;
    }

    /**
     * Runs on the caller's thread at request priority and throws IllegalStateException when the
     * indexer is stopped. An IOException is only logged, so the caller gets no signal, and batches
     * already written stay in the index.
     */
    public void index(ReviewItemIndexListener.Changes changes)
    {
        checkStatus();

        try
        {
            indexInBatches(new IndexOperationIterator(changes), false);
        }
        catch (IOException e)
        {
            Logs.APP_LOG.error("Failed to index review changes", e);
        }
    }

    private void checkStatus()
    {
        if (isStopped())
        {
            throw new IllegalStateException("Indexer is stopped (" + this + ")");
        }
    }

    private boolean isStopped()
    {
        // True both before `start` has run and after `stop`.
        return queue == null || queue.isShutdown();
    }

    /**
     * Run indexing operations in batches, locking the index for each batch, so that
     * requests against the index can get through in between.
     *
     * @return Total number of index operations
     */
    private int indexInBatches(final IndexOperationIterator iterator, final boolean backgroundIndexing) throws IOException, DbException {
        // The Disposer thread instance covers the whole run. It is popped in the outer finally
        // even when a batch throws.
        Disposer.pushThreadInstance();
        int total = 0;
        try {
            while (iterator.hasNext()) {
                try {
                    indexLock.lock(backgroundIndexing ? BACKGROUND_INDEX_PRIORITY : REQUEST_INDEX_PRIORITY);
                    if (backgroundIndexing && queue.isShutdown())
                    {
                        // Returning here still runs the finally below, so the lock is released and
                        // the session committed.
                        return total;
                    }
                    total += indexConnection.withWriter(CrucibleIndexes.REVIEW, new LuceneConnection.WriterAction<Integer>() {
                        public Integer perform(IndexWriter writer) throws IOException, DbException {
                            int count = 0;
                            while (count < BATCH_SIZE && iterator.hasNext() && (!backgroundIndexing || !queue.isShutdown())) {
                                iterator.doNext(writer);
                                ++count;
                            }
                            return count;
                        }
                    });
                } finally {
                    try {
                        indexLock.unlock();
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Problem releasing review index lock", e);
                    }
                    // Only the background rebuild owns its Hibernate session. Committing and
                    // closing it after each batch keeps a full rebuild from holding one growing
                    // session. On the request path, the caller's session is left alone.
                    if (backgroundIndexing) {
                        HibernateUtil.commitTransaction();
                        HibernateUtil.closeSession();
                    }
                }
            }
            return total;
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Replaces the review's document, keyed by the "reviewPK" term, or deletes it when the review
     * no longer exists.
     */
    private void indexReview(IndexWriter writer, ReviewData reviewData, Integer id, Long lastModified) throws IOException
    {
        final Term t = new Term("reviewPK", id.toString());

        if (reviewData != null)
        {
            final Review review = reviewData.getReview();

            Document doc = new Document();

            reviewData.addHeaderFields(doc);

            if (review.getCreateDate() != null)
            {
                doc.add(new NumericField("createTime").setLongValue(review.getCreateDate().getTime()));
            }

            if (review.getDueDate() != null)
                doc.add(new NumericField("dueTime", Field.Store.YES, true).setLongValue(review.getDueDate().getTime()));

            // The moderator overrides the author. For example, author "a" and moderator "m" give
            // owner "m", and a review with neither gets no owner field.
            String owner = null;
            if (review.getAuthor() != null)
                owner = review.getAuthor().getUsername();
            if (review.getModerator() != null)
                owner = review.getModerator().getUsername();
            if (owner != null)
                doc.add(LuceneHelper.Indexed("owner", owner));

            doc.add(LuceneHelper.Indexed("name", review.getName()));

            // counts for reviews
            doc.add(new NumericField("countReviewers").setIntValue(review.getCountAllReviewers()));
            doc.add(new NumericField("countReviewersCompleted").setIntValue(review.getCountCompletedReviewers()));
            doc.add(new NumericField("countFrxs").setIntValue(review.getFrxs().size()));

            // Stored, so that `loadReviewDetails` can read the count back.
            int reviewCommentCount = ReviewRowDetail.getReviewCommentCount(commentManager, review);

            doc.add(new NumericField("countComments", Field.Store.YES, true).setIntValue(reviewCommentCount));

            doc.add(LuceneHelper.Keyword("type", DocumentType.REVIEW.name()));
            doc.add(LuceneHelper.Keyword("reviewPK", id.toString()));

            doc.add(LuceneHelper.Text("reviewObjectives", review.getDescription()));
            doc.add(LuceneHelper.Text("reviewSummary", review.getSummary()));
            doc.add(LuceneHelper.Keyword("linkedIssue", review.getJiraIssueKey()));

            // Sort key: the title lower-cased with a fixed locale, with a null title sorting as
            // "".
            doc.add(LuceneHelper.Indexed("reviewTitleSort", Strings.nullToEmpty(review.getName()).toLowerCase(Locale.US)));

            // Every historic permaId is indexed, so a search on an old review key still finds the
            // review.
            Set<ReviewPermaId> permaIds = review.getPermaIdHistory();
            for (ReviewPermaId permaId : permaIds)
            {
                doc.add(LuceneHelper.Text("permaIds", permaId.toString()));
            }

            List<Review> linkedReviews = review.getLinkedReviews();
            for (Review linkedReview : linkedReviews)
            {
                Set<ReviewPermaId> ids = linkedReview.getPermaIdHistory();
                for (ReviewPermaId permaId : ids)
                {
                    doc.add(LuceneHelper.Keyword("linkedReviews", permaId.toString()));
                }
            }

            if (review.getCreator() != null)
            {
                doc.add(LuceneHelper.Indexed("reviewCreator", review.getCreator().getUsername()));
            }

            doc.add(LuceneHelper.Keyword("state", review.getStateName()));
            // Falls back to the latest logged time when no change time was supplied, and then to
            // the state-set date. The date is stored because the loaders read "dTimeMillis".
            if (lastModified == null)
                lastModified = LogManager.getLastLoggedTimeForReview(review.getId());
            addDateTime(doc, lastModified != null ? new Date(lastModified) : review.getStateSetDate(), Field.Store.YES);

            indexRolesForReview(review, doc);

            doc.add(LuceneHelper.Indexed("allReviewersComplete", Boolean.toString(review.isAllReviewersComplete())));

            reviewData.addFields(doc);

            // `updateDocument` removes any documents holding the same reviewPK term before adding
            // this one, so reindexing never duplicates a review.
            writer.updateDocument(t, doc);
        }
        else
            writer.deleteDocuments(t);
    }

    /**
     * Adds one field per role of each participant, so a user with several roles appears in each
     * matching field. In unmoderated reviews the author fills "reviewModeratorEquiv", and in
     * moderated ones the moderator does. Reviewers are also split into completed and uncompleted
     * fields, which `loadReviewDetails` reads back. Participants without a user are skipped with a
     * warning.
     */
    private void indexRolesForReview(Review review, Document doc)
    {
        boolean isModerated = review.isModerated();

        for (ReviewParticipant p : review.getParticipants())
        {
            if (p.getUser() == null)
            {
                Logs.APP_LOG.warn("Review " + review.getPermaId() + " has null participant " + p.toString());
                continue;
            }

            if (p.isAuthor())
            {
                doc.add(LuceneHelper.Keyword("reviewAuthor", p.getUser().getUsername()));
                if (!isModerated) doc.add(LuceneHelper.Indexed("reviewModeratorEquiv", p.getUser().getUsername()));
            }
            if (p.isModerator())
            {
                doc.add(LuceneHelper.Keyword("reviewModerator", p.getUser().getUsername()));
                if (isModerated) doc.add(LuceneHelper.Indexed("reviewModeratorEquiv", p.getUser().getUsername()));
            }
            if (p.isReviewer())
            {
                doc.add(LuceneHelper.Indexed("reviewers", p.getUser().getUsername()));
                doc.add(LuceneHelper.Keyword(p.isAllComplete() ? "completedReviewer" : "uncompletedReviewer", p.getUser().getUsername()));
            }

            doc.add(LuceneHelper.Indexed("participants", p.getUser().getUsername()));
        }
    }

    /**
     * Writes the comment document, keyed by "commentId", or deletes it when the comment is
     * missing, deleted or its review is gone. The review's role fields are copied onto it, so the
     * security constraint built from those fields also applies to comments.
     */
    private void indexComment(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException
    {
        final Term t = new Term("commentId", id.toString());

        final Comment comment = loadCommentIfIndexable(reviewData, id);
        if (areEntityAndReviewAvailable(comment, reviewData))
        {
            Document doc = new Document();

            doc.add(LuceneHelper.Keyword("type", DocumentType.COMMENT.name()));

            doc.add(LuceneHelper.Keyword("commentId", comment.getId().toString()));

            doc.add(LuceneHelper.Keyword("commentAuthor", comment.getUser().getUsername()));
            doc.add(LuceneHelper.Keyword("commentDraft", Boolean.toString(comment.isDraft())));
            // Deleted comments never reach this branch, so the value written here is "false".
            doc.add(LuceneHelper.Indexed("commentDeleted", Boolean.toString(comment.isDeleted())));
            doc.add(LuceneHelper.Keyword("commentDefect", Boolean.toString(comment.isDefectRaised())));
            doc.add(LuceneHelper.Text("commentText", comment.getMessage()));


            //add review's author and roles
            User author = reviewData.getReview().getAuthor();
            if (author != null) {
                doc.add(LuceneHelper.Keyword("reviewAuthor", author.getUsername()));
            }
            indexRolesForReview(reviewData.getReview(), doc);


            // Use the date of the last modification of the comment.
            addDateTime(doc, comment.getUpdatedDate(), Field.Store.YES);
            doc.add(LuceneHelper.lastModifiedField(comment.getUpdatedDate()));

            // Shared and header fields give comment documents the project, permaId and title that
            // `loadReviewCommentDoc` needs without looking up the review document.
            reviewData.addFields(doc);

            reviewData.addHeaderFields(doc);

            writer.updateDocument(t, doc);
        }
        else
        {
            writer.deleteDocuments(t);
        }
    }

    /**
     * Checks that both the entity and the review data are present, logging when the review is missing.
     *
     * @param entity The entity
     * @param reviewData Review data
     * @return true if both exist.
     */
    private boolean areEntityAndReviewAvailable(Object entity, ReviewData reviewData)
    {
        // Only logs when the entity exists but its review does not. A missing entity alone is not
        // logged.
        if (entity != null && reviewData == null)
            Logs.APP_LOG.debug("Missing review when indexing entity " + entity);
        return entity != null && reviewData != null;
    }

    /**
     * Returns null for both missing and deleted comments, so `indexComment` deletes the document
     * in either case.
     */
    private Comment loadCommentIfIndexable(ReviewData reviewData, Integer id)
    {
        Comment comment = commentManager.getById(id);
        if (comment != null && !comment.isDeleted())
            return comment;
        return null;
    }

    /**
     * A state change into a draft state writes nothing and deletes nothing, so any existing
     * document for that id stays. The date is not stored: it can be searched but not read back.
     */
    private void indexStateChangeLog(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException
    {
        final Term t = new Term("stateChangeId", id.toString());

        StateChangeLog scl = LogManager.getById(id);
        if (areEntityAndReviewAvailable(scl, reviewData))
        {
            if (!stateManager.getStateByName(scl.getNewState()).isDraftState())
            {
                Document doc = new Document();

                doc.add(LuceneHelper.Keyword("type", DocumentType.STATE_CHANGE.name()));
                doc.add(LuceneHelper.Keyword("stateChangeId", Integer.toString(id)));
                doc.add(LuceneHelper.Indexed("stateChangeAuthor", scl.getUser().getUsername()));

                addDateTime(doc, scl.getTimeStamp(), Field.Store.NO);

                reviewData.addFields(doc);

                writer.updateDocument(t, doc);
            }
        }
        else
        {
            writer.deleteDocuments(t);
        }
    }

    /**
     * Writes a completion document only for a reviewer whose completion status has a change date.
     * Any other participant, or a missing participant or review, deletes the document with that
     * id.
     */
    private void indexReviewParticipant(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException
    {
        if (reviewData == null || !reviewData.isSnippet())
        {
            final Term t = new Term("completionId", id.toString());

            ReviewParticipant rp = participantDAO.getById(id);
            if (areEntityAndReviewAvailable(rp, reviewData) && rp.getCompletionStatusChangeDate() != null
                    && rp.isReviewer())
            {
                Document doc = new Document();

                doc.add(LuceneHelper.Keyword("type", DocumentType.COMPLETION.name()));
                doc.add(LuceneHelper.Keyword("completionId", Integer.toString(id)));
                doc.add(LuceneHelper.Indexed("completionAuthor", rp.getUser().getUsername()));

                addDateTime(doc, rp.getCompletionStatusChangeDate(), Field.Store.NO);

                reviewData.addFields(doc);

                writer.updateDocument(t, doc);
            }
            else
            {
                writer.deleteDocuments(t);
            }
        }
    }

    private boolean isCreatorAvailable(LogItem logItem)
    {
        return CrucibleUserManager.getUserById(logItem.getUserId()) != null;
    }

    /**
     * Writes a reviewer-join document for the log item. It is deleted when the log item, its
     * review or the user it names is missing. Both the author and reviewer fields are filled from
     * the log item's user id.
     */
    private void indexLogItem(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        if (reviewData == null || !reviewData.isSnippet()) {
            final Term t = new Term("reviewerJoinId", id.toString());

            LogItem logItem = LogManager.getLogItemById(id);
            if (areEntityAndReviewAvailable(logItem, reviewData) && isCreatorAvailable(logItem)) {
                User author = CrucibleUserManager.getUserById(logItem.getUserId());
                User reviewer = CrucibleUserManager.getUserById(logItem.getUserId());

                Document doc = new Document();

                doc.add(LuceneHelper.Keyword("type", DocumentType.REVIEWER_JOIN.name()));
                doc.add(LuceneHelper.Keyword("reviewerJoinId", id.toString()));
                doc.add(LuceneHelper.Indexed("reviewerJoinAuthor", author.getUsername()));
                doc.add(LuceneHelper.Indexed("reviewerJoinReviewer", reviewer.getUsername()));

                addDateTime(doc, logItem.getCreateDate(), Field.Store.NO);

                reviewData.addFields(doc);

                writer.updateDocument(t, doc);
            }
            else
                writer.deleteDocuments(t);
        }
    }

    /**
     * Rebuilds the review index if its version or DB timestamp is out of date.
     */
    private void upgradeOrCreateIndex()
    {
        try
        {
            indexConnection.close();
            indexConnection.killLuceneLocks();

            boolean indexFormatOk = indexConnection.checkIndexVersionIsCurrent(INDEX_VERSION, CrucibleIndexes.REVIEW);
            boolean indexMatchesDb = checkDbTimestampMatchesIndex();

            if (!indexFormatOk || !indexMatchesDb)
            {
                forceIndexRebuild();
            }
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Error creating comment index", e);
        }
    }

    /**
     * The reset and recreate of the index run synchronously on the caller's thread. Indexing then
     * runs on the executor, so `start` must have run. The future yields true only if every review
     * was processed and the version and timestamp were recorded. It yields false if shutdown
     * stopped the run or any step failed.
     */
    public Future<Boolean> forceIndexRebuild() throws DbException
    {
        indexConnection.resetProperties();
        indexConnection.close();
        indexConnection.killLuceneLocks();
        indexConnection.recreateIndex(CrucibleIndexes.REVIEW);

        return queue.submit(new Callable<Boolean>()
        {
            public Boolean call()
            {
                final long t = System.currentTimeMillis();

                int totalDocuments = 0;

                try
                {
                    Logs.APP_LOG.info("Starting review re-indexing");

                    // Queue everything
                    ReviewItemIndexListener.Changes reviewChanges = new ReviewItemIndexListener.Changes();
                    // Only review ids are queued, each marked as changed. `reviewChanged` then
                    // loads each review's items lazily during iteration, rather than loading
                    // everything before indexing starts.
                    for (Review r : reviewManager.getAllReviews())
                    {
                        ReviewItemIndexListener.ReviewChanges changes = reviewChanges.getChangesForReview(r.getId());
                        changes.setReviewChanged(true);
                    }
                    // Closes the session used to list the reviews. Each batch then uses and closes
                    // its own session.
                    HibernateUtil.closeSession();
                    final IndexOperationIterator iterator = new IndexOperationIterator(reviewChanges);
                    totalDocuments = indexInBatches(iterator, true);
                    // Items left over mean shutdown stopped the run, so the version and timestamp
                    // for this rebuild are not recorded.
                    if (iterator.hasNext())
                    {
                        Logs.APP_LOG.info("Review re-indexing stopped before completion after " + totalDocuments + " documents");
                        return false;
                    }

                    try
                    {
                        // Written only after indexInBatches has processed every queued change
                        // without an exception.
                        indexConnection.updateIndexVersion(INDEX_VERSION, CrucibleIndexes.REVIEW);
                        indexConnection.setProperty(DB_SCHEMA_TIMESTAMP, Integer.toString(dbVersionManager.getDbTimeStamp()));
                        Logs.APP_LOG.info("Completed review re-indexing of " + totalDocuments + " documents, took " + (System.currentTimeMillis() - t) / 1000 + " seconds");

                        return true;
                    } catch (Exception e)
                    {
                        Logs.APP_LOG.error("Error recording review indexing completion", e);
                    }
                }
                catch (Exception e)
                {
                    Logs.APP_LOG.error("Error indexing reviews", e);
                }
                finally
                {
                    HibernateUtil.closeSession();
                }

                return false;
            }
        });

    }

    /**
     * A missing or unparseable property counts as 0. For example, a stored value that is not a
     * number is logged and 0 is compared with the DB timestamp, so the index matches only when the
     * stored value equals it exactly.
     */
    private boolean checkDbTimestampMatchesIndex() throws IOException, SQLException
    {
        String timestampString = indexConnection.getProperty(DB_SCHEMA_TIMESTAMP);
        int indexTimestamp = 0;
        if (timestampString != null)
        {
            try
            {
                indexTimestamp = Integer.parseInt(timestampString);
            }
            catch (NumberFormatException nfe)
            {
                Logs.APP_LOG.warn("Exception parsing index timestamp string is '" + timestampString + "'");
            }
        }
        return (indexTimestamp == dbVersionManager.getDbTimeStamp());
    }

    /**
     * Every search goes through here, so searching a stopped indexer throws IllegalStateException.
     */
    public <T> T withIndexSearcher(IndexSearcherAction<T> searcher) throws DbException
    {
        checkStatus();
        return indexConnection.withIndexSearcher(CrucibleIndexes.REVIEW, searcher);
    }

    /**
     * Returns at most `maxItems` ids in the order given by `sort`. `idFieldName` must be a stored
     * field holding integer text, or parsing throws NumberFormatException.
     */
    public IntList findIds(final BooleanQuery query, final String idFieldName, final int maxItems, final Sort sort) throws DbException
    {
        return this.withIndexSearcher(new IndexSearcherAction<IntList>()
        {
            @Override
            public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                TopDocs hits = indexSearcher.search(query, null, maxItems, sort);
                return hitsToFieldIds(indexSearcher, hits, idFieldName);
            }
        });
    }

    /**
     * Uses Integer.MAX_VALUE as the hit limit, so it returns every match in score order.
     */
    public IntList findIds(final BooleanQuery query, final String idFieldName) throws DbException
    {
        return this.withIndexSearcher(new IndexSearcherAction<IntList>()
        {
            @Override
            public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                TopDocs hits = indexSearcher.search(query, Integer.MAX_VALUE);
                return hitsToFieldIds(indexSearcher, hits, idFieldName);
            }
        });
    }

    /**
     * Loads only the id field of each hit, keeping the hit order.
     */
    private IntList hitsToFieldIds(IndexSearcher indexSearcher, TopDocs hits, String idFieldName) throws IOException
    {
        IntList ids = new IntArrayList();
        final FieldSelector field = LuceneUtils.singleFieldSelector(idFieldName);
        for (int i = 0; i < hits.scoreDocs.length; ++i)
        {
            final Document doc = indexSearcher.doc(hits.scoreDocs[i].doc, field);
            final Field id = doc.getField(idFieldName);
            ids.add(Integer.parseInt(id.stringValue()));
        }
        return ids;
    }

    /**
     * Counts matches with a collector, without loading any documents.
     */
    public int countHits(final BooleanQuery query)
    {
        return withIndexSearcher(new IndexSearcherAction<Integer>()
        {
            @Override
            public Integer perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                final CountingCollector countingCollector = new CountingCollector();
                indexSearcher.search(query, countingCollector);
                return countingCollector.getTotalHits();
            }
        });
    }

    /**
     * Adds the visibility constraint as a required clause on top of the unsecured details query.
     */
    public Query queryForReviewDetails(final String userQuery, SearchScope scope)
    {
        final BooleanQuery query = queryForReviewDetailsWithoutSecurity(userQuery, scope);
        final Query securityQ = queryForSecurityConstraint();
        query.add(securityQ, Occur.MUST);
        return query;
    }

    /**
     * Text matches are boosted 20 against the author phrase. Drafts match only when written by the
     * effective user, and anonymous users see only non-drafts. The visibility constraint, the
     * comment type, the optional user and the time bucket are all required. The result is wrapped
     * to boost recent "lastUpdateHours" values.
     */
    public Query queryForReviewComments(final String userQuery, SearchScope scope)
    {
        final BooleanQuery query = new BooleanQuery();
        if (!Strings.isNullOrEmpty(userQuery))
        {
            final Query textQ = LuceneUtils.generateParsedQuery(userQuery, "commentText", analyzer);
            textQ.setBoost(20.0f);
            final Query authorQ = LuceneUtils.parsePhrase(userQuery, "commentAuthor", analyzer);
            final BooleanQuery commentQ = new BooleanQuery();
            commentQ.add(textQ, Occur.SHOULD);
            commentQ.add(authorQ, Occur.SHOULD);
            query.add(commentQ, Occur.MUST);
        }
        final BooleanQuery nonDraftOrMine = new BooleanQuery();
        nonDraftOrMine.add(CrucibleQueryBuilder.notDraft(), Occur.SHOULD);
        if (!Principal.Anonymous.isAnon(effectiveUserProvider.getEffectivePrincipal())) {
            nonDraftOrMine.add(new TermQuery(new Term("commentAuthor", effectiveUserProvider.getEffectivePrincipal().getUserName())), Occur.SHOULD);
        }
        query.add(nonDraftOrMine, Occur.MUST);
        query.add(queryForSecurityConstraint(), Occur.MUST);
        query.add(new TermQuery(new Term("type", DocumentType.COMMENT.name())), Occur.MUST);
        final String user = scope.getUser();
        if (!Strings.isNullOrEmpty(user))
        {
            query.add(LuceneUtils.parsePhrase(user, "commentAuthor", analyzer), Occur.MUST);
        }
        if (scope.getTimeBucket() != QuickSearchTimeBucket.ANY_DATE)
        {
            // The bucket start is reduced to an hour count, and the range has no upper bound.
            int hoursSinceEpoch = TimeZoneVariables.reduceMillisToHours(scope.getTimeBucket().getStartTime().getMillis());
            query.add(NumericRangeQuery.newIntRange("lastUpdateHours", hoursSinceEpoch, null, true, true), Occur.MUST);
        }
        return new RecencyBoostingQuery(query, 10.0f, "lastUpdateHours");
    }

    public Query queryToRestrictByProject(Project project)
    {
        return new TermQuery(new Term("projectId", Integer.toString(project.getId())));
    }

    /**
     * @return query without the security constraint built in.
     */
    BooleanQuery queryForReviewDetailsWithoutSecurity(final String userQuery, SearchScope scope)
    {
        final Query titleQ = LuceneUtils.generateParsedQuery(userQuery, "reviewTitle", analyzer);
        final Query authorQ = new PrefixQuery(new Term("reviewAuthor", userQuery));

        final Query summaryQ = LuceneUtils.generateParsedQuery(userQuery, "reviewSummary", analyzer);
        final Query permaIdQ = LuceneUtils.parsePhrase(userQuery, "permaIds", analyzer);
        final Query objectivesQ = LuceneUtils.generateParsedQuery(userQuery, "reviewObjectives", analyzer);
        final Query linkedIssueQ = new PrefixQuery(new Term("linkedIssue", userQuery));
        final Query linkedReviewsQ = new TermQuery(new Term("linkedReviews", userQuery));
        final Query stateQ = new TermQuery(new Term("state", userQuery));

        // Title, permaId and links are weighted higher
        permaIdQ.setBoost(2f);
        linkedIssueQ.setBoost(2f);
        linkedReviewsQ.setBoost(2f);
        titleQ.setBoost(2f);

        final BooleanQuery detailsQ = new BooleanQuery();
        detailsQ.add(titleQ, Occur.SHOULD);
        detailsQ.add(summaryQ, Occur.SHOULD);
        detailsQ.add(objectivesQ, Occur.SHOULD);
        detailsQ.add(permaIdQ, Occur.SHOULD);
        detailsQ.add(linkedIssueQ, Occur.SHOULD);
        detailsQ.add(linkedReviewsQ, Occur.SHOULD);
        detailsQ.add(authorQ, Occur.SHOULD);
        detailsQ.add(stateQ, Occur.SHOULD);

        final BooleanQuery result = new BooleanQuery();
        result.add(new TermQuery(new Term("type", DocumentType.REVIEW.name())), Occur.MUST);
        result.add(detailsQ, Occur.MUST);

        final String user = scope.getUser();
        if (!Strings.isNullOrEmpty(user))
        {
            result.add(new PrefixQuery(new Term("reviewAuthor", user)), Occur.MUST);
        }

        if (scope.getTimeBucket() != QuickSearchTimeBucket.ANY_DATE)
        {
            // The range compares formatted timestamp strings with an open upper bound. This
            // depends on `addDateTime` writing "dTimeMillis" in the same format.
            final String startTerm = LuceneHelper.getTimestampFormat().format(scope.getTimeBucket().getStartTime().toGregorianCalendar());
            result.add(new TermRangeQuery("dTimeMillis", startTerm, null, true, true), Occur.MUST);
        }

        return result;
    }

    /**
     * Creates an OR query matching reviews in projects visible to the effective user, or reviews
     * the user may view through a review role.
     */
    public Query queryForSecurityConstraint()
    {
        final Principal effectivePrincipal = effectiveUserProvider.getEffectivePrincipal();
        final List<Project> projects = secureProjectManager.getVisibleProjects(effectivePrincipal);
        final Set<Integer> visibleProjects = new HashSet<Integer>();
        for (Project project : projects)
        {
            visibleProjects.add(project.getId());
        }
        return queryForSecurityConstraint(effectivePrincipal, visibleProjects);
    }

    /**
     * All top-level clauses are SHOULD, so a document is visible if it is in a viewable project or
     * matches any role clause. For an anonymous user with no viewable projects, the only clause is
     * an empty query, which matches nothing.
     */
    protected Query queryForSecurityConstraint(Principal principal, Set<Integer> viewableProjects)
    {
        final BooleanQuery projectQ = new BooleanQuery();
        for (int projectId : viewableProjects)
        {
            final TermQuery projectQuery = new TermQuery(new Term("projectId", Integer.toString(projectId)));
            projectQ.add(projectQuery, Occur.SHOULD);
        }

        final BooleanQuery query = new BooleanQuery();
        if (!Principal.Anonymous.isAnon(principal))
        {
            final Set<Integer> projectsPrincipalMayViewIfAuthor = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.AUTHOR,
                    UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfCreator = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.CREATOR,
                    UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfModerator = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.MODERATOR,
                    UserActionManager.ACTION_VIEW);
            final Set<Integer> projectsPrincipalMayViewIfReviewer = permissionManager.getProjectsRoleCanDoActionIn(ReviewManager.REVIEWER,
                    UserActionManager.ACTION_VIEW);

            addQueryForRoleToView(query, projectsPrincipalMayViewIfAuthor, "reviewAuthor", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfCreator, "reviewCreator", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfModerator, "reviewModerator", principal, viewableProjects);
            addQueryForRoleToView(query, projectsPrincipalMayViewIfReviewer, "reviewers", principal, viewableProjects);
        }
        query.add(new BooleanClause(projectQ, Occur.SHOULD));

        return query;
    }

    /**
     * Removes the viewable projects from the set it is given, since `projectQ` already covers
     * them. For example, viewable {1,2} and role projects {2,3} leave {3}, giving: role field
     * equals the user's name AND projectId 3. If nothing remains, no clause is added.
     */
    private static void addQueryForRoleToView(final BooleanQuery mainQuery, final Set<Integer> projIdsWhereRoleMayView, String roleFieldName, Principal principal, Set<Integer> allViewableProjects)
    {
        projIdsWhereRoleMayView.removeAll(allViewableProjects); // these are the ones we already looked at

        if (projIdsWhereRoleMayView.isEmpty())
        {
            return;
        }

        final TermQuery roleQ = new TermQuery(new Term(roleFieldName, principal.getUserName()));

        final BooleanQuery projectsRoleMayViewQ = new BooleanQuery();
        for (Integer projId : projIdsWhereRoleMayView)
        {
            projectsRoleMayViewQ.add(new TermQuery(new Term("projectId", Integer.toString(projId))), Occur.SHOULD);
        }

        final BooleanQuery participantQ = new BooleanQuery();
        participantQ.add(roleQ, Occur.MUST);
        participantQ.add(projectsRoleMayViewQ, Occur.MUST);

        mainQuery.add(new BooleanClause(participantQ, Occur.SHOULD));
    }

    /**
     * Reads a review document's stored fields into dev-summary details. "dueTime" holds epoch
     * millis as text. "countComments" must be present, since Integer.valueOf throws on null.
     * Incomplete reviewers are listed before completed ones, and `copyOf` turns the lazy views
     * into a fixed list.
     */
    public static ReviewDetails loadReviewDetails(IndexReader reader, int doc) throws IOException
    {
        final Document document = reader.document(doc, FUSION_REVIEW_DETAILS_SELECTOR);

        final Function<String, DevDetailsUser> toUserFunction = new UsernameToUserFunction();

        final String dueDateStr = document.get("dueTime");
        final Date dueDate = dueDateStr == null ? null : new Date(Long.valueOf(dueDateStr));
        final Date lastModifiedDate = LuceneHelper.parseDate(document.get("dTimeMillis"));


        final String id = document.get("permaId");
        return new ReviewDetails(
            id,
            document.get("state"),
            document.get("reviewTitle"),
            dueDate,
            lastModifiedDate,
            Integer.valueOf(document.get("countComments")),
            toUserFunction.apply(document.get("reviewAuthor")),
            toUserFunction.apply(document.get("reviewModerator")),
            ImmutableList.copyOf(Iterables.concat(
                Iterables.transform(
                    Arrays.asList(document.getFields("uncompletedReviewer")),
                    new Function<Field, Reviewer>()
                    {
                        @Override
                        public Reviewer apply(final Field input)
                        {
                            return newIncompleteReviewer(toUserFunction.apply(input.stringValue()));
                        }
                    }
                ),
                Iterables.transform(
                    Arrays.asList(document.getFields("completedReviewer")),
                    new Function<Field, Reviewer>()
                    {
                        @Override
                        public Reviewer apply(final Field input)
                        {
                            return newCompleteReviewer(toUserFunction.apply(input.stringValue()));
                        }
                    }
                )
            ))
        );
    }

    /**
     * Expects a review document. The project is looked up from the stored "projectId". `get`
     * returns only the first value of a field, so only one linked review comes back.
     */
    public static ReviewDetailsResult loadReviewDetailsDoc(ProjectManager projectManager, IndexSearcher searcher, int doc) throws IOException
    {
        final Document document = searcher.doc(doc, REVIEW_DETAILS_FIELD_SELECTOR);
        final Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));
        return new ReviewDetailsResult(
                document.get("permaId"),
                document.get("reviewAuthor"),
                document.get("reviewTitle"),
                document.get("reviewObjectives"),
                document.get("reviewSummary"),
                document.get("linkedIssue"),
                document.get("linkedReviews"),
                project.getName(),
                project.getProjKey(),
                project.getDefaultRepositoryName(),
                LuceneHelper.parseDate(document.get("dTimeMillis"))
        );
    }

    /**
     * Expects a comment document. Its title, permaId, review author and project come from the
     * fields copied on at indexing time.
     */
    public static ReviewCommentResult loadReviewCommentDoc(ProjectManager projectManager, IndexSearcher searcher, int doc) throws IOException
    {
        final Document document = searcher.doc(doc, REVIEW_COMMENT_FIELD_SELECTOR);
        final Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));
        return new ReviewCommentResult(
                document.get("permaId"),
                document.get("reviewAuthor"),
                document.get("reviewTitle"),
                document.get("commentAuthor"),
                document.get("commentText"),
                Boolean.parseBoolean(document.get("commentDefect")),
                Boolean.parseBoolean(document.get("commentDraft")),
                Integer.parseInt(document.get("commentId")),
                LuceneHelper.parseDate(document.get("dTimeMillis")),
                project.getName(),
                project.getProjKey(),
                project.getDefaultRepositoryName()
        );
    }

    public static ReviewPermaIdResult loadReviewPermaIdDoc(IndexSearcher searcher, int doc) throws IOException
    {
        final Document document = searcher.doc(doc, PERMA_ID_SELECTOR);
        return new ReviewPermaIdResult(document.get("permaId"));
    }

    /**
     * Builds its field selector on every call instead of using a shared constant.
     */
    public static ReviewDevSummaryResult loadReviewDevSummary(IndexReader reader, int docid) throws IOException
    {
        final Document doc = reader.document(docid, LuceneUtils.multipleFieldsSelector("permaId", "state", "reviewAuthor", "dueTime", "dTimeMillis"));
        final String dueDate = doc.get("dueTime");
        return new ReviewDevSummaryResult(doc.get("permaId"), doc.get("state"), doc.get("reviewAuthor"),
                LuceneHelper.parseDate(doc.get("dTimeMillis")), dueDate == null ? null : new Date(Long.valueOf(dueDate)));
    }

    /**
     * Adds nothing when the date is null. The value is indexed as one unanalyzed term so string
     * range queries work. Review and comment documents store it for the loaders, and the other
     * types only index it.
     */
    private void addDateTime(final Document doc, final Date date, final Field.Store store)
    {
        if (date != null)
        {
            final FastDateFormat timestampFmt = LuceneHelper.getTimestampFormat();
            doc.add(new Field("dTimeMillis", timestampFmt.format(date), store, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }


    /**
     * Must run before indexing or searching. Passing false skips the version and DB timestamp
     * check, and with it any automatic rebuild.
     */
    public void start(boolean upgradeOrCreate) throws IOException
    {
        indexConnection = new LuceneConnection<CrucibleIndexes>(indexBaseDir, analyzer, CrucibleIndexes.values());
        queue = Executors.newSingleThreadExecutor(new ConfigurableThreadFactory("ReviewIndexer", false));

        if (upgradeOrCreate)
        {
            upgradeOrCreateIndex();
        }
    }

    public void start() throws IOException
    {
        start(true);
    }

    /**
     * Does nothing if never started. It waits up to 10 seconds for a running rebuild, which stops
     * between operations once shutdown begins, and then forces shutdown. Clearing both fields
     * makes `checkStatus` reject later calls.
     */
    public void stop()
    {
        if (queue != null)
        {
            queue.shutdown();
            try
            {
                if (!queue.awaitTermination(10, TimeUnit.SECONDS))
                {
                    queue.shutdownNow();
                }
            }
            catch (InterruptedException e)
            {
                Logs.APP_LOG.error("Interrupted shutting down executor", e);
            }

            indexConnection.close();
            queue = null;
            indexConnection = null;
        }
    }

    /**
     * Looks the indexer up from the Spring context and starts it. Failures are only logged.
     */
    public static void doStart()
    {
        try
        {
            final ReviewItemIndexer indexer = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");

            if (indexer != null)
            {
                indexer.start();
            }
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Could not start DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
        }
    }

    /**
     * Catches any Throwable, so a failed stop never propagates to the caller.
     */
    public static void doStop()
    {
        try
        {
            final ReviewItemIndexer indexer = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");

            if (indexer != null)
            {
                indexer.stop();
            }
        }
        catch (Throwable e)
        {
            Logs.APP_LOG.error("Could not stop DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
        }
    }
}
