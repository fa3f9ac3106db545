/*
 * Turns a changeset-comment event into one notification per participant in the changeset. It loads
 * the comment and ignores missing or draft ones, then finds the changeset through the repository's
 * revision cache. It gathers the committer's mapped user and every user who commented on the
 * changeset, drops the user who acted, and builds a CsCommentNotificationEvent for each user left.
 * Failures are logged instead of thrown, so callers always get a list, which may be empty.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.cscomment.CsCommentEvent;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsCommentAddedEventNotificationCreator
{
    private final ChangesetCommentManager changesetCommentManager;
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    private final CommitterUserMappingManager committerUserMappingManager;

    @Autowired
    public CsCommentAddedEventNotificationCreator(UserManager userManager, RepositoryManager repositoryManager,
            CommitterUserMappingManager committerUserMappingManager, ChangesetCommentManager changesetCommentManager)
    {
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
        this.changesetCommentManager = changesetCommentManager;
    }

    public List<NotificationEvent> createNotification(CsCommentEvent event)
    {
        final ChangesetComment comment = changesetCommentManager.getComment(event.getCommentId());
        final List<NotificationEvent> notificationEvents = Lists.newArrayList();
        // Draft or missing comments produce no notifications, and so does an unknown repository.
        if (comment != null && !comment.isDraft())
        {
            final String repositoryName = event.getRepositoryName();
            final RepositoryHandle rh = repositoryManager.getRepository(repositoryName);
            if (rh != null)
            {
                try
                {
                    final ChangeSet cs = rh.acquireEngine().getRevisionCache().getChangeSet(event.getChangeSetId());
                    if (cs != null)
                    {
                        final String author = cs.getAuthor();
                        final User mappedUser = committerUserMappingManager.getUserForCommitter(repositoryName, author);
                        final Set<User> csParticipants = new HashSet<User>();
                        // The committer counts only when their name maps to a Crucible-enabled
                        // user, who is then looked up again through UserManager by user name.
                        if(mappedUser != null && mappedUser.isCrucibleEnabled())
                        {
                            csParticipants.add(userManager.getUser(mappedUser.getUsername()));
                        }
                        // Every commenter on the changeset is collected, so someone who commented
                        // several times, or who also committed, is notified once through the set.
                        final List<ChangesetComment> commentsForChangeset =
                                changesetCommentManager.getCommentsForChangeset(repositoryName, cs.getId());
                        // add all users that placed a comment on this changeset
                        for (ChangesetComment changesetComment : commentsForChangeset)
                        {
                            csParticipants.add(changesetComment.getUser());
                        }
                        final User actioner = userManager.getActiveUser(event.getActioner().getUserName());

                        // do not notify the user who added the comment
                        csParticipants.remove(actioner);
                        for (User csParticipant : csParticipants)
                        {
                            notificationEvents.add(new CsCommentNotificationEvent(
                                    csParticipant, actioner, cs.getRepName(), cs.getId(), event.getCommentId()));
                        }
                    }
                    else
                    {
                        Logs.APP_LOG.warn("Changeset " + event.getChangeSetId() + " for comment event could not be found");
                    }
                }
                catch (Exception e)
                {
                    // Any exception is caught here, including one from acquiring the engine.
                    // Events added before the failure are still returned.
                    Logs.APP_LOG.error("Could not send changeset comment notification", e);
                }
            }
        }
        return notificationEvents;
    }
}
