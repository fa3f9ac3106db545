/*
 * Stores changeset comments through Hibernate and publishes created, updated and deleted events
 * for each change made through this class. Each mutating method runs inside txTemplate.execute,
 * while reads use the current session directly. Permission checks combine the application mode,
 * the repository's configuration, the user manager's access rules and whether a user is logged in.
 * The instance registers itself with the event publisher after construction, so that a repository
 * deletion removes all of that repository's comments in one bulk statement.
 */
package com.atlassian.fisheye.model.managers;

import com.atlassian.crucible.event.cscomment.CsCommentCreatedEventImpl;
import com.atlassian.crucible.event.cscomment.CsCommentDeletedEventImpl;
import com.atlassian.crucible.event.cscomment.CsCommentUpdatedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@Component
public class DefaultChangesetCommentManager implements ChangesetCommentManager {

    private TxTemplate txTemplate;
    private RepositoryManager repositoryManager;
    private UserManager userManager;
    private RootConfig rootConfig;
    private final EventPublisher eventPublisher;
    private SPIUserUtils spiUserUtils;

    @Autowired
    public DefaultChangesetCommentManager(TxTemplate txTemplate, RepositoryManager repositoryManager,
                                          UserManager userManager, RootConfig rootConfig,
                                          EventPublisher eventPublisher, SPIUserUtils spiUserUtils) {
        this.txTemplate = txTemplate;
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.rootConfig = rootConfig;
        this.eventPublisher = eventPublisher;
        this.spiUserUtils = spiUserUtils;
    }

    @PostConstruct
    public void init() {
        // Registration is what lets onRepositoryDeleted receive RepositoryDeletedEvent; release
        // undoes it when the bean is destroyed.
        eventPublisher.register(this);
    }

    @PreDestroy
    public void release() {
        eventPublisher.unregister(this);
    }

    public List<ChangesetComment> getCommentsForChangeset(String repository, String changeset) {
        User currentUser = txTemplate.getEffectiveCrucibleUser();
        // documenting the following complicated clause:
        // if there's no crucible user in session, only retrieve non-drafts
        // otherwise, retrieve all non-draft comments, plus draft comments by this user only (wipe out anyone elses drafts)
        String draftTerm = currentUser == null ? "(comment.draft = false)" : "((comment.draft = false) or (comment.user = :user))";
        // Rows with the deleted flag set are left out, and results come back oldest first by
        // creation time.
        StringBuilder sb = new StringBuilder("from ChangesetComment comment where comment.deleted = false and comment.repository = :rep and comment.csid = :csid and "
                + draftTerm + " order by comment.createDateTime");
        Query q = session().createQuery(sb.toString());
        // The :user placeholder exists only in the logged-in branch of draftTerm, so it is bound
        // only then.
        if (currentUser != null) {
            q.setEntity("user", currentUser);
        }
        q.setString("rep", repository);
        q.setString("csid", changeset);
        return HibernateUtil.typedList(q);
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public ChangesetComment addNewComment(final User user, final String repname, final String csid, final String text, final Integer parent, final boolean defect, final boolean draft)
            throws Exception
    {
        return txTemplate.execute(new TxCallback<ChangesetComment>() {
            public ChangesetComment doInTransaction(final TransactionStatus status) throws Exception
            {
                ChangesetComment parentComment = null;
                if (parent != null) {
                    // A non-null parent id that matches no stored comment aborts the add with an
                    // Exception that carries the text, so a reply is never saved without its
                    // parent.
                    parentComment = (ChangesetComment) session().get(ChangesetComment.class, parent);
                    if (parentComment == null) {
                        throw new Exception("Could not add reply. Parent comment " + parent + " has been deleted. Original text: " + text);
                    }
                }
                ChangesetComment newComment = new ChangesetComment(user, repname, csid, text, parentComment, defect, draft);
                // The save comes before the event because getPermaId reads the id, which Hibernate
                // assigns on save.
                session().save(newComment);
                eventPublisher.publish(new CsCommentCreatedEventImpl(spiUserUtils.createUserData(user), repname, csid, newComment.getPermaId()));
                return newComment;
            }
        });
    }

    public ChangesetComment updateComment(final int id, final String newText, final boolean defect, final boolean draft) throws Exception {
        return txTemplate.execute(new TxCallback<ChangesetComment>() {
            public ChangesetComment doInTransaction(final TransactionStatus status) throws Exception
            {
                // The comment is a persistent object loaded in this transaction, so the setter
                // changes below are written when the transaction commits, without an explicit
                // save.
                ChangesetComment comment = (ChangesetComment) session().get(ChangesetComment.class, id);
                if (comment == null) {
                    throw new Exception("Could not find comment to edit. Comment id: " + id + "; update text: " + newText);
                }
                if (!canEdit(txTemplate.getEffectiveCrucibleUser(), comment)) {
                    throw new Exception("You don't have permission to edit this comment. Comment id: " + id + "; update text: " + newText);
                }
                // The previous text is captured before setMessage replaces it, so the update event
                // can carry both versions; the update time is not changed here.
                String oldText = comment.getMessage();
                comment.setMessage(newText);
                comment.setDefectRaised(defect);
                comment.setDraft(draft);
                eventPublisher.publish(new CsCommentUpdatedEventImpl(spiUserUtils.createUserData(txTemplate.getEffectiveCrucibleUser()),
                        comment.getRepository(), comment.getCsid(), comment.getPermaId(), oldText));
                return comment;
            }
        });
    }

    public Boolean deleteComment(final int id) throws Exception {
        return txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(final TransactionStatus status) throws Exception
            {
                ChangesetComment comment = (ChangesetComment) session().get(ChangesetComment.class, id);
                // A missing comment counts as already deleted and returns true without permission
                // checks or an event.
                if (comment == null) return true;
                if (!canEdit(txTemplate.getEffectiveCrucibleUser(), comment)) {
                    throw new Exception("You don't have permission to delete this comment. Comment id: " + id);
                }
                // This removes the row itself rather than setting the deleted flag; the comment's
                // fields can still be read from memory for the event that follows.
                session().delete(comment);
                eventPublisher.publish(new CsCommentDeletedEventImpl(spiUserUtils.createUserData(txTemplate.getEffectiveCrucibleUser()),
                        comment.getRepository(), comment.getCsid(), comment.getPermaId()));
                return true;
            }
        });
    }

    private boolean canEdit(User user, ChangesetComment comment) {
        // Only the comment's author may edit or delete it; the stored author is compared with the
        // effective user through User.equals.
        return comment.getUser().equals(user);
    }

    public List<ChangesetComment.Info> getCommentsForRep(String repository, int startCommentId, int maxResults) {
        try {
            // Pages through a repository by id: with startCommentId 100 and maxResults 50, it
            // returns up to 50 comments whose ids are above 100, in ascending order, so a caller
            // can pass the last id it got to fetch the next page. Drafts and rows with the deleted
            // flag are included.
            Query q = HibernateUtil.currentSession().createQuery("from ChangesetComment comment where comment.repository = :rep and comment.id > :startCommentId order by comment.id asc");
            q.setString("rep", repository);
            q.setInteger("startCommentId", startCommentId);
            q.setMaxResults(maxResults);
            // Lists.transform gives a lazy view, so ImmutableList.copyOf builds every Info here,
            // before the finally block closes the session.
            return ImmutableList.copyOf(Lists.transform(HibernateUtil.<ChangesetComment>typedList(q), new Function<ChangesetComment, ChangesetComment.Info>() {
                public ChangesetComment.Info apply(ChangesetComment csc) {
                    return csc.toInfo();
                }
            }));
        } finally {
            // The session is closed even when the query throws.
            HibernateUtil.closeSession();
        }
    }

    public ChangesetComment getComment(String stringId) {
        try {
            // A non-numeric string is logged and gives null; a numeric id with no matching row
            // also gives null, through session get.
            int id = Integer.parseInt(stringId);
            return getComment(id);
        } catch (NumberFormatException e) {
            Logs.APP_LOG.warn("Error retrieving changeset comment: id not an integer [" + stringId + "]");
            return null;
        }
    }

    public ChangesetComment getComment(int id) {
        return (ChangesetComment) session().get(ChangesetComment.class, id);
    }

    public ChangesetComment getComment(PermId<CsCommentData> id) {
        // Drops as many leading characters as the prefix has, without checking what they are:
        // "CSCMT:42" becomes "42", which is then parsed as 42.
        String stringId = id.getId().substring(ChangesetComment.PERMAID_PREFIX.length());
        return getComment(stringId);
    }

    public boolean canSeeComments(String repository) {
        // Outside Crucible mode this always returns false; otherwise the repository must exist,
        // allow changeset discussions and be open to the effective principal.
        if (AppConfig.isCrucible()) {
            RepositoryHandle r = repositoryManager.getRepository(repository);
            if (r != null && isAllowChangesetDiscussions(r) && userCanAccessRepo(r)) {
                User user = txTemplate.getEffectiveCrucibleUser();
                // Anonymous viewers are allowed only when the root configuration permits anonymous
                // access.
                return user != null || rootConfig.isCruAnonAccessAllowed();
            }
        }
        return false;
    }

    private boolean userCanAccessRepo(RepositoryHandle r) {
        return userManager.hasPermissionToAccess(txTemplate.getEffectivePrincipal(), r);
    }

    private boolean isAllowChangesetDiscussions(RepositoryHandle repository) {
        return repository.getCfg().isAllowChangesetDiscussions();
    }

    public boolean canAddComments(String repository) {
        if (AppConfig.isCrucible()) {
            RepositoryHandle r = repositoryManager.getRepository(repository);
            if (r != null && isAllowChangesetDiscussions(r) && userCanAccessRepo(r)) {
                User user = txTemplate.getEffectiveCrucibleUser();
                // Unlike canSeeComments, adding always requires a logged-in user, with no
                // anonymous exception.
                return user != null;
            }
        }
        return false;
    }

    /**
     * Runs one bulk HQL delete in its own transaction, so no per-comment delete events are
     * published and the author checks of deleteComment do not apply.
     */
    private void deleteChangesetCommentsForRep(final String repository) {
        txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(final TransactionStatus status) throws Exception {
                Query q = session().createQuery("delete from ChangesetComment where repository = :rep");
                q.setString("rep", repository).executeUpdate();
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Delete all comments from deleted repository.
     */
    @EventListener
    public void onRepositoryDeleted(RepositoryDeletedEvent e) {
        // The name carried by the event selects which repository's comments are removed, including
        // drafts and replies.
        deleteChangesetCommentsForRep(e.getRepositoryName());
    }
}
