/*
 * Maintains a Lucene index of reviews and their comments, state changes, reviewer completions and
 * reviewer-join log items, and builds the queries that search it. Changes come in through index
 * and run on a single-thread executor, where IndexOperationIterator walks each changed review: it
 * writes the review document, then one document per comment, state change, participant and log
 * item. indexInBatches runs these steps in writer actions of up to BATCH_SIZE, committing and
 * closing the Hibernate session after each. start opens the connection, creates the executor and
 * schedules a full rebuild when the stored index version or DB timestamp differs; stop shuts both
 * down, after which index and withIndexSearcher throw. The query methods join clauses over the
 * user's text with a security clause built from the projects the effective principal may view,
 * directly or through a review role.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.activity.review.CrucibleQueryBuilder;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.common.lucene.RecencyBoostingQuery;
import com.atlassian.fecru.search.reviews.ReviewCommentResult;
import com.atlassian.fecru.search.reviews.ReviewDetailsResult;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.util.concurrent.atomic.AtomicReference;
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
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.LowerCaseAnalyser;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.CollectionsUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.SetBasedFieldSelector;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.evbevex.fisheye.lucene.LuceneHelper.Indexed;
import static com.evbevex.fisheye.lucene.LuceneHelper.Keyword;
import static com.evbevex.fisheye.lucene.LuceneHelper.Text;
import static com.evbevex.fisheye.lucene.LuceneHelper.parseDate;

@Component
public class DefaultReviewItemIndexer implements ReviewItemIndexer {
	/**
	 * Compared with the version stored in the index by upgradeOrCreateIndex and written back after
	 * a completed rebuild, so changing this value forces a full reindex at the next start.
	 */
	private static final String INDEX_VERSION = "38";

	/**
	 * Maximum number of doNext calls per writer action; after each batch the Hibernate transaction
	 * is committed and the session closed. For example, 250 steps run as writer actions of 100,
	 * 100 and 50.
	 */
	private static final int BATCH_SIZE = 100;

	/**
	 * Used only to tell whether a state change's new state is a draft state, in which case no
	 * document is written.
	 */
	private final StateManager stateManager;
	private final DbVersionManager dbVersionManager;
	private final ProjectManager projectManager;
	private final CommentManager commentManager;

	/**
	 * Injected by setter and read on the queue thread while indexing.
	 */
	private ReviewManager reviewManager;
	/**
	 * Source of the effective principal for the security and own-draft clauses of the queries.
	 */
	private TxTemplate txTemplate;

	/**
	 * Single-thread executor created by start and set to null by stop; isStopped treats null or
	 * shut down as stopped.
	 */
	private ExecutorService queue;

	/**
	 * Set by start and cleared by stop, so it must not be used before start or after stop.
	 */
	private LuceneConnection<CrucibleIndexes> indexConnection;
	private final File indexBaseDir;

	/**
	 * Implements indexing of reviews, using iterators to allow pause / resume.
	 * Run by the indexer queue worker.
	 */
	private class IndexOperationIterator {
		//Create these as iterators so we can pause & resume indexing
		private final Iterator<Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges>> reviewIterator;
		/**
		 * Null when the next doNext must take the next review from reviewIterator; set while that
		 * review's items are being written.
		 */
		private Int2ObjectMap.Entry<ReviewItemIndexListener.ReviewChanges> currentChanges;
		private Iterator<Integer> commentIds = null;
		private Iterator<Integer> stateChangeLogIds = null;
		private Iterator<Integer> reviewParticipantIds = null;
		/**
		 * Fields of the current review, or null when the review no longer exists, in which case
		 * every item of that review is deleted from the index rather than written.
		 */
		private ReviewData reviewData;
		private Iterator<Integer> logItemIds;

		/**
		 * Only the iterator over the review map is taken here; the per-review iterators are
		 * created in doNext after reviewChanged has added its ids.
		 */
		public IndexOperationIterator(final ReviewItemIndexListener.Changes changes) {
			reviewIterator = changes.getReviews().int2ObjectEntrySet().iterator();
		}

		public boolean hasNext() {
			// True while more reviews remain or the current review still has comment, state
			// change, participant or log item ids to process.
			return CollectionsUtil.anyHasNext(reviewIterator, commentIds, stateChangeLogIds, reviewParticipantIds,	logItemIds);
		}

		/**
		 * Each call writes at most one item document, except the first call for a review, which
		 * also writes or deletes the review document before handling its first item.
		 */
		public void doNext(IndexWriter writer) throws IOException {
			if (currentChanges == null) {
				currentChanges = reviewIterator.next();
				// reviewChanged runs before the per-review iterators below are taken, so the ids
				// it adds for a whole-review change are all visited.
				if ( currentChanges.getValue().isReviewChanged() ) {
					reviewChanged(currentChanges.getKey().intValue(), currentChanges.getValue());
				}
				stateChangeLogIds = currentChanges.getValue().getStateChangeLogIds().iterator();
				reviewParticipantIds = currentChanges.getValue().getReviewParticipants().iterator();
				logItemIds = currentChanges.getValue().getLogItemIds().iterator();
				// Looked up again by key; a null result means the review is gone and its documents
				// are deleted.
				final Review review = reviewManager.getById(currentChanges.getKey());

                //caching this means that the ReviewData is in the Hibernate session
                //and will be flushed. Fine with small batches.
				reviewData = review != null ? new ReviewData( review ) : null;
				indexReview(writer, reviewData, currentChanges.getKey());
				//re-index all existing comments when participants changed
				if ( reviewData != null && !currentChanges.getValue().getReviewParticipants().isEmpty() )	{
			        addAllCommentsForReindex(reviewData.getReview());
				}
                // Taken after addAllCommentsForReindex so that the ids it added are included.
                commentIds = currentChanges.getValue().getCommentIds().iterator();
			}

            // Items are handled in a fixed order: comments, then state changes, participants and
            // log items.
            if (commentIds.hasNext()) {
                indexComment(writer, reviewData, commentIds.next());
            } else if (stateChangeLogIds.hasNext()) {
                indexStateChangeLog(writer, reviewData, stateChangeLogIds.next());
            } else if (reviewParticipantIds.hasNext()) {
                indexReviewParticipant(writer, reviewData, reviewParticipantIds.next());
            } else if (logItemIds.hasNext()) {
                indexLogItem(writer, reviewData, logItemIds.next());
			} else {
				// Reached only once all four iterators are exhausted; this call writes nothing but
				// still counts toward the batch, and the next call moves to the next review.
				currentChanges = null;
			}
		}

    /**
     * Adds the ids of the review's file-revision, inline and review-level comments to the current
     * review's comment ids, so they are re-indexed with fresh role fields.
     */
    private void addAllCommentsForReindex(Review review)
        {
        commentManager.comments(review)
        .includeFRXComments()
        .includeInlineComments()
        .includeReviewComments()
        .visit(new CommentOperator()
        {
@Override
            public void operate(Comment comment)
            {
                currentChanges.getValue().getCommentIds().add(comment.getId());
            }
        });
        }

		/**
		 * Expands a whole-review change into the ids of all its comments, state changes,
		 * participants and the log items whose actions are in INDEXED_LOGITEM_ACTIONS; if the
		 * review no longer exists nothing is added and doNext deletes its review document.
		 */
		public void reviewChanged(final int reviewId, final ReviewItemIndexListener.ReviewChanges changes) {
			final Review r = reviewManager.getById(reviewId);
			if (r != null) {
				r.visit(new CommentVisitor() {
					public void visit(CommentVisitorContext ctx) {
						changes.getCommentIds().add(ctx.getComment().getId());
						// proceed lets the visit carry on past this comment, so comments reached
						// further in the visit are also collected.
						ctx.proceed();
					}
				});
				for (StateChangeLog log : r.getStateChanges()) {
					changes.getStateChangeLogIds().add(log.getId());
				}
				for (ReviewParticipant p : r.getParticipants()) {
					changes.getReviewParticipants().add(p.getId());
				}
				for (LogItem logItem : LogManager.getLogForReview(r.getId(), ReviewItemIndexListener.INDEXED_LOGITEM_ACTIONS)) {
					changes.getLogItemIds().add(logItem.getId());
				}
			}
		}
	}

	/**
	 * Fields computed once per review and added to every document written for it; the same
	 * Fieldable instances are shared across those documents.
	 */
	private static class ReviewData {
		/**
		 * Added to every document of the review: review id, project, review type and path
		 * prefixes.
		 */
		private final Collection<Fieldable> fields = new ArrayList<Fieldable>(); //Fields that belong in all documents for a review
		/**
		 * Added only to review and comment documents, which lets the comment loader show the
		 * review's title and permaId.
		 */
		private final Collection<Fieldable> headerFields = new ArrayList<Fieldable>();//Fields that belong in the review header and all comment docs
		private final Review review;

		private ReviewData(Review review) {
			this.review = review;
			fields.add(Indexed("reviewId", Integer.toString(review.getId())));
			Project project = review.getProject();

			fields.add( Keyword("projectId", Integer.toString(project.getId())));
			fields.add(Keyword("projectName", project.getName()));
			fields.add(Indexed("reviewType", Integer.toString(review.getType().getId())));
			
			addPathFields(fields, review);

			headerFields.add( Text("reviewTitle", review.getName()) );
			headerFields.add( Keyword("permaId", review.getPermaId()) );
		}

		public Review getReview() {
			return review;
		}

		public void addFields(Document doc) {
			for (Fieldable f : fields) {
				doc.add(f);
			}
		}

		public void addHeaderFields(Document doc) {
			for (Fieldable f : headerFields) {
				doc.add(f);
			}
		}
		
		/**
		 * Adds one pathcomponents field for each prefix of each revision path, starting with the
		 * source name; for source "repo" and path "src/a/B.java" it adds "repo", "repo/src",
		 * "repo/src/a" and "repo/src/a/B.java". The set removes prefixes shared by several
		 * revisions, and a path starting with "/" gives an empty first component, as in "repo/"
		 * and "repo//x".
		 */
		private void addPathFields(Collection<Fieldable> fields, Review review) {
			Set<String> pathPrefixes = new HashSet<String>();
			for ( FileRevisionExtraInfo frx : review.getFrxs() ) {
				List<CrucibleRevision> revisions = frx.getCrucibleRevisions();
				for (CrucibleRevision rev : revisions) {
					String path = rev.getPath();
					String[] components = path.split("/");
					StringBuilder sb = new StringBuilder(rev.getSourceName());
					pathPrefixes.add(sb.toString());
					for (String c : components) {
						sb.append("/");
						sb.append(c);
						pathPrefixes.add(sb.toString());
					}
				}
			}
			
			for (String s : pathPrefixes) {
				fields.add(Indexed("pathcomponents", s));
			}
		}
		

		/**
		 * Participant and log item documents are not written for snippet reviews.
		 */
		public boolean isSnippet() {
			return review.isSnippet();
		}
	}

	/**
	 * Takes the index directory directly; stateManager always comes from the StateManager
	 * singleton.
	 */
	protected DefaultReviewItemIndexer(DbVersionManager dbVersionManager,
                                       File indexBaseDir,
                                       ProjectManager projectManager,
                                       CommentManager commentManager) {
		this.dbVersionManager = dbVersionManager;
		this.projectManager = projectManager;
        this.commentManager = commentManager;
        stateManager = StateManager.INSTANCE;
		this.indexBaseDir = indexBaseDir;
	}

	@Autowired
	public DefaultReviewItemIndexer(DbVersionManager dbVersionManager, ProjectManager projectManager, CommentManager commentManager) {
		// Stores the index under "cruidx" in the application cache directory.
		this(dbVersionManager, new File(AppConfig.getCacheDir(), "cruidx"), projectManager, commentManager);
	}

	@Autowired
	public void setReviewManager(ReviewManager reviewManager) {
		this.reviewManager = reviewManager;
	}

	@Autowired
	public void setTxTemplate(TxTemplate txTemplate) {
		this.txTemplate = txTemplate;
	}

	/**
	 * FreeTextAnalyzer applies to every field except "permaIds", which uses LowerCaseAnalyser; the
	 * same wrapper is passed to the connection and used when parsing query text.
	 */
	private PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(
			new FreeTextAnalyzer(),
			Collections.<String, Analyzer>singletonMap("permaIds", new LowerCaseAnalyser()));

	/**
	 * Records the worker thread so index can detect a call made from inside an indexing task; a
	 * synchronous wait there would block the only worker on a task queued behind itself.
	 */
	private AtomicReference<Thread> queueThread = new AtomicReference<Thread>();

	/**
	 * Queues the changes on the worker; when sync is true the caller waits for the task to finish.
	 * Indexing errors are logged inside the task and are not passed to the caller.
	 */
	public void index(final ReviewItemIndexListener.Changes changes, boolean sync) {
		// Throws IllegalStateException if start has not run or stop has run.
		checkStatus();

		if (Thread.currentThread() == queueThread.get()) {
			Logs.APP_LOG.error("Recursive AuditListener index operation detected.");
			Logs.APP_LOG.error("Changes made during indexing: " + changes);
			// Forcing asynchronous mode stops the worker from waiting on its own queue.
			sync = false;
		}

		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					queueThread.set(Thread.currentThread());
					// Not interruptible, so a change set already running is completed even if the
					// executor starts shutting down.
					indexInBatches(new IndexOperationIterator(changes), false);
				} catch (Exception e) {
					Logs.APP_LOG.error("Failed to index review", e);
				} finally {
                    // Releases the worker thread's Hibernate session even when indexing failed.
                    HibernateUtil.closeSession();
				}
			}
		};

		FutureTask<Void> task = new FutureTask<Void>(runnable, null);
		queue.execute(task);
		if (sync) {
			try {
				task.get();
			} catch (Exception e) {
				Logs.APP_LOG.warn("Problem waiting for index task to finish", e);
			}
		}
	}

	private void checkStatus() {
		if (isStopped()) throw new IllegalStateException("Indexer is stopped (" + this +")");
	}

    /**
     * Returns true if this has been stopped
     */
    private boolean isStopped() {
        return queue == null || queue.isShutdown();
    }

    /**
	 * Index changes or full reindex -- i.e. task run by queue
	 */
	private int indexInBatches(final IndexOperationIterator iterator, final boolean isInterruptable) throws IOException, DbException {
		int total = 0;
		while (iterator.hasNext() && (!isInterruptable || !queue.isShutdown())) {
			//Run batches of ops. We do this in a callable so we can use the indexConnection helpers for
            //Lucene writer (commit, error handling).
			try {
				total += indexConnection.withWriter(CrucibleIndexes.REVIEW, new LuceneConnection.WriterAction<Integer>() {
					public Integer perform(IndexWriter writer) throws IOException, DbException {
						int count;
						for (count = 0; count < BATCH_SIZE && iterator.hasNext() && (!isInterruptable || !queue.isShutdown()); count++) {
								iterator.doNext(writer);
						}
						return count;
					}
				});
			} finally {
				HibernateUtil.commitTransaction();
				HibernateUtil.closeSession();
			}
		}
		return total;
	}

	/**
	 * Actually index a review -- creating a lucene document
	 */
	private void indexReview(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
		Term t = new Term("reviewPK", id.toString());
		if (reviewData != null) {
			Review review = reviewData.getReview();
			Document doc = new Document();
			reviewData.addHeaderFields(doc);
			doc.add( Keyword("type", DocumentType.REVIEW.name()) ); // document type - is it a comment/statechange/participant etc?
            doc.add( Keyword("reviewPK", id.toString()) );          // review id (primary key format)
			doc.add( Text("reviewObjectives", review.getDescription()) );
			doc.add( Text("reviewSummary", review.getSummary()) );
			doc.add( Keyword("linkedIssue", review.getJiraIssueKey()) );
			// Every permaId the review has had is indexed, so searches for an older key still find
			// the review.
			Set<ReviewPermaId> permaIds = review.getPermaIdHistory();
			for (ReviewPermaId permaId : permaIds) {
				doc.add(Text("permaIds", permaId.toString()));
			}

			// Keys from the whole permaId history of each linked review are indexed, so the
			// linkedReviews term query matches any of them.
			List<Review> linkedReviews = review.getLinkedReviews();
			for (Review linkedReview : linkedReviews) {
				Set<ReviewPermaId> ids = linkedReview.getPermaIdHistory();
				for (ReviewPermaId permaId : ids) {
					doc.add(Keyword("linkedReviews", permaId.toString()));
				}
			}
			if (review.getCreator() != null) {
				doc.add( Indexed("reviewCreator", review.getCreator().getUsername()));
			}
			doc.add( Indexed("state", review.getStateName()) );
			// Stored, so loadReviewDetailsDoc can read the state-set date back as dTimeMillis.
			addDateTime(doc, review.getStateSetDate(), Field.Store.YES);
			indexRolesForReview(review, doc);
			doc.add(Indexed("allReviewersComplete", Boolean.toString(review.isAllReviewersComplete())));
			// fields from the review data
			reviewData.addFields(doc);
			writer.updateDocument(t, doc);
		} else {
			//delete just the review, not comments
			writer.deleteDocuments(t);
		}
	}

	/**
	 * Adds role fields for each participant that has a user; one with a null user is logged and
	 * skipped. reviewModeratorEquiv holds the author in an unmoderated review and the moderator in
	 * a moderated one, and each reviewer also goes into completedReviewer or uncompletedReviewer
	 * according to isAllComplete.
	 */
	private void indexRolesForReview(Review review, Document doc) {
		boolean isModerated = review.isModerated();
		for (ReviewParticipant p : review.getParticipants() ) {
			if (p.getUser() == null) {
				Logs.APP_LOG.warn("Review " + review.getPermaId() + " has null participant "+ p.toString());
				continue;
			}

			if ( p.isAuthor() ) {
				doc.add( Keyword("reviewAuthor", p.getUser().getUsername()) );
				if (!isModerated)
					doc.add( Indexed("reviewModeratorEquiv", p.getUser().getUsername()));
			}

			if ( p.isModerator() ) {
				doc.add( Indexed("reviewModerator", p.getUser().getUsername()) );
				if (isModerated)
					doc.add( Indexed("reviewModeratorEquiv", p.getUser().getUsername()) );
			}

			if ( p.isReviewer() ){
				doc.add( Indexed("reviewers", p.getUser().getUsername()) );
				doc.add( Indexed( p.isAllComplete() ? "completedReviewer" : "uncompletedReviewer", p.getUser().getUsername()) );
			}

			// Every participant with a user is listed here, whatever their roles, and a user with
			// several roles gets a field for each.
			doc.add( Indexed("participants", p.getUser().getUsername()) );
		}
	}

	/**
	 * A missing or deleted comment, or a missing review, deletes just the document keyed by this
	 * commentId; otherwise the document is replaced with the current text, flags, roles and review
	 * fields.
	 */
	private void indexComment(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
		Term t = new Term("commentId", id.toString());
		Comment comment = this.loadCommentIfIndexable(reviewData, id);
		if ( areEntityAndReviewAvailable(comment, reviewData)) {
			Document doc = new Document();
			doc.add( Keyword("type", DocumentType.COMMENT.name()) ); // document type - is it a comment/statechange/participant etc?
			doc.add( Keyword("commentId", comment.getId().toString()) );
			doc.add( Keyword("commentAuthor", comment.getUser().getUsername()) );
			doc.add( Keyword("commentDraft", Boolean.toString(comment.isDraft())) );
            doc.add( Indexed("commentDeleted", Boolean.toString(comment.isDeleted())) );
			doc.add( Keyword("commentDefect", Boolean.toString(comment.isDefectRaised())) );
			doc.add( Text("commentText", comment.getMessage()) );
			User author = reviewData.getReview().getAuthor();
			if (author != null) {
				doc.add( Keyword("reviewAuthor", author.getUsername() ) );
			}
			//add roles as for the review
			indexRolesForReview(reviewData.getReview(), doc);
			// Stored with the comment's update date so loadReviewCommentDoc can return it.
			addDateTime(doc, comment.getUpdatedDate(), Field.Store.YES);
			doc.add( LuceneHelper.lastModifiedField(comment.getUpdatedDate()) );

			// fields from the review data
			reviewData.addFields(doc);
			// Header fields give comment hits the review title and permaId that
			// loadReviewCommentDoc reads.
			reviewData.addHeaderFields(doc);

			writer.updateDocument(t, doc);
		} else {
			writer.deleteDocuments(t);  //just the one doc
		}
	}

	/**
	 * True only when both the entity and the review data are present; an entity whose review is
	 * gone is logged at debug level.
	 */
	private boolean areEntityAndReviewAvailable(Object entity, ReviewData reviewData) {
		if (entity != null && reviewData == null) {
			Logs.APP_LOG.debug("Missing review when indexing entity " + entity);	
		}
		return entity != null && reviewData != null;
	}

    /**
     * Returns null if no indexable comment with "id" exists.
     */
    private Comment loadCommentIfIndexable(ReviewData reviewData, Integer id) {
        // Deleted comments are treated as missing, so their documents are removed on reindex.
        final Comment comment = commentManager.getById(id);
        if (comment != null && !comment.isDeleted()) {
            return comment;
        }
        return null;
    }

	/**
	 * When the log or review is missing the document is deleted; when the new state is a draft
	 * state nothing is written or deleted, so any existing document for this id is left in place.
	 */
	private void indexStateChangeLog(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
		Term t = new Term("stateChangeId", id.toString());
		StateChangeLog scl = LogManager.getById(id);
		if (areEntityAndReviewAvailable(scl, reviewData)) {
			// only index states once a review exits the draft
			if (!stateManager.getStateByName(scl.getNewState()).isDraftState()) {
				Document doc = new Document();
				doc.add( Keyword("type", DocumentType.STATE_CHANGE.name()) ); // document type - is it a comment/statechange/participant etc?
				doc.add( Keyword("stateChangeId", Integer.toString(id)) );
				doc.add( Indexed("stateChangeAuthor", scl.getUser().getUsername()) );
				// Not stored, because only the review and comment loaders read dTimeMillis back.
				addDateTime(doc, scl.getTimeStamp(), Field.Store.NO);
				// fields from the review data
				reviewData.addFields(doc);

				writer.updateDocument(t, doc);
			}
		} else {
			writer.deleteDocuments(t);
		}
	}

	private void indexReviewParticipant(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        //don't index snippets
        if (reviewData != null && reviewData.isSnippet()) {
            return;
        }

		Term t = new Term("completionId", id.toString());
		ReviewParticipant rp = ParticipantManager.getById(id);
		// Written only for a reviewer who has a completion status change date; any other case,
		// such as a participant who is not a reviewer, deletes the document for this id.
		if ( areEntityAndReviewAvailable(rp, reviewData) && rp.getCompletionStatusChangeDate() != null && rp.isReviewer() ) {
			Document doc = new Document();
			doc.add( Keyword("type", DocumentType.COMPLETION.name()) ); // document type - is it a comment/statechange/participant etc?
			doc.add( Keyword("completionId", Integer.toString(id)) );
			doc.add( Indexed("completionAuthor", rp.getUser().getUsername()) );
			addDateTime(doc, rp.getCompletionStatusChangeDate(), Field.Store.NO);
			// fields from the review data
			reviewData.addFields(doc);

			writer.updateDocument(t, doc);
		} else {
			writer.deleteDocuments(t);   // just the one doc
		}
	} 

	/**
	 * True when a user exists for the log item's user id; indexLogItem requires it before reading
	 * that user's name.
	 */
	private boolean isCreatorAvailable(LogItem logItem) {
		return CrucibleUserManager.getUserById(logItem.getUserId()) != null;
	}

	/**
	 * Snippet reviews are skipped before any write; otherwise the document is replaced when the
	 * log item, review and user exist and deleted when any is missing.
	 */
	private void indexLogItem(IndexWriter writer, ReviewData reviewData, Integer id) throws IOException {
        //don't index snippets
        if (reviewData != null && reviewData.isSnippet()) {
            return;
        }
		
		Term t = new Term("reviewerJoinId", id.toString());
		LogItem logItem = LogManager.getLogItemById(id);
		if ( areEntityAndReviewAvailable(logItem, reviewData) && isCreatorAvailable(logItem)) {
			// Both lookups use the log item's user id, so reviewerJoinAuthor and
			// reviewerJoinReviewer hold the same username.
			User author = CrucibleUserManager.getUserById(logItem.getUserId());
			User reviewer = CrucibleUserManager.getUserById(logItem.getUserId());

			Document doc = new Document();
			doc.add( Keyword("type", DocumentType.REVIEWER_JOIN.name()) );	// document type - is it a comment/statechange/participant etc?
			doc.add( Keyword("reviewerJoinId", id.toString()) );
			doc.add( Indexed("reviewerJoinAuthor", author.getUsername()) );
			doc.add( Indexed("reviewerJoinReviewer", reviewer.getUsername()) );
			addDateTime(doc, logItem.getCreateDate(), Field.Store.NO);
			// fields from the review data
			reviewData.addFields(doc);

			writer.updateDocument(t, doc);
		} else {
			writer.deleteDocuments(t);   // just the one doc
		}
	}

	/**
	 * Closes the connection and clears Lucene locks before checking, then schedules a rebuild when
	 * either the stored format version or the DB timestamp differs; any exception is logged and
	 * the index is left as it is.
	 */
	private void upgradeOrCreateIndex() {
		try {
			indexConnection.close(); // don't hold lock while fixing
			indexConnection.killLuceneLocks();

			boolean indexFormatOk = indexConnection.checkIndexVersionIsCurrent(INDEX_VERSION, CrucibleIndexes.REVIEW);
			boolean indexMatchesDb = checkDbTimestampMatchesIndex();

			if (!indexFormatOk || !indexMatchesDb) {
				forceIndexRebuild();
			}
		} catch (Exception e) {
			Logs.APP_LOG.error("Error creating comment index", e);
		}
	}

	/**
	 * Schedule a full background run that recreates the index
	 */
	public void forceIndexRebuild() throws DbException {
		indexConnection.close();	// close
		indexConnection.killLuceneLocks(); // clean up

		indexConnection.recreateIndex(CrucibleIndexes.REVIEW);

		queue.execute(new Runnable() {
			public void run() {
				long t = System.currentTimeMillis();
				int totalDocuments = 0;
				boolean completed = false;
				try {
					Logs.APP_LOG.info("Starting review re-indexing");
					ReviewItemIndexListener.Changes reviews = new ReviewItemIndexListener.Changes();
					for (Review r : reviewManager.getAllReviews()) {
                        // Takes the Changes entry for each review id and sets
                        // setReviewChanged(true) on it, so the iterator visits every review.
                        ReviewItemIndexListener.ReviewChanges changes = reviews.getReview(r.getId());
                        changes.setReviewChanged( true );
					}

                    // Releases the session that loaded every review before the long indexing run
                    // begins.
                    HibernateUtil.closeSession();

                    totalDocuments = indexInBatches(new IndexOperationIterator(reviews), true);
                    completed = true;
				} catch (Exception e) {
                    Logs.APP_LOG.error("Error indexing review", e);
				} finally {
                    HibernateUtil.closeSession();
					// Duration uses integer division, so 4500 ms is logged as 4 seconds.
					Logs.APP_LOG.info("Completed review re-indexing of " + totalDocuments + " documents, took " + (System.currentTimeMillis() - t) / 1000 + " seconds");
				}

				try {
					if (completed && !queue.isShutdown()) {
						indexConnection.updateIndexVersion(INDEX_VERSION, CrucibleIndexes.REVIEW);
						updateIndexTimestamp();
					}
				} catch (Exception e) {
					Logs.APP_LOG.error("Error recording review indexing completion", e);
				}
			}
		});
	}

	/**
	 * A missing or unparsable stored timestamp counts as 0, so it matches only when the DB
	 * timestamp is also 0; for example a stored "12" against a DB timestamp of 13 returns false
	 * and triggers a rebuild.
	 */
	private boolean checkDbTimestampMatchesIndex() throws IOException, SQLException {
		String timestampString = indexConnection.getProperty("timestamp");
		int indexTimestamp = 0;
		if (timestampString != null) {
            try {
                indexTimestamp = Integer.parseInt(timestampString);
            } catch (NumberFormatException nfe) {
                Logs.APP_LOG.warn("Exception parsing index timestamp string is '" + timestampString +"'");
            }
		}
		return indexTimestamp == dbVersionManager.getDbTimeStamp();
	}

	private void updateIndexTimestamp() throws IOException, SQLException {
		indexConnection.setProperty("timestamp", Integer.toString(dbVersionManager.getDbTimeStamp()));
	}

	
	/**
	 * Throws IllegalStateException when the indexer is stopped, before the connection is touched.
	 */
	public <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> searcher) throws DbException {
		checkStatus();
		return indexConnection.withIndexSearcher(CrucibleIndexes.REVIEW, searcher);
	}

	/**
	 * Runs the supplied <code>query</code> then collects the <code>idFieldName</code> from all documents matched
	 * and then converts this value to an integer
	 */
	public IntList findIds(final BooleanQuery query, final String idFieldName, final int maxItems, final Sort sort) throws DbException {
		return this.withIndexSearcher(new LuceneConnection.IndexSearcherAction<IntList>() {
			public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException {
				TopFieldDocs docs = indexSearcher.search(query, null, maxItems, sort);
				IntList ids = new IntArrayList();
				for (ScoreDoc doc : docs.scoreDocs) {
					Document document = indexSearcher.doc(doc.doc);
					ids.add(Integer.parseInt(document.getField(idFieldName).stringValue()));
				}
				return ids;
			}
		});
	}

	/**
	 * Runs the supplied <code>query</code> then collects the <code>idFieldName</code> from all documents matched
	 * and then converts this value to an integer
	 */
	public IntList findIds(final BooleanQuery query, final String idFieldName) throws DbException {
		return this.withIndexSearcher(new LuceneConnection.IndexSearcherAction<IntList>() {
			public IntList perform(IndexSearcher indexSearcher) throws IOException, DbException {
				TopDocs hits = indexSearcher.search(query, Integer.MAX_VALUE);
				IntList ids = new IntArrayList();
				SetBasedFieldSelector selector = new SetBasedFieldSelector(Collections.singleton(idFieldName), Collections.<String>emptySet());
				for (int i = 0; i < hits.scoreDocs.length; i++) {
					Document doc = indexSearcher.doc(hits.scoreDocs[i].doc, selector);
					ids.add(Integer.parseInt(doc.getField(idFieldName).stringValue()));
				}
				return ids;
			}
		});
	}

	/**
	 * Returns queries containing the query string the user typed, and the query string with additional
	 * security constraints (such that users can only see things they're supposed to).
	 */
	public QueryPair queryForReviewDetails(String userQuery) {
		BooleanQuery query = queryForReviewDetailsWithoutSecurity(userQuery);
		Query simple = (Query) query.clone();
		Query securityQ = queryForSecurityConstraint();
		query.add(securityQ, BooleanClause.Occur.MUST);
		return new QueryPair(simple, query);
	}

	/**
	 * Filter a query to a single project
	 */
	public Query queryToRestrictByProject(Project project) {
		return new TermQuery(new Term("projectId", Integer.toString(project.getId())));
	}


	/**
	 * Comment hits must match the text or author query, be non-draft or written by the current
	 * user (non-draft only for anonymous), pass the security clause and be of type COMMENT. Text
	 * matches are boosted 20, and the pair's simple query is just the text or author part.
	 */
	public QueryPair queryForReviewComments(String userQuery) {
		Query textQ = LuceneUtils.generateParsedQuery(userQuery, "commentText", analyzer);
		textQ.setBoost(20);
		Query authorQ =  LuceneUtils.parsePhrase(userQuery, "commentAuthor", analyzer);

		BooleanQuery commentQ = new BooleanQuery();
		commentQ.add(textQ, BooleanClause.Occur.SHOULD);
		commentQ.add(authorQ, BooleanClause.Occur.SHOULD);

		BooleanQuery nonDraftOrMine = new BooleanQuery();
		nonDraftOrMine.add(CrucibleQueryBuilder.notDraft(), BooleanClause.Occur.SHOULD);

		if (!Principal.Anonymous.isAnon(txTemplate.getEffectivePrincipal())) {
			nonDraftOrMine.add(new TermQuery(new Term("commentAuthor", txTemplate.getEffectivePrincipal().getUserName())), BooleanClause.Occur.SHOULD);
		}

		BooleanQuery query = new BooleanQuery();
		query.add(commentQ, BooleanClause.Occur.MUST);
		query.add(nonDraftOrMine, BooleanClause.Occur.MUST);
		query.add(queryForSecurityConstraint(), BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term("type", DocumentType.COMMENT.name())), BooleanClause.Occur.MUST);
		return new QueryPair(commentQ, new RecencyBoostingQuery(query, 10, "lastUpdateHours"));
	}

	/**
	 * Creates a query for searching an index of review details.
	 */
	BooleanQuery queryForReviewDetailsWithoutSecurity(String userQuery) {
		Query titleQ = LuceneUtils.generateParsedQuery(userQuery, "reviewTitle", analyzer);
		Query authorQ = new PrefixQuery(new Term("reviewAuthor", userQuery));
		Query summaryQ = LuceneUtils.generateParsedQuery(userQuery, "reviewSummary", analyzer);
		Query permaIdQ =  LuceneUtils.parsePhrase(userQuery, "permaIds", analyzer);
		Query objectivesQ = LuceneUtils.generateParsedQuery(userQuery, "reviewObjectives", analyzer);

		Query linkedIssueQ = new TermQuery(new Term("linkedIssue", userQuery));
		Query linkedReviewsQ = new TermQuery(new Term("linkedReviews", userQuery));
		permaIdQ.setBoost(2);
		linkedIssueQ.setBoost(2);
		linkedReviewsQ.setBoost(2);

		titleQ.setBoost(2);

		BooleanQuery detailsQ = new BooleanQuery();
		detailsQ.add(titleQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(summaryQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(objectivesQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(permaIdQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(linkedIssueQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(linkedReviewsQ, BooleanClause.Occur.SHOULD);
		detailsQ.add(authorQ, BooleanClause.Occur.SHOULD);

		BooleanQuery result = new BooleanQuery();
		result.add(new TermQuery(new Term("type", DocumentType.REVIEW.name())), BooleanClause.Occur.MUST);
		result.add(detailsQ, BooleanClause.Occur.MUST);

		return result;
	}

	/**
	 * Creates a query that enforces the security constraints.
	 * A review matches if its projectId is one the principal can view, or if the principal
	 * appears in one of
	 * <ul>
	 * <li>reviewAuthor</li>
	 * <li>reviewCreator</li>
	 * <li>reviewModerator</li>
	 * <li>reviewers</li>
	 * </ul>
	 * and that role may view reviews in the review's project.
	 */
	Query queryForSecurityConstraint() {
		Set<Project> projects = PermissionManager.getProjectsPrincipalCanView(txTemplate.getEffectivePrincipal());
		Set<Integer> projectsPrincipalMayViewIfAuthor = PermissionManager.getProjectsRoleCanDoActionIn(ReviewManager.AUTHOR,  UserActionManager.ACTION_VIEW);
		Set<Integer> projectsPrincipalMayViewIfCreator = PermissionManager.getProjectsRoleCanDoActionIn(ReviewManager.CREATOR,  UserActionManager.ACTION_VIEW);
		Set<Integer> projectsPrincipalMayViewIfModerator = PermissionManager.getProjectsRoleCanDoActionIn(ReviewManager.MODERATOR,  UserActionManager.ACTION_VIEW);
		Set<Integer> projectsPrincipalMayViewIfReviewer = PermissionManager.getProjectsRoleCanDoActionIn(ReviewManager.REVIEWER,  UserActionManager.ACTION_VIEW);

		//get raw project ids of projects they can browse
		Set<Integer> visibleProjects = new HashSet<Integer>();
		for (Project project : projects) {
			visibleProjects.add(project.getId());
		}
		return queryForSecurityConstraint(visibleProjects,
				projectsPrincipalMayViewIfAuthor,
				projectsPrincipalMayViewIfCreator,
				projectsPrincipalMayViewIfModerator,
				projectsPrincipalMayViewIfReviewer);
	}

	/**
	 * Package visible version of the query, taking the project id sets directly
	 */
	Query queryForSecurityConstraint(final Set<Integer> viewableProjects,
									 final Set<Integer> viewIfAuthor,
									 final Set<Integer> viewIfCreator,
									 final Set<Integer> viewIfModerator,
									 final Set<Integer> viewIfReviewer) {
		BooleanQuery projectQ = new BooleanQuery();
		for (int projectId : viewableProjects) {
			TermQuery projectQuery = new TermQuery(new Term("projectId", Integer.toString(projectId)));
			projectQ.add(projectQuery, BooleanClause.Occur.SHOULD);
		}

		BooleanQuery query = new BooleanQuery();
		Principal principal = txTemplate.getEffectivePrincipal();
		if (!Principal.Anonymous.isAnon(principal)) {

			addQueryForRoleToView(query, viewIfAuthor, "reviewAuthor", principal, viewableProjects);
            addQueryForRoleToView(query, viewIfCreator, "reviewCreator", principal, viewableProjects);
			addQueryForRoleToView(query, viewIfModerator, "reviewModerator", principal, viewableProjects);
			addQueryForRoleToView(query, viewIfReviewer, "reviewers", principal, viewableProjects);

		}
		query.add(new BooleanClause(projectQ, BooleanClause.Occur.SHOULD));

		return query;
	}

	/*
	 * Each participant role adds a clause
	 *
	 *   [roleField=principal AND projectId IN [a,b,c]]
	 *
	 * to the query. All the clauses are OR'd together (Occur.SHOULD)
	 */
	private void addQueryForRoleToView(BooleanQuery mainQuery, Set<Integer> projIdsWhereRoleMayView, String roleFieldName, Principal principal, Set<Integer> allViewableProjects) {//remove all projects he can view anyway
		// Removes, in place in the caller's set, projects already covered by the project clause;
		// for example with viewable {1,2} and reviewer-view {2,3} the set becomes {3}, giving
		// reviewers=user AND projectId=3. No clause is added when nothing remains.
		projIdsWhereRoleMayView.removeAll(allViewableProjects);
		if (projIdsWhereRoleMayView.isEmpty())
			return;

		TermQuery roleQ = new TermQuery(new Term(roleFieldName, principal.getUserName()));
		BooleanQuery projectsRoleMayViewQ = new BooleanQuery();
		for (Integer projId : projIdsWhereRoleMayView) {
			projectsRoleMayViewQ.add(new TermQuery(new Term("projectId", Integer.toString(projId))), BooleanClause.Occur.SHOULD);
		}

		BooleanQuery participantQ = new BooleanQuery();
		participantQ.add(roleQ, BooleanClause.Occur.MUST);
		participantQ.add(projectsRoleMayViewQ, BooleanClause.Occur.MUST);
		mainQuery.add(new BooleanClause(participantQ, BooleanClause.Occur.SHOULD));
	}


	/**
	 * Limits loading to the fields loadReviewDetailsDoc reads.
	 */
	private static final FieldSelector REVIEW_DETAILS_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector(
			"permaId", "reviewAuthor", "reviewTitle",
			"reviewObjectives", "reviewSummary",
			"linkedIssue", "dTimeMillis",
			"linkedReviews", "dTimeMillis",
			"projectId");

	/**
	 * Looks up the project from the stored projectId; document.get returns only the first value of
	 * a field indexed more than once, such as linkedReviews.
	 */
	public ReviewDetailsResult loadReviewDetailsDoc(IndexSearcher searcher, int doc) throws IOException {
		Document document = searcher.doc(doc, REVIEW_DETAILS_FIELD_SELECTOR);
		Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));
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
				parseDate(document.get("dTimeMillis")));
	}

	private static final FieldSelector REVIEW_COMMENT_FIELD_SELECTOR = LuceneUtils.multipleFieldsSelector(
			"permaId", "reviewAuthor", "reviewTitle",
			"commentAuthor", "commentText", "commentDefect", "commentDraft", "commentId",
			"dTimeMillis", "projectId");

	/**
	 * Comment flags and id are parsed back from the strings written in indexComment, and the
	 * project comes from the stored projectId.
	 */
	public ReviewCommentResult loadReviewCommentDoc(IndexSearcher searcher, int doc) throws IOException {
		Document document = searcher.doc(doc, REVIEW_COMMENT_FIELD_SELECTOR);

		Project project = projectManager.getProjectById(Integer.parseInt(document.get("projectId")));
		return new ReviewCommentResult(
				document.get("permaId"),
				document.get("reviewAuthor"),
				document.get("reviewTitle"),
				document.get("commentAuthor"),
				document.get("commentText"),
				Boolean.parseBoolean(document.get("commentDefect")),
				Boolean.parseBoolean(document.get("commentDraft")),
				Integer.parseInt(document.get("commentId")),
				parseDate(document.get("dTimeMillis")),
				project.getName(),
				project.getProjKey(),
				project.getDefaultRepositoryName()
		);
	}

	/**
	 * A null date adds no field; otherwise one dTimeMillis value is added as a single unanalysed
	 * term, stored or not as the caller asks.
	 */
	private void addDateTime(Document doc, Date date, Field.Store store) {
		if (date != null) {
			SimpleDateFormat timestampFmt = LuceneHelper.makeTimestampFormat();
			doc.add(new Field("dTimeMillis", timestampFmt.format(date), store, Field.Index.NOT_ANALYZED_NO_NORMS));
		}
	}

	/**
	 * The executor is created before upgradeOrCreateIndex, so any rebuild it schedules is queued
	 * first and runs before later index tasks on the single worker.
	 */
	public void start(LuceneConnection<CrucibleIndexes> con) {
		this.indexConnection = con;
		this.queue = Executors.newSingleThreadExecutor();

		upgradeOrCreateIndex();
	}

	/**
	 * Opens a connection over every CrucibleIndexes value in indexBaseDir with the shared
	 * analyzer.
	 */
	public void start() throws IOException {
		start(new LuceneConnection<CrucibleIndexes>(indexBaseDir, analyzer, CrucibleIndexes.values()  ));
	}

	/**
	 * Waits up to 10 seconds for queued work, then calls shutdownNow to interrupt it; an
	 * interruptible rebuild also stops once it sees the shutdown. Clearing queue makes later calls
	 * throw, and a second stop does nothing.
	 */
	public void stop() {
		if (queue != null) {
			queue.shutdown();
			try {
				if (!queue.awaitTermination(10, TimeUnit.SECONDS)) {
					queue.shutdownNow();
				}
			} catch (InterruptedException e) {
                Logs.APP_LOG.error("Interrupted shutting down executor", e);
			}
			indexConnection.close();
			queue = null;
			indexConnection = null;
		}
	}

	/**
	 * Starts the indexer registered in the Spring context, if any; failures are logged and not
	 * rethrown.
	 */
	public static void doStart() {
		try {
			ReviewItemIndexer indexer = SpringContext.getComponentByClass(ReviewItemIndexer.class);
			if (indexer != null) {
				indexer.start();
			}
		} catch (Exception e) {
			Logs.APP_LOG.error("Could not start DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
		}
	}

	/**
	 * Catches Throwable so a failure while stopping is only logged.
	 */
	public static void doStop() {
		try {
			ReviewItemIndexer indexer = SpringContext.getComponentByClass(ReviewItemIndexer.class);
			if (indexer != null) {
				indexer.stop();
			}
		} catch (Throwable e) {
			Logs.APP_LOG.error("Could not stop DefaultReviewItemIndexer schedule: " + e.getMessage(), e);
		}
	}

}
