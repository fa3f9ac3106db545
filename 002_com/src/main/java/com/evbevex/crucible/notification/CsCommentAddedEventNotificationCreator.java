/*
 * Turns a changeset comment event into one notification per person involved in the changeset,
 * leaving out the person who acted. Those involved are the Crucible-enabled user mapped to the
 * changeset's committer and the author of each comment on the changeset. Missing or draft
 * comments, and unknown repositories, produce an empty list. Failures while building the list are
 * logged, and the events added so far are returned.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.cscomment.CsCommentEvent;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsCommentAddedEventNotificationCreator {
    private final ChangesetCommentManager changesetCommentManager;
    private final RepositoryManager repositoryManager;
    private final SPIUserUtils spiUserUtils;


    @Autowired
    public CsCommentAddedEventNotificationCreator(final RepositoryManager repositoryManager,
                                                  final SPIUserUtils spiUserUtils,
                                                  final ChangesetCommentManager changesetCommentManager) {
        this.repositoryManager = repositoryManager;
        this.spiUserUtils = spiUserUtils;
        this.changesetCommentManager = changesetCommentManager;
    }

    public List<NotificationEvent> createNotification(final CsCommentEvent event) {
        final ChangesetComment comment = changesetCommentManager.getComment(event.getCommentId());
        final List<NotificationEvent> notificationEvents = Lists.newArrayList();
        // Draft comments produce no notifications.
        if (comment != null && !comment.isDraft()) {

            String repositoryName = event.getRepositoryName();
            RepositoryHandle rh = repositoryManager.getRepository(repositoryName);
            // An unknown repository silently yields an empty list.
            if (rh != null) {
                try {
                    // The changeset is looked up through the repository engine's revision cache.
                    ChangeSet cs = rh.acquireEngine().getRevisionCache().getChangeSet(event.getChangeSetId());
                    if (cs != null) {
                        String author = cs.getAuthor();

                        // The mapping manager is fetched from the Spring context on every call
                        // rather than injected.
                        CommitterUserMappingManager manager = SpringContext.getComponentByClass(CommitterUserMappingManager.class);
                        User mappedUser = manager.getUserForCommitter(repositoryName, author);

                        Set<User> csParticipants = new HashSet<User>();
                        // The committer counts only when mapped to a user with Crucible enabled,
                        // and that user is looked up again by name.
                        if (mappedUser != null && mappedUser.isCrucibleEnabled()) {
                            csParticipants.add(CrucibleUserManager.getUserByName(mappedUser.getUsername()));
                        }

                        List<ChangesetComment> commentsForChangeset = changesetCommentManager.getCommentsForChangeset(repositoryName, cs.getId());
                        // The new comment's own author is included here too; the set removes
                        // duplicates.
                        for (ChangesetComment changesetComment : commentsForChangeset) {
                            csParticipants.add(changesetComment.getUser());
                        }

                        User actioner = spiUserUtils.getUser(event.getActioner());
                        // The actioner is removed after everyone else has been added, so they are
                        // left out even if they are also the committer or an earlier commenter.
                        csParticipants.remove(actioner);
                        for (User csParticipant : csParticipants) {
                            notificationEvents.add(new CsCommentNotificationEvent(
                                    csParticipant,
                                    actioner,
                                    cs.getRepName(),
                                    cs.getId(),
                                    event.getCommentId()));
                        }
                    } else {
                        Logs.APP_LOG.warn("Changeset " + event.getChangeSetId() + " for comment event could not be found");
                    }
                } catch (Exception e) {
                    Logs.APP_LOG.error("Could not send changeset comment notification", e);
                }
            }
        }
        return notificationEvents;
    }
}
