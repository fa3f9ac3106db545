/*
 * Serves the remote calls behind a snippet review page: it loads a snippet with its comment
 * threads and highlighted source lines, and it creates, edits, deletes and replies to comments.
 * Each write call resolves the review by its perma id and checks permissions. Its work runs
 * between beginTx and commitTx, and a finally block calls rollbackTxIfNotCommited, so any throw
 * before the commit undoes the changes. initialLoad builds nested comment trees through
 * getReplies, takes one file and its last revision, and renders every line of that revision
 * through a syntax highlighter. The current user and principal are read from the TxTemplate on
 * every call rather than stored.
 */
package com.atlassian.fecru.gwt.snippet.server;

import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.atlassian.fecru.gwt.comments.util.UserModelFactory;
import com.atlassian.fecru.gwt.core.shared.UserMessageException;
import com.atlassian.fecru.gwt.snippet.client.SnippetRPCService;
import com.atlassian.fecru.gwt.snippet.client.ui.comment.InlineCommentGO;
import com.atlassian.fecru.gwt.snippet.shared.FRXGO;
import com.atlassian.fecru.gwt.snippet.shared.InitialLoadAction;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.atlassian.fecru.gwt.snippet.shared.ReviewGO;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.LineRangeUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SyntaxDefinitions;
import com.evbevex.fisheye.diff.DiffHelper;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.view.DiffExplorer;
import com.evbevex.fisheye.diff.view.LinePair;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.util.SyntaxHighlightFormatter;
import com.evbevex.fisheye.web.util.WikiMarkupFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.hibernate.exception.GenericJDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SnippetRPCService")
public class SnippetRPCServiceImpl implements SnippetRPCService {
    private final TxTemplate tx;
    private final ReviewManager reviewManager;
    private final CommentManager commentManager;
    /**
     * Created here rather than injected, so every transaction this instance opens goes through
     * this one helper.
     */
    private final TxHelper txHelper;
    /**
     * Shared by all model builders to turn a comment's raw message into formatted text, using the
     * comment's review as context.
     */
    private final WikiMarkupFormatter wiki;

    @Resource
	private ContentManager contentManager;
	@Resource
	private SourceFactory sourceFactory;

	@Autowired
    public SnippetRPCServiceImpl(final TxTemplate tx, final ReviewManager reviewManager, final CommentManager commentManager) {
        this.tx = tx;
        this.reviewManager = reviewManager;
        this.commentManager = commentManager;
        txHelper = new TxHelper();
        wiki = new WikiMarkupFormatter();
    }

    protected void beginTx() {
        txHelper.beginTx();
    }

    /**
     * A JDBC failure at commit is logged and rethrown, so the caller still sees it and the
     * caller's finally block can roll back.
     */
    protected void commitTx() {
        try {
            txHelper.commitTx();
        } catch (GenericJDBCException e) {
            Logs.APP_LOG.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Called from every finally block. A transaction that was already committed is left alone, so
     * a normal return after commitTx is unaffected.
     */
    protected void rollbackTxIfNotCommited() {
        txHelper.rollbackTxIfNotCommitted();
    }

    /**
     * Makes the caller a participant before they comment. An anonymous caller returns at once.
     * Otherwise the user is added as a reviewer, logged and marked complete, but only if not
     * already a participant. It runs inside the caller's open transaction, so a later failure
     * rolls the join back too.
     */
    private void tryToJoin(final Review review) {
        if (getCurrentUser() == null) {
            return;
        }
        final Set<User> reviewers = review.getParticipantsAsUsers();
        if (!reviewers.contains(getCurrentUser())) {
            reviewManager.addReviewer(review, getCurrentUser());
            LogManager.logReviewReviewerAdd(review, getCurrentUser(), getCurrentUser(), review.getState().isReviewState());
            review.setReviewerComplete(getCurrentUser());
        }
    }


    @Override
    public InlineCommentModel editInlineReplyComment(final String permaId, final InlineCommentModel commentModel) throws UserMessageException {
        final Review review = reviewManager.getReviewByPermaId(permaId);
        checkCommentPermission(review);
        try {
            beginTx();
            final Comment comment = commentManager.getById(commentModel.getId());
            checkCommentReview(comment, review);
            // Read before copyCommentAttributes overwrites the draft flag, because
            // announceCommentUpdate needs the state the comment had before this edit.
            final boolean wasDraft = comment.isDraft();                        
            checkCommentAuthor(comment, "edit");
            // Captured for the same reason: after the copy, the comment holds only the new text.
            final String oldText = comment.getMessage();
            if (!commentModel.isDraft()) {
                if (wasDraft) {
                    LogManager.logCommentAdded(review, comment);
                } else {
                    LogManager.logCommentChanged(review, comment, commentModel.getText());
                }
            }

            copyCommentAttributes(commentModel, comment);
            commentManager.announceCommentUpdate(comment, oldText, wasDraft);
            commitTx();
            return createInlineCommentModel(comment, -1, new int[0]);
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    @Override
    public InlineCommentModel createInlineComment(final String permaId, final InlineCommentModel commentModel) throws UserMessageException {
        final Review review = reviewManager.getReviewByPermaId(permaId);
        try {
            beginTx();
            tryToJoin(review);
            checkCommentPermission(review);
            final Comment comment = commentManager.createComment(commentModel.getText(), review, getCurrentUser());
            copyCommentAttributes(commentModel, comment);

            final FileRevisionExtraInfo frx = FRXManager.getById(commentModel.getFrxId());
            // The file id must resolve and belong to this review. An id from another review's file
            // is rejected even if it exists.
            if (frx == null || !review.getFrxs().contains(frx)) {
                throw new UserMessageException("The file you are commenting on is not part of this snippet");
            }
            final FRXRevision frxRev = frx.getFileFRXRevision();
            // Maps the file's revision to a line range string. A snippet has a single revision, so
            // the map holds one entry.
            final Map<FRXRevision, String> rl = new HashMap<FRXRevision, String>();
            final SortedSet<Integer> sortedLines = new TreeSet<Integer>();
            for (int i : commentModel.getLines()) {
                sortedLines.add(i);
            }

            rl.put(frxRev, LineRangeUtil.generateLineRange(sortedLines));
            InlineCommentManager.createInlineComment(frx, comment, rl);
            // Drafts are created and announced but not logged, matching the edit methods, which
            // log only when a comment is or becomes published.
            if (!comment.isDraft()) {
                LogManager.logCommentAdded(review, comment);
            }
            commentManager.announceCommentCreation(comment);
            commitTx();
            return createInlineCommentModel(comment, frx.getId(), commentModel.getLines());
        } catch (RuntimeException e) {
            Logs.APP_LOG.error("Error creating inline comment", e);
            throw e;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    @Override
    public InlineCommentModel editInlineComment(final String permaId, final InlineCommentModel commentModel) throws UserMessageException {
        final Review review = reviewManager.getReviewByPermaId(permaId);
        checkCommentPermission(review);
        try {
            beginTx();
            final Comment comment = commentManager.getById(commentModel.getId());
            checkCommentReview(comment, review);
            final boolean wasDraft = comment.isDraft();            
            checkCommentAuthor(comment, "edit");
            final String oldText = comment.getMessage();
            final SortedSet<Integer> sortedLines = new TreeSet<Integer>();
            for (int i : commentModel.getLines()) {
                sortedLines.add(i);
            }

            if (!commentModel.isDraft()) {
                if (wasDraft) {
                    LogManager.logCommentAdded(review, comment);
                } else {
                    LogManager.logCommentChanged(review, comment, commentModel.getText());
                }
            }
            comment.setMessage(commentModel.getText());
            // The inline comment is looked up by the same id as the plain comment loaded above.
            final InlineComment inlineComment = InlineCommentManager.getInlineCommentById(commentModel.getId());


            final InlineCommentRevisionDetail r = inlineComment.getDetails().iterator().next();  //We only have 1 revision per snippet
            r.setLineRange(LineRangeUtil.generateLineRange(sortedLines));

            // The copy goes to the comment reached through the inline comment, which also resets
            // the message and sets the defect and draft flags.
            copyCommentAttributes(commentModel, inlineComment.getComment());
            commentManager.announceCommentUpdate(comment, oldText, wasDraft);
            commitTx();
            return createInlineCommentModel(comment, inlineComment.getFrx().getId(), commentModel.getLines());
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    private void copyCommentAttributes(final CommentModel model, final Comment comment) {
        comment.setMessage(model.getText());
        comment.setDefectRaised(model.isDefect());
        comment.setDraft(model.isDraft());
    }

    @Override
    public Boolean deleteComment(final String permaId, final int commentId) throws UserMessageException {
        final Review review = reviewManager.getReviewByPermaId(permaId);
        checkCommentPermission(review);
        try {
            beginTx();
            final Comment comment = commentManager.getById(commentId);
            checkCommentReview(comment, review);
            checkCommentAuthor(comment, "delete");
            commentManager.deleteComment(comment);
            commitTx();
            return true;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    @Override
    public InlineCommentModel createInlineReplyComment(final String permaId, final int parentId, final InlineCommentModel commentModel) throws UserMessageException {
        final Review review = reviewManager.getReviewByPermaId(permaId);
        try {
            beginTx();
            tryToJoin(review);
            checkCommentPermission(review);

            final Comment parent = commentManager.getById(parentId);
            // A missing parent, for example one deleted by another user, is reported with its id.
            if (parent == null) {
                throw new RuntimeException("Can't find the comment you are replying to, it may have been deleted. (" + parentId + ")");
            }
            checkCommentReview(parent, review);
            // Parent state is checked inside the transaction, before the reply is created. A
            // published reply needs a parent that everyone can see; draft replies may sit under
            // draft parents.
            if (!commentModel.isDraft() && !parent.isVisibleToAll()) {
                throw new RuntimeException("Can't post replies to drafts.");
            }
            if (parent.isDeleted()) {
                throw new RuntimeException("Sorry, this comment (" + parentId + ") has been deleted. (Please reload the page for updates)");
            }
            final Comment comment = commentManager.createComment(commentModel.getText(), review, getCurrentUser());
            // Only the draft flag is taken from the model here; unlike copyCommentAttributes, the
            // defect flag is not copied.
            comment.setDraft(commentModel.isDraft());
            // Linking the reply to its parent is what places it in the tree that getReplies later
            // walks.
            parent.addComment(comment);
            if (!comment.isDraft()) {
                LogManager.logCommentAdded(review, comment);
            }

            commentManager.announceCommentCreation(comment);
            commitTx();
            return createInlineCommentModel(comment, -1, new int[0]);
        } finally {
            rollbackTxIfNotCommited();
        }
    }


    /**
     * Builds the reply returned after a write. Both of the two boolean arguments before the defect
     * flag are passed as true, whoever the caller is.
     */
    private InlineCommentModel createInlineCommentModel(final Comment comment, final int frxId, final int[] lines) {
        return new InlineCommentModel(comment.getId(),
                comment.getMessage(),
                wiki.formatText(comment.getMessage(), comment.getReview()),
                UserModelFactory.fromUser(comment.getUser()),
                comment.getCreateDate(),
                true,
                true,
                comment.isDefectRaised(),
                comment.isDraft(),
                frxId,
                lines);
    }

    

    /**
     * Wraps one comment and its already built reply map. The editable and commentable flags are
     * computed by the callers.
     */
    private CommentGO createCommentGO(final Integer parentId, final Comment comment, final Map<Integer, CommentGO> replies, final boolean editable, final boolean commentable) {
        return new CommentGO(parentId,
                comment.getId(),
                comment.getMessage(),
                wiki.formatText(comment.getMessage(), comment.getReview()),
                UserModelFactory.fromUser(comment.getUser()),
                comment.getCreateDate(),
                replies,
                editable,
                commentable,
                comment.isDefectRaised(),
                comment.isDraft());
    }

    /**
     * Builds an inline comment for the page from one revision detail. The detail's individual
     * lines are copied into an array in the collection's iteration order. The parent id is -1 for
     * a top-level comment, and its replies are built through getReplies.
     */
    private InlineCommentGO createInlineCommentGO(final InlineCommentRevisionDetail icrd, final boolean editable, final boolean commentable) {
        final InlineComment ic = icrd.getInlineComment();
        final Comment comment = ic.getComment();
        final Collection<Integer> linesSet = icrd.getIndividualLines();
        final int[] lines = new int[linesSet.size()];
        int j = 0;
        for (final Integer line : linesSet) {
            lines[j] = line;
            j++;
        }
        final int parentId = comment.getReplyToComment() == null ? -1 : comment.getReplyToComment().getId();

        return new InlineCommentGO(parentId,
                comment.getId(),
                ic.getFrx().getId(),
                comment.getMessage(),
                wiki.formatText(comment.getMessage(), comment.getReview()),
                lines,
                UserModelFactory.fromUser(comment.getUser()),
                comment.getCreateDate(),
                getReplies(comment),
                editable,
                commentable,
                comment.isDefectRaised(),
                comment.isDraft());
    }


    /**
     * Recursively builds a map of reply id to reply for a parent. A reply the caller can't see is
     * skipped along with everything beneath it. For example, parent 10 with a visible reply 11 and
     * a hidden draft 12 gives a map holding only 11, with 11's own replies nested inside it.
     */
    private Map<Integer, CommentGO> getReplies(final Comment parent) {
        final Map<Integer, CommentGO> replies = new HashMap<Integer, CommentGO>();
        for (final Comment comment : parent.getComments()) {
            if (comment.isVisible(getCurrentUser())) {
                final Map<Integer, CommentGO> subReplies = getReplies(comment);
                // Editability here depends only on the review's open state and authorship, and
                // commenting needs only a logged-in user.
                final boolean isOpen = comment.getReview().getState().isOpenMetaState();
                final boolean editable = isOpen && comment.getUser().equals(getCurrentUser());
                final boolean commentable = (isOpen && getCurrentUser() != null);
                replies.put(comment.getId(), createCommentGO(parent.getId(), comment, subReplies, editable, commentable));
            }
        }
        return replies;
    }


	@Override
	public InitialLoadAction initialLoad(String permaid, final boolean isPrint) {
		final Review review;
        try {
            review = reviewManager.getReviewByPermaId(permaid);
        } catch (final Exception e) {
            Logs.APP_LOG.info("Exception getting review", e);
			throw new RuntimeException(e);
		}
		checkViewPermission(review);
        // A print view or a review that isn't open turns off every editable and commentable flag
        // below.
        final boolean isEditable = !isPrint && review.getState().isOpenMetaState();

        final Collection<Comment> comments = review.getComments();

        final Map<Integer, CommentGO> commentGOs = new HashMap<Integer, CommentGO>();
        // Top-level general comments are keyed by id with parent -1, and each carries its reply
        // tree.
        for (final Comment comment : comments) {
            if (comment.isVisible(getCurrentUser())) {
                final boolean editable = isEditable && comment.getUser().equals(getCurrentUser());
                final boolean commentable = isEditable && getCurrentUser() != null;
                commentGOs.put(comment.getId(), createCommentGO(-1, comment, getReplies(comment), editable, commentable));
            }
        }

        final ReviewGO rdo = new ReviewGO();
        rdo.setId(review.getId());
        rdo.setPermaid(review.getPermaId());
        rdo.setName(review.getName());
        rdo.setDescription(review.getDescription());
        rdo.setReviewComments(commentGOs);
        rdo.setCommentable(isEditable && getCurrentUser() != null);
        rdo.setAuthor(UserModelFactory.fromUser(review.getAuthor()));
        rdo.setCreateDate(review.getCreateDateTime());

        final Set<FileRevisionExtraInfo> frxs = review.getFrxs();

        if (frxs.isEmpty()) {
            Logs.APP_LOG.warn("Trying to view a snippet review (" + review.getId() + ") with 0 files");
			return new InitialLoadAction(rdo, new String[0]);
        }
        if (frxs.size() != 1) {
            Logs.APP_LOG.warn("Trying to view a snippet review (" + review.getId() + ") with more than 1 file. Only including first one.");  
        }
        // With several files, the one taken is whichever the set yields first.
        final FileRevisionExtraInfo frx = frxs.iterator().next();
        final FRXGO fdo = new FRXGO();
        fdo.setId(frx.getId());

        if (frx.getFrxRevisions().isEmpty()) {
            Logs.APP_LOG.warn("Trying to view a snippet file (" + frx.getId() + ") with 0 revisions");
			return new InitialLoadAction(rdo, new String[0]);
        }
        if (frx.getFrxRevisions().size() != 1) {
            Logs.APP_LOG.warn("Trying to view a snippet file (" + frx.getId() + ") with more than 1 revision. Only including latest one.");
        }

        // The last revision in the list is the one treated as latest.
        final FRXRevision frxRevision = frx.getFrxRevisions().get(frx.getFrxRevisions().size() - 1);
        final CrucibleRevision revision = frxRevision.getRevision();

        final Collection<InlineComment> inlineComments = frx.getInlineComments();

        final Map<Integer, InlineCommentGO> inlineCommentGOs = new HashMap<Integer, InlineCommentGO>();

        for (final InlineComment comment : inlineComments) {
            if (comment.isVisible(getCurrentUser())) {
                InlineCommentRevisionDetail detail = null;
                boolean others = false;
                // Picks the detail on the displayed revision and notes whether details exist on
                // others. A comment with details only on older revisions is skipped; one spanning
                // several revisions shows just the latest range.
                for (final InlineCommentRevisionDetail d : comment.getDetails()) {

                    if (d.getFrxRevision().equals(frxRevision)) {
                        detail = d;
                    } else {
                        others = true;
                    }

                }
                if (detail == null) {
                    Logs.APP_LOG.warn("Trying to display a comment (" + comment.getId() + ") on not the latest revision. Snippets dont support this.");
                    continue;
                } else if (others) {
                    Logs.APP_LOG.warn("Trying to display a comment (" + comment.getId() + ") across multiple revisions. Only including the latest one.");
                }
                final boolean editable = isEditable && comment.getComment().getUser().equals(getCurrentUser());
                final boolean commentable = isEditable && getCurrentUser() != null;
                inlineCommentGOs.put(comment.getId(), createInlineCommentGO(detail, editable, commentable));
            }
        }
        fdo.setInlineComments(inlineCommentGOs);

        rdo.setFrx(fdo);

        // Filled with one formatted string per line of the displayed revision, in file order.
        final List<String> lines = new ArrayList<String>();
        try {
			final Source source = sourceFactory.getSource(revision.getSourceName(), getCurrentPrincipal());
			final IndexedLineReader reader = getContents(review.getProject(), revision, source);
            final DiffExplorer diffExplorer = getDiffExplorer(revision, reader, source);
            final Iterator<LinePair> linePairIterator = diffExplorer.getPrinter().getLinePairIterator();
            final SyntaxHighlightFormatter highlighter = getHighlighter(revision.getSnippetSyntax(), reader);
            while (linePairIterator.hasNext()) {
                final LinePair linePair = linePairIterator.next();
                // Narrowing the highlighter to a single line before formatLine makes each entry
                // exactly one highlighted line, numbered on the new side of the pair.
                highlighter.setStartLine(linePair.getToLineNumberEquiv());
                highlighter.setEndLine(linePair.getToLineNumberEquiv());
                lines.add(highlighter.formatLine(linePair.getToLineNumberEquiv()));
            }
		} catch (final Exception e) {
			throw new RuntimeException("Failed to get contents");
		}
        return new InitialLoadAction(rdo, lines.toArray(new String[lines.size()]));
	}


    /**
     * Reads the whole file before parsing, so the character sequence handed to the syntax
     * definitions is complete. The snippet's syntax name is prefixed with a dot and looked up like
     * a file extension, so "java" is looked up as ".java".
     */
    private SyntaxHighlightFormatter getHighlighter(final String synhiName, final IndexedLineReader reader) throws IOException {
        final SyntaxHighlightFormatter highlighter = new SyntaxHighlightFormatter();
        reader.scanRestOfFile();
        final SyntaxDefinitions.ParseResult synhi = AppConfig.getsConfig().getSyntaxDefinitions().getRegionsForFile("." + synhiName, reader.getCharSequence());
        final RegionList regions = synhi.getRegions();
        highlighter.setRegions(regions);
        highlighter.setInput(reader);
        return highlighter;
    }

    /**
     * Used only when loading. It fails with "Login required" for an anonymous principal and with
     * "Permission denied" for anyone else.
     */
    private void checkViewPermission(final Review review) throws RuntimeException {
        if (!ReviewUtil.principalCanDoReviewAction(getCurrentPrincipal(), getCurrentUser(), UserActionManager.ACTION_VIEW, review)) {
            if (Principal.Anonymous.isAnon(getCurrentPrincipal())) {
                throw new RuntimeException("Login required");
            } else {
                throw new RuntimeException("Permission denied");
            }
        }
    }

    /**
     * Guards every write. Besides the comment permission it rejects closed reviews, so even the
     * author of an existing comment can't change it once the review is closed.
     */
    private void checkCommentPermission(final Review review) throws UserMessageException {
        if (!ReviewUtil.principalCanDoReviewAction(getCurrentPrincipal(), getCurrentUser(), UserActionManager.ACTION_COMMENT, review)) {
            if (Principal.Anonymous.isAnon(getCurrentPrincipal())) {
                throw new UserMessageException("Login required");
            } else {
                throw new UserMessageException("Permission denied");
            }
        }
        if (review.getState().isClosedMetaState()) {
            throw new UserMessageException("This snippet has been closed for comments");
        }
    }

    /**
     * Rejects a comment id taken from another review, so a valid id can't be used to act on a
     * different snippet. A null comment passes this check.
     */
    private void checkCommentReview(final Comment comment, final Review review) throws UserMessageException {
        if (comment != null && !review.equals(comment.getReview())) {
            throw new UserMessageException("This comment does not belong to this snippet");
        }
    }

    /**
     * Authorship is decided by user equality. The verb only fills the message, for example "You
     * can't delete someone else's comment".
     */
    private void checkCommentAuthor(final Comment comment, final String verb) throws UserMessageException {
        if (!comment.getUser().equals(getCurrentUser())) {
            throw new UserMessageException("You can't " + verb + " someone else's comment");
        }
    }


    /**
     * Returns null for an anonymous caller, which tryToJoin and the commentable flags test for.
     */
    private User getCurrentUser() {
        return tx.getEffectiveCrucibleUser();
    }

    private Principal getCurrentPrincipal() {
        return tx.getEffectivePrincipal();
    }

	/**
	 * The content is tied to the current thread's Disposer instance; the last argument is passed
	 * as null.
	 */
	private IndexedLineReader getContents(final Project project, final CrucibleRevision fr, final Source source) throws Exception {
        final Disposer disposer = Disposer.threadInstance();
        return contentManager.getContents(source, project, fr, disposer, null);
	}

    /**
     * Compares the reader with itself, using the same path and revision on both sides, so every
     * line pair maps a line to itself and the pair iterator walks the file in order.
     */
    private DiffExplorer getDiffExplorer(final CrucibleRevision fr, final IndexedLineReader reader, final Source source) throws Exception {
        final String fileName = fr.getFePath().getName();
        final String rev = fr.getRevision();
        final DiffInfo diffInfo = new DiffInfo(source.getName(), fileName, fr.getPath(), rev, fr.getPath(), rev);
        final DiffExplorer diffExp = DiffHelper.diffReaders(reader, reader, diffInfo, null);
        diffExp.setContextLines(-1);
        return diffExp;
    }

    
}
