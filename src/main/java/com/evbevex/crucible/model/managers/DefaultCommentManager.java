/*
 * Manages review comments stored through Hibernate: it creates, loads, soft-deletes and
 * hard-deletes them, publishes drafts, counts and searches them, and builds defect reports.
 * Create, update and delete events go out through an EventPublisher. Every query runs in the
 * current Hibernate session and is assembled as an HQL string from optional filters. Each filter's
 * parameter is then bound under the same condition that added its clause, so the two sets of
 * conditions must change together. Thread walks are handed to anonymous browser objects that only
 * traverse when visit is called.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.actions.search.comment.CommentSearchData;
import com.atlassian.crucible.event.CommentCreatedEventImpl;
import com.atlassian.crucible.event.CommentDeletedEventImpl;
import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionBrowser;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.discussion.FRXDiscussionBrowser;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.HqlUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.CompareUtil;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "commentManager", the same name that getInstance looks up, so the
 * two strings must stay identical.
 */
@Component("commentManager")
@AvailableToPlugins(com.evbevex.crucible.model.managers.CommentManager.class)
public class DefaultCommentManager implements com.evbevex.crucible.model.managers.CommentManager {

    /**
     * Used only by createComment, to record that the author has read the comment they just wrote.
     */
    private UnreadManager unreadManager;

    /**
     * Turns a comment's author into the user data carried by every create, update and delete
     * event.
     */
    private SPIUserUtils spiUserUtils;
    /**
     * Receives the create, update and delete events built in the announce methods.
     */
    private EventPublisher eventPublisher;

    /**
     * Supplies the projects a principal may see, which the public searchComments uses to scope its
     * query.
     */
    private final SecureProjectManager secureProjectManager;


    /**
     * All collaborators come in through the constructor, so the instance is fully wired before any
     * method can run.
     */
    @Autowired
    public DefaultCommentManager(EventPublisher eventPublisher,
                                 SPIUserUtils spiUserUtils,
                                 UnreadManager unreadManager,
                                 SecureProjectManager secureProjectManager) {
        this.eventPublisher = eventPublisher;
        this.spiUserUtils = spiUserUtils;
        this.unreadManager = unreadManager;
        this.secureProjectManager = secureProjectManager;
    }

    /**
     * Static lookup of the Spring bean by name for callers that cannot take it by injection; it
     * fails if the context lacks the "commentManager" bean.
     */
    public static CommentManager getInstance() {
        return (CommentManager) SpringContext.getComponent("commentManager");
    }

    /**
     * Returns a lazy browser: nothing is read when it is created, and each visit walks the
     * review's discussions again from the start.
     */
    public ReviewDiscussionBrowser comments(final Review review) {
        return new ReviewDiscussionBrowserImpl() {
            public void visit(CommentOperator operator) {
                traverseReviewDiscussions(review, operator);
            }
        };
    }

    public FRXDiscussionBrowser comments(final FileRevisionExtraInfo frx) {
        return new FRXDiscussionBrowserImpl() {
            public void visit(CommentOperator operator) {
                traverseFRXDiscussions(frx, operator);
            }
        };
    }

    public DiscussionBrowser comments(final Comment comment) {
        return new DiscussionBrowserImpl() {
            public void visit(CommentOperator operator) {
                traverseDiscussion(comment, operator);
            }
        };
    }

    /**
     * Finds, for each user, the highest-id published, undeleted comment attached either inline or
     * at file level to a revision of the given repository path. It then keeps only the comments
     * the current user may view, keyed by username. For example, if user a has comments 5 and 9 on
     * the path and user b has 7, the query yields 9 and 7. A null or empty users collection means
     * every user is included.
     */
    @SuppressWarnings({"unchecked"})
    public Map<String, Comment> getLatestCommentsForUsers(Principal currentUser, String repositoryName, Path path,
                                                          Collection<String> users) {
        final boolean hasUsers = (users != null && !users.isEmpty());
        StringBuilder query = new StringBuilder();
        // The clauses that follow are all joined with "and", so the fixed draft/deleted test
        // starts the where clause.
        query.append("select max(c.id) from Comment c where ");
        query.append("c.draft = false and c.deleted = false ");
        if (hasUsers) {
            query.append("and c.user.username in (:users) ");
        }
        // A comment qualifies if either an inline comment or a file-level comment links it to a
        // revision whose source name and stored path match.
        query.append("and (c.id in (select ic.comment.id from InlineComment ic join ic.frx icFrx join icFrx.frxRevisions icRev ");
        query.append("where icRev.revision.sourceName = :repoName and icRev.revision.storedPath.path = :path) ");
        query.append("or c.id in (select fc.comment.id from FRXComment fc join fc.frx fcFrx join fcFrx.frxRevisions fcRev ");
        query.append("where fcRev.revision.sourceName = :repoName and fcRev.revision.storedPath.path = :path)) ");
        // Grouping by user id makes max(c.id) produce one id per author.
        query.append("group by c.user.id");

        Query q = session().createQuery(query.toString());
        if (hasUsers) {
            // The users list is bound only when its clause was added, because Hibernate rejects a
            // named parameter that is absent from the query.
            q.setParameterList("users", users);
        }
        q.setString("repoName", repositoryName);
        q.setString("path", path.getPath());

        List<Integer> queryResult = q.list();
        Map<String, Comment> result = new HashMap<String, Comment>();
        for (Integer id : queryResult) {
            // Each id is loaded with its own session get, so this costs one fetch per author
            // found.
            Comment comment = (Comment) session().get(Comment.class, id);
            // Permission is checked against the comment's review, and comments the current user
            // may not view are dropped from the map rather than reported.
            if (ReviewUtil.principalCanDoReviewAction(currentUser, null, UserActionManager.ACTION_VIEW, comment.getReview())) {
                String username = comment.getUser().getUsername();
                result.put(username, comment);
            }
        }
        return result;
    }

    /**
     * Holds the filters for counting inline and file-level comments. Each non-null field adds a
     * join or restriction in addJoins/addRestrictions and a matching bound value in
     * bindParameters, and those three methods must stay in step. draft and deleted default to
     * false, but callers that assign them may pass null, which removes those filters.
     */
    private static class SearchOpts {
        Review review;
        FileRevisionExtraInfo frx;
        Boolean defect;
        Boolean deleted = false;
        Boolean draft = false;
        User author;
        /**
         * Entity name placed directly into the from clause; callers set it to one of the two
         * constants below.
         */
        String commentTable;
        /**
         * readStatus on its own adds the read-status join and read-flag test; the reader
         * restriction is added only when readUser is also set.
         */
        Boolean readStatus;
        User readUser;


        static final String INLINE_COMMENT_TABLE = "InlineComment";
        static final String FRX_COMMENT_TABLE = "FRXComment";

        boolean checkReadUser() {
            return (readStatus != null && readUser != null);
        }

        /**
         * The argument is the HQL path of the comment whose read status is joined. With a review
         * set, the Review entity and its frxs are added to the from clause so the restriction can
         * tie frx to c.frx. For example, a review with no readStatus gives ", Review review join
         * review.frxs frx".
         */
        String addJoins(String comment) {

            StringBuilder joins = new StringBuilder();
            joins.append(review != null ? ", Review review join review.frxs frx" : "");
            joins.append(readStatus != null ? " join " + comment + ".commentReadStatus crs" : "");
            return joins.toString();
        }

        /**
         * The review or frx clause comes first with no leading "and", and every later clause is
         * prefixed with "and", so exactly one of review or frx has to be set. For example, with
         * frx set and the default draft and deleted values, the argument "c.comment" gives " c.frx
         * = :frx and c.comment.draft = :draft and c.comment.deleted = :deleted".
         */
        String addRestrictions(String comment) {
            StringBuilder conds = new StringBuilder();
            conds.append(review != null ? " review = :review and frx = c.frx" : "");
            conds.append(frx != null ? " c.frx = :frx" : "");
            conds.append(author != null ? " and " + comment + ".user = :author" : "");
            conds.append(defect != null ? " and " + comment + ".defectRaised = :defect" : "");
            conds.append(draft != null ? " and " + comment + ".draft = :draft" : "");
            conds.append(deleted != null ? " and " + comment + ".deleted = :deleted" : "");
            conds.append(readStatus != null ? " and crs.read = :readStatus" : "");
            conds.append(checkReadUser() ? " and crs." + "user = :readUser" : "");
            return conds.toString();
        }

        /**
         * Binds a value for each clause addRestrictions emitted, under identical null checks, and
         * returns the same query for chaining.
         */
        Query bindParameters(Query q) {
            if (review != null) q.setEntity("review", review);
            if (frx != null) q.setEntity("frx", frx);
            if (author != null) q.setEntity("author", author);
            if (defect != null) q.setBoolean("defect", defect.booleanValue());
            if (draft != null) q.setBoolean("draft", draft.booleanValue());
            if (deleted != null) q.setBoolean("deleted", deleted.booleanValue());
            if (readStatus != null) q.setBoolean("readStatus", readStatus.booleanValue());
            if (checkReadUser()) q.setEntity("readUser", readUser);
            return q;
        }
    }

    /**
     * Uses the session already bound to the current context, so every read, save and delete here
     * joins the caller's session.
     */
    private Session session() {
                return HibernateUtil.currentSession();
    }

    /**
     * The new comment is saved before being marked as read, so it is already persistent when its
     * read status is recorded for the author.
     */
    public Comment createComment(String message, com.evbevex.crucible.model.Review review, User user) {
        Comment c = new Comment();
        c.setMessage(message);
        c.setUser(user);
        c.setReview(review);
        session().save(c);
        // when you create comment it means you read it ...
        unreadManager.markAsRead(user, c);
        return c;
    }

    /**
     * Session.get returns null when no comment has this id, so callers must handle a missing
     * comment.
     */
    public com.evbevex.crucible.model.Comment getById(Integer id) {
        return (com.evbevex.crucible.model.Comment) session().get(Comment.class, id);
    }

    /**
     * The perm id must split on ":" into exactly two parts, and the second must be an integer; the
     * first part is not checked. For example, "X:42" loads comment 42, "42" and "a:b:c" fail the
     * length check, and "X:y" fails with the NumberFormatException as the cause.
     */
    public com.evbevex.crucible.model.Comment getByPermId(PermId<com.atlassian.crucible.spi.data.CommentData> id) {
        String[] components = id.getId().split(":");
        if (components.length != 2) {
            throw new RuntimeException("Bad comment permid '" + id.getId() + "'");
        }
        try {
            return getById(Integer.parseInt(components[1]));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("Bad comment permid '" + id.getId() + "'", nfe);
        }
    }

    /**
     * Static accessor that resolves the comment manager from the Spring context.
     */
    public static com.evbevex.crucible.model.Comment getByIdStatic(Integer id) {
        return getInstance().getById(id);
    }

    /**
     * Hard delete: the comment's read-status rows go first, then the comment is detached from the
     * review and removed from the session.
     */
    public void deleteCommentAndAnnounce(Comment comment, com.evbevex.crucible.model.Review review) {
        for (CommentReadStatus status : comment.getCommentReadStatus()) {
            session().delete(status);
        }
        // The event is built from comment.getReview(), so it has to be sent before the review
        // reference is cleared on the next line.
        announceCommentDeletion(comment);
        comment.setReview(null);
        review.removeComment(comment);
        session().delete(comment);
    }

    /**
     * Soft delete of a comment together with everything in its thread. The thread is counted
     * without its root (depth 0), and if any reply is visible to everyone the delete is refused
     * with IllegalArgumentException. Replies not visible to all do not block the delete and are
     * marked deleted along with the root.
     */
    public void deleteComment(final Comment comment) throws IllegalArgumentException {
        // ensure this is not a comment with replies visible to all
        int children = comments(comment).where(DiscussionClauses.and(DiscussionClauses.not(DiscussionClauses.depth(0)),DiscussionClauses.visibleToAll())).count();
        if(children > 0) {
            throw new IllegalArgumentException("This comment can't be deleted because there are replies.");
        }

        // One timestamp is shared so the root and all its replies get the same updated date.
        final Date now = new Date();
        comments(comment).visit(new CommentOperator() {
            public void operate(Comment c) {
                c.setDeleted(true);
                c.setUpdatedDate(now);
            }
        });
        // Draft comments are removed quietly, with no event and no log entry.
        if (!comment.isDraft()) {
            announceCommentDeletion(comment);
            LogManager.logCommentDeleted(comment);
        }
    }

    /**
     * Each non-null argument adds one clause and one binding, and null means that filter is
     * skipped. For example, draft=false with everything else null returns every published comment
     * in the review, deleted or not, from any author.
     */
    public List<Comment> getReviewComments(com.evbevex.crucible.model.Review review, User user, Boolean draft, Boolean deleted, Boolean defect) {
        Query q = session().createQuery("select comment from Comment comment where :review = comment.review " +
                (user != null ? "and comment.user = :user " : "") +
                (defect != null ? "and comment.defectRaised = :defect " : "") +
                (deleted != null ? "and comment.deleted = :deleted " : "") +
                (draft != null ? "and comment.draft = :draft" : ""));
        q.setEntity("review", review);

        if (defect != null) q.setBoolean("defect", defect);
        if (deleted != null) q.setBoolean("deleted", deleted);
        if (draft != null) q.setBoolean("draft", draft);
        if (user != null) q.setEntity("user", user);
        return (List<Comment>) q.list();
    }
    /**
     * Removes every comment of the review whatever its draft, deleted or defect state, clearing
     * each one's child comments and fields before the hard delete.
     */
    public void cleanReviewComments(com.evbevex.crucible.model.Review review) {
        List<Comment> comments = getReviewComments(review, null, null, null, null);
        for (Comment comment: comments) {
            comment.deleteAllComments();
            comment.clearFields();
            // A failure is logged per comment so the remaining comments are still processed.
            try {
                deleteCommentAndAnnounce(comment,review);
            } catch (Exception e) {
                Logs.APP_LOG.error("problem deleteing comment " + comment.getId(),e);
            }
        }
    }

    /**
     * Uses the same filters as getReviewComments but counts distinct ids instead of loading the
     * comments.
     */
    public int getReviewCommentCount(com.evbevex.crucible.model.Review review, User user, Boolean draft, Boolean deleted, Boolean defect) {
        Query q = session().createQuery("select count(distinct comment.id) from Comment comment where :review = comment.review " +
                (user != null ? "and comment.user = :user " : "") +
                (defect != null ? "and comment.defectRaised = :defect " : "") +
                (deleted != null ? "and comment.deleted = :deleted " : "") +
                (draft != null ? "and comment.draft = :draft" : ""));
        q.setEntity("review", review);

        if (defect != null) q.setBoolean("defect", defect);
        if (deleted != null) q.setBoolean("deleted", deleted);
        if (draft != null) q.setBoolean("draft", draft);
        if (user != null) q.setEntity("user", user);


        // The count is read through Number so the int conversion works whatever numeric type
        // Hibernate returns.
        return ((Number) q.uniqueResult()).intValue();
    }

    /**
     * Counts only comments reachable through the review's comments collection, while
     * getReviewCommentCount counts every comment whose review field points at the review.
     */
    public int countReviewGeneralComment(com.evbevex.crucible.model.Review review, User user, Boolean draft, Boolean deleted, Boolean defect) {
        Query q = session().createQuery("select count(distinct comment.id) from Review review join review.comments comment where :review = review " +
                (user != null ? "and comment.user = :user " : "") +
                (defect != null ? "and comment.defectRaised = :defect " : "") +
                (deleted != null ? "and comment.deleted = :deleted " : "") +
                (draft != null ? "and comment.draft = :draft" : ""));
        q.setEntity("review", review);

        if (defect != null) q.setBoolean("defect", defect);
        if (deleted != null) q.setBoolean("deleted", deleted);
        if (draft != null) q.setBoolean("draft", draft);
        if (user != null) q.setEntity("user", user);


        return ((Number) q.uniqueResult()).intValue();
    }

    /**
     * count all frx comment from given parameters
     */
    public int getReviewFrxsCommentCount(com.evbevex.crucible.model.Review review, User user, Boolean draft, Boolean deleted, Boolean defect) {
        // The result is the sum of four counts: top-level inline comments, direct replies to them,
        // top-level file-level comments and direct replies to those. One options object is reused,
        // and only commentTable changes between the two pairs.
        SearchOpts opts = new SearchOpts();
        opts.review = review;
        opts.commentTable = SearchOpts.INLINE_COMMENT_TABLE;
        opts.author = user;
        opts.draft = draft;
        opts.deleted = deleted;
        opts.defect = defect;

        int inlineCommentCount = getFrxCommentCount(opts);
        int inlineCommentReplyCount = getFrxCommentReplyCount(opts);
        int totalInlineComments = inlineCommentCount + inlineCommentReplyCount;
        opts.commentTable = SearchOpts.FRX_COMMENT_TABLE;
        int frxCommentCount = getFrxCommentCount(opts);
        int frxCommentReplyCount = getFrxCommentReplyCount(opts);
        int totalFrxComments = frxCommentCount + frxCommentReplyCount;

        return totalFrxComments + totalInlineComments;
    }

    private int getFrxCommentCount(SearchOpts opts) {

        // only one of review and frx has to be set, but both can't
        if (!(opts.review == null ^ opts.frx == null)) throw new IllegalArgumentException("Review and frx are mutually exclusive and required arguments");
        if (StringUtil.nullOrEmpty(opts.commentTable)) throw new IllegalArgumentException("commentTable cannot be empty");
        // For a single frx with the default filters on the inline table, the query is "select
        // count(c) from InlineComment c where c.frx = :frx and c.comment.draft = :draft and
        // c.comment.deleted = :deleted".
        Query q = session().createQuery("select count(c) from " + opts.commentTable + " c" +
                opts.addJoins("c.comment") +
                " where" + opts.addRestrictions("c.comment"));
        q = opts.bindParameters(q);
        return ((Number) q.uniqueResult()).intValue();
    }

    /**
     * Counts Comment rows whose replyToComment is the comment attached by an inline or file-level
     * entry, so only direct replies match. The draft, deleted, defect and author filters apply to
     * the reply and not to its parent.
     */
    private int getFrxCommentReplyCount(SearchOpts opts) {
        // only one of review and frx has to be set, but both can't
        if (!(opts.review == null ^ opts.frx == null)) throw new IllegalArgumentException("Review and frx are mutually exclusive and required arguments");
        if (StringUtil.nullOrEmpty(opts.commentTable)) throw new IllegalArgumentException("commentTable cannot be empty");
        // The fixed reply-to-parent test comes before the "and", and addRestrictions supplies the
        // rest, starting with its review or frx clause.
        Query q = session().createQuery("select count(reply) from Comment reply, " + opts.commentTable + " c" +
                opts.addJoins("reply") +
                " where reply.replyToComment = c.comment.id and " + opts.addRestrictions("reply"));
        q = opts.bindParameters(q);
        return ((Number) q.uniqueResult()).intValue();
    }

    /**
     * Same four-part sum as getReviewFrxsCommentCount but for one frx, and it keeps the SearchOpts
     * defaults. Drafts and deleted comments are therefore left out, and defect is null, so both
     * plain comments and defects are counted.
     */
    public int getFrxCommentCount(FileRevisionExtraInfo frx) {
        SearchOpts opts = new SearchOpts();
        opts.frx = frx;
        opts.commentTable = SearchOpts.INLINE_COMMENT_TABLE;

        int inlineCommentCount = getFrxCommentCount(opts);
        int inlineCommentReplyCount = getFrxCommentReplyCount(opts);
        int totalInlineComments= inlineCommentCount + inlineCommentReplyCount;
        opts.commentTable = SearchOpts.FRX_COMMENT_TABLE;
        int frxCommentCount = getFrxCommentCount(opts);
        int frxCommentReplyCount = getFrxCommentReplyCount(opts);
        int totalFrxComments = frxCommentCount + frxCommentReplyCount;

        return totalFrxComments + totalInlineComments;
    }


    /**
     * Returns the file-level entries of every frx in the review with no draft, deleted or defect
     * filter.
     */
    public List<FRXComment> getFrxComments(Review review) {
        Query q = session().createQuery("select rc from FileRevisionExtraInfo frx join frx.frxComments rc where frx.review = :review");
        q.setEntity("review", review);
        return q.list();
    }

    public List<InlineComment> getInlineComments(Review review) {
        Query q = session().createQuery("select ic from FileRevisionExtraInfo frx join frx.inlineComments ic where frx.review = :review");
        q.setEntity("review", review);
        return q.list();
    }

    /**
     * Only comments reporting isRevision are looked up; any other comment returns null without a
     * query. When several entries exist, the first one returned is used.
     */
    public FRXComment findFrxComment(Comment comment) {
        if (comment.isRevision()) {
            Query q = session().createQuery("Select frxComment from FRXComment frxComment where frxComment.comment.id = :commentId");
            q.setInteger("commentId", comment.getId());
            return (FRXComment) HqlUtil.getFirstResultOrNull(q);
        }
        return null;
    }

    public InlineComment findInlineComment(Comment comment) {
        if (comment.isRevision()) {
            Query q = session().createQuery("Select inlineComment from InlineComment inlineComment where inlineComment.comment.id = :commentId");
            q.setInteger("commentId", comment.getId());
            return (InlineComment) HqlUtil.getFirstResultOrNull(q);
        }
        return null;
    }

    /**
     * Inline entries are tried before file-level ones. A comment that is a revision comment but
     * has neither kind of entry falls through to null.
     */
    public FileRevisionExtraInfo getFrxForComment(Comment comment) {
        if (comment.isRevision()) {
            Query q = session().createQuery("Select inlineComment.frx from InlineComment inlineComment where inlineComment.comment.id = :commentId");
            q.setInteger("commentId", comment.getId());
            FileRevisionExtraInfo frx = (FileRevisionExtraInfo) HqlUtil.getFirstResultOrNull(q);
            if (frx != null) return frx;
            q = session().createQuery("Select frxComment.frx from FRXComment frxComment where frxComment.comment.id = :commentId");
            q.setInteger("commentId", comment.getId());
            frx = (FileRevisionExtraInfo) HqlUtil.getFirstResultOrNull(q);
            if (frx != null) return frx;

        } else if (comment.isReply()) {
            // Replies climb the replyToComment chain until they reach the attached root. For
            // example, a reply to a reply to an inline comment recurses twice and then resolves
            // the inline comment's frx.
            return getFrxForComment(comment.getReplyToComment());
        }
        return null;
    }

    public boolean isFrxForComment(Comment comment) {
        return getFrxForComment(comment) != null;
    }

    /**
     * Gives an empty string rather than null when the comment has no file path.
     */
    public String getFilePath(Comment comment) {
        Path path = getPath(comment);

        return path == null ? "" : path.getPath();
    }

    public String getFileName(Comment comment) {
        Path path = getPath(comment);

        return path == null ? "" : path.getName();
    }

    /**
     * Prefers the file-level entry over the inline one. Unlike getFrxForComment it does not follow
     * replyToComment, so it resolves only comments that are attached themselves.
     */
    private Path getPath(Comment comment) {
        FileRevisionExtraInfo frx = null;

        FRXComment rc = findFrxComment(comment);
        if (rc == null) {
            InlineComment ic = findInlineComment(comment);
            if (ic == null) {
                return null;
            } else {
                frx = ic.getFrx();
            }
        } else {
            frx = rc.getFrx();
        }
        if (frx == null) {
            return null;
        }
        return frx.getFePath();
    }

    /**
     * If the principal can see no projects, an empty list is returned without querying. Otherwise
     * the visible projects scope the search.
     */
    public List<Comment> searchComments(Principal principal, CommentSearchData searchData, String selector) {

        List<com.evbevex.crucible.model.Project> accessibleProjects = secureProjectManager.getVisibleProjects(principal);
        // The private overload treats an empty project collection as "no restriction", so
        // returning here is what keeps a principal with no projects from seeing everything.
        if (accessibleProjects.isEmpty()) return Collections.emptyList();
        return searchComments(accessibleProjects, searchData, selector);
    }

    /**
     * Passes null projects, so no visibility scope is applied. The count selector makes the result
     * a single-row list, from which HqlUtil reads the number.
     */
    public Long countComments(CommentSearchData searchData) {
        return HqlUtil.getCountFromSet(searchComments((Collection<com.evbevex.crucible.model.Project>) null, searchData, "count(distinct comment.id)"));
    }

    /**
     * Builds the where clause, then the from clause and its joins, then binds values. Every clause
     * that uses a named parameter is matched by a binding under the same condition further down.
     */
    @SuppressWarnings("unchecked")
    private List<Comment> searchComments(Collection<com.evbevex.crucible.model.Project> projects, CommentSearchData searchData, String selector) {

        // Drafts are always excluded, which also gives every later clause a preceding condition to
        // be joined to.
        String where = "";
        where = HqlUtil.whereBuilder(where, "comment.draft = false", HqlUtil.Operator.AND);
        // Period bounds are compared against createDateTime as epoch milliseconds; see the setLong
        // bindings below.
        if (searchData.getPeriod().getFrom() != null) {
            where = HqlUtil.whereBuilder(where, "comment.createDateTime >= :from", HqlUtil.Operator.AND);
        }

        if (searchData.getPeriod().getTo() != null) {
            where = HqlUtil.whereBuilder(where, "comment.createDateTime <= :to", HqlUtil.Operator.AND);
        }

        // The text is matched as a substring because the bound value is wrapped in "%" on both
        // sides.
        if (!StringUtil.nullOrEmpty(searchData.getText())) {
            where = HqlUtil.whereBuilder(where, "comment.message like :message", HqlUtil.Operator.AND);
        }

        if (!StringUtil.nullOrEmpty(searchData.getAuthorName())) {
            where = HqlUtil.whereBuilder(where, "comment.user.username = :user", HqlUtil.Operator.AND);
        }

        if (searchData.getProjectId() != null) {
            where = HqlUtil.whereBuilder(where, "comment.review.project.id = :project", HqlUtil.Operator.AND);
        }

        // null when no project restriction applies
        if (projects != null && !projects.isEmpty()) {
            // Project ids are written into the query as a literal list. For example, projects 3
            // and 8 give "comment.review.project.id in (3,8)".
            StringBuilder builder = new StringBuilder("comment.review.project.id in (");
            String sep = "";
            for (Iterator<com.evbevex.crucible.model.Project> iterator = projects.iterator(); iterator.hasNext();) {
                com.evbevex.crucible.model.Project proj = iterator.next();
                builder.append(sep).append(proj.getId());
                sep = ",";
            }
            builder.append(")");
            where = HqlUtil.whereBuilder(where, builder.toString(), HqlUtil.Operator.AND);
        }

        if (searchData.getReview() != null) {
            where = HqlUtil.whereBuilder(where, "comment.review = :review", HqlUtil.Operator.AND);
        }

        // Review ids are inlined the same way. For example, [12, 15] gives "comment.review.id in
        // (12,15 )".
        if (searchData.getReviewsIds() != null && !searchData.getReviewsIds().isEmpty()) {
            StringBuilder builder = new StringBuilder("comment.review.id in (");
            String sep = "";
            for (Iterator<Integer> iterator = searchData.getReviewsIds().iterator(); iterator.hasNext();) {
                Integer r = iterator.next();
                builder.append(sep).append(r);
                sep = ",";
            }
            builder.append(" )");
            where = HqlUtil.whereBuilder(where, builder.toString(), HqlUtil.Operator.AND);
        }

        // The path filter needs both a path and a repository name. Its aliases frxRevision and
        // review exist only because the joins further down are added under the same condition.
        if (searchData.getPath() != null && !StringUtil.nullOrEmpty(searchData.getRepoName())) {
            where = HqlUtil.whereBuilder(where, "frxRevision.revision.storedPath.path like :path", HqlUtil.Operator.AND);
            where = HqlUtil.whereBuilder(where, "frxRevision.revision.sourceName = :repoName", HqlUtil.Operator.AND);
            where = HqlUtil.whereBuilder(where, "comment.review.id = review.id", HqlUtil.Operator.AND);
        }

        // State names are bound as a list parameter, so any number of states can match.
        if (searchData.getState() != null && searchData.getState().length > 0) {
            where = HqlUtil.whereBuilder(where, "comment.review.stateName IN (:reviewStateName)", HqlUtil.Operator.AND);
        }

        // Only one of the comments/defects flags narrows the result; when both or neither are set,
        // no defect condition is added.
        if (searchData.isComments() && !searchData.isDefects()) {
            where = HqlUtil.whereBuilder(where, "comment.defectRaised != true", HqlUtil.Operator.AND);
        }
        if (!searchData.isComments() && searchData.isDefects()) {
            where = HqlUtil.whereBuilder(where, "comment.defectRaised = true", HqlUtil.Operator.AND);
        }

        // Deleted comments are included unless isNotDeleted asks to leave them out.
        if (searchData.isNotDeleted()){
            where = HqlUtil.whereBuilder(where, "comment.deleted = false" , HqlUtil.Operator.AND);
        }

        // i numbers the selected metrics. Each one gets its own join alias fieldN, so each
        // name/value pair must match a separate field row. For example, two selected metrics need
        // both a field1 and a field2 row on the comment.
        int i = 0;
        for (CommentSearchData.MetricDO mdo : searchData.getMetrics()) {
            if (mdo.isSelected()) {
                i++;
                where = HqlUtil.whereBuilder(where, "field" + i + ".name = '" + mdo.getMetricName() + "'",
                        HqlUtil.Operator.AND);

                where = HqlUtil.whereBuilder(where, "field" + i + ".intVal = " + mdo.getFieldId(), HqlUtil.Operator.AND);
            }
        }

        StringBuilder qstr = new StringBuilder("select ").append(selector).append(" from Comment comment ");
        // Adds one join per selected metric, counted by the i from the loop above, so the aliases
        // used in the where clause exist.
        for (int j = 1; j <= i; j++) {
            qstr.append("join comment.fieldList field").append(j).append(" ");
        }

        // The review, frx and frxRevision joins are added under the same condition that added the
        // path and repository clauses.
        if (searchData.getPath() != null && !StringUtil.nullOrEmpty(searchData.getRepoName())) {
            qstr.append("join comment.review review join review.frxs frx join frx.frxRevisions frxRevision ");
        }
        qstr.append(where);
        // The order field name is placed directly into the query, so it must be an HQL path valid
        // on the aliases above.
        if (searchData.getOrderBy() != null) {
            qstr.append(" order by ").append(searchData.getOrderBy().getFieldName()).append(searchData.getOrderBy().isDesc() ? " desc " : " ");
        }

        Query q = session().createQuery(qstr.toString());

        // Dates are bound as millisecond longs to match the comparisons in the where clause.
        if (searchData.getPeriod().getFrom() != null) {
            q.setLong("from", searchData.getPeriod().getFrom().getTime());
        }

        if (searchData.getPeriod().getTo() != null) {
            q.setLong("to", searchData.getPeriod().getTo().getTime());
        }

        if (!StringUtil.nullOrEmpty(searchData.getText())) {
            q.setString("message", "%" + searchData.getText() + "%");
        }

        if (!StringUtil.nullOrEmpty(searchData.getAuthorName())) {
            q.setString("user", searchData.getAuthorName());
        }

        if (searchData.getProjectId() != null) {
            q.setInteger("project", searchData.getProjectId());
        }

        if (searchData.getReview() != null) {
            q.setEntity("review", searchData.getReview());
        }

        if (searchData.getPath() != null && !StringUtil.nullOrEmpty(searchData.getRepoName())) {
            // The path is passed through StringUtil.escapeSQL and then given a trailing "%", so it
            // matches as a prefix.
            q.setString("path", StringUtil.escapeSQL(searchData.getPath()) + "%");
            q.setString("repoName", searchData.getRepoName());
        }

        if (searchData.getState() != null && searchData.getState().length > 0) {
            q.setParameterList("reviewStateName", searchData.getState());
        }

        // Without maxResults every matching row is returned.
        if (searchData.getMaxResults() != null) {
            q.setMaxResults(searchData.getMaxResults());
        }
        return q.list();

    }

    /**
     * The day's start and end are computed in the application's configured time zone and not the
     * JVM default.
     */
    public long countCommentsOnDay(Date day, boolean defects, com.evbevex.crucible.model.Project project) {
        final TimeZone tz = AppConfig.getsConfig().getTimezone();
        return countComments(DateHelper.getStartOfDay(day, tz), DateHelper.getEndOfDay(day, tz), defects, project);

    }

    /**
     * Counts published, undeleted comments in the project created from "from" (included) up to
     * "to" (excluded). With defects true it counts comments raised or approved as defects. With
     * defects false it counts only comments where both flags are false.
     */
    public long countComments(Date from, Date to, boolean defects, com.evbevex.crucible.model.Project project) {
        String where = null;
        where = HqlUtil.whereBuilder(where, "review.project = :project", "and");
        where = HqlUtil.whereBuilder(where, "comment.createDateTime >= :from", "and");
        where = HqlUtil.whereBuilder(where, "comment.createDateTime < :to", "and");
        where = HqlUtil.whereBuilder(where, "comment.draft = false", "and");
        where = HqlUtil.whereBuilder(where, "comment.deleted = false", "and");
        // The parentheses sit inside the clause strings so the pair of flag tests is grouped apart
        // from the earlier "and" clauses.
        if (defects) {
            where = HqlUtil.whereBuilder(where, "(comment.defectRaised = true", "and");
            where = HqlUtil.whereBuilder(where, "comment.defectApproved = true)", "or");
        } else {
            where = HqlUtil.whereBuilder(where, "(comment.defectRaised = false", "and");
            where = HqlUtil.whereBuilder(where, "comment.defectApproved = false)", "and");
        }

        final String qstr = "select count(distinct comment.id) from Comment comment join comment.review review " + where;
        Query q = session().createQuery(qstr);
        q.setLong("to", to.getTime());
        q.setLong("from", from.getTime());
        q.setEntity("project", project);
        return (Long) q.uniqueResult();
    }

    /**
     * A reply may be published only once its parent is visible to all, and only a draft may be
     * published; either violation throws IllegalArgumentException.
     */
    public void publishCommentAndAnnounce(Comment comment) {
        if (comment.isReply() && !comment.getReplyToComment().isVisibleToAll()) {
            throw new IllegalArgumentException("Can't post replies to drafts.");
        }
        if (!comment.isDraft()) {
            throw new IllegalArgumentException(String.format("Can't post draft comment %s since it is not a draft.", comment.getPermaId()));
        }
        // After the draft flag is cleared, an update event is sent with the current message as the
        // old text and wasDraft set to true, so listeners can tell a publication from an edit.
        comment.setDraft(false);
        boolean newOne = true;
        announceCommentUpdate(comment, comment.getMessage(), newOne);
    }

    /**
     * Each announce method needs the comment's review to be set, because the event carries the
     * review's perm id along with the author and the comment's perm id.
     */
    public void announceCommentCreation(Comment comment) {
        eventPublisher.publish(new CommentCreatedEventImpl(comment.getReview().getPermId(), spiUserUtils.createUserData(comment.getUser()), comment.getPermId()));
    }

    public void announceCommentUpdate(Comment comment, String oldText, boolean wasDraft) {
        eventPublisher.publish(new CommentUpdatedEventImpl(comment.getReview().getPermId(), spiUserUtils.createUserData(comment.getUser()), comment.getPermId(), oldText, wasDraft));
    }

    public void announceCommentDeletion(Comment comment) {
        eventPublisher.publish(new CommentDeletedEventImpl(comment.getReview().getPermId(), spiUserUtils.createUserData(comment.getUser()), comment.getPermId()));
    }

    /**
     * Publishes every non-deleted draft of the given user in the review. Each one goes through
     * publishCommentAndAnnounce, with its checks and update event.
     */
    public void publishDraftCommentsAndAnnounce(com.evbevex.crucible.model.Review review, User user) {
        comments(review).where(DiscussionClauses.and(DiscussionClauses.draft(user), DiscussionClauses.not(DiscussionClauses.deleted()))).visit(new CommentOperator() {
            public void operate(Comment comment) {
                DefaultCommentManager.this.publishCommentAndAnnounce(comment);
            }
        });
    }

    /**
     * Orders inline comments by highest line number and places nulls last. For example, comparing
     * null with any comment returns 1, so the null sorts after it.
     */
    public static class CommentPairComparator implements Comparator<InlineComment> {
        public int compare(InlineComment c1, InlineComment c2) {
            if (c1 == null) {
                if (c2 == null) {
                    return 0;
                }
                return 1;
            }
            if (c2 == null) {
                return -1;
            }
            return CompareUtil.compareTo(c1.getHighestLineNumber(), c2.getHighestLineNumber());
        }
    }

    /**
     * Builds a defect-only search scoped to the project's id and the given period, then reports by
     * metric.
     */
    public List<DefectReportDO> getDefectReports(final com.evbevex.crucible.model.Project project, Period period, String metric) {
        CommentSearchData sd = new CommentSearchData(DefaultReviewManager.get());
        sd.setProjectId(project.getId());
        sd.setPeriod(period);
        sd.setDefects(true);
        return getDefectReports(sd, metric);
    }

    /**
     * Counts all matching defects first. For each metric option whose name equals metric, it
     * selects that option alone, counts, deselects it and subtracts the count. The remainder is
     * reported as "Unclassified". For example, a total of 10 with options at 4 and 3 gives 4, 3
     * and an Unclassified 3. A null metrics collection yields an empty list.
     */
    public List<DefectReportDO> getDefectReports(CommentSearchData sd, String metric) {
        List<DefectReportDO> defectReps = new ArrayList<DefectReportDO>();
        Collection<CommentSearchData.MetricDO> mdos = sd.getMetrics();
        if (mdos != null) {
            // This total is taken before any option is selected, so it covers all defects and is
            // the base the per-option counts are subtracted from.
            long otherDefects = countComments(sd);
            for (CommentSearchData.MetricDO mdo : mdos) {
                if (mdo.getMetricName().equals(metric)) {
                    // The option is switched off again after counting so only one option narrows
                    // each count, and sd is left as it was found.
                    sd.setMetric(mdo.getId(), true);
                    DefectReportDO dr = getDefectReport(sd, mdo);
                    defectReps.add(dr);
                    sd.setMetric(mdo.getId(), false);
                    otherDefects -= dr.getCount();
                }
            }
            // The unclassified entry is added once after the loop, even when no option matched, in
            // which case it holds the full total.
            defectReps.add(new DefectReportDO(metric, "Unclassified", Long.valueOf(otherDefects)));
        }
        return defectReps;
    }

    /**
     * Counts with whatever metrics are currently selected in sd and labels the result with the
     * option's label and field name.
     */
    public DefectReportDO getDefectReport(CommentSearchData sd, CommentSearchData.MetricDO mdo) {
        long numberOfComments = countComments(sd);
        return new DefectReportDO(mdo.getMetricLabel(), mdo.getFieldName(), numberOfComments);
    }
}
