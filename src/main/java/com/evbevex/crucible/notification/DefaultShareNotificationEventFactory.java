/*
 * Builds ShareContentNotificationEvents for sharing a review, a repository, a changeset or a file
 * with users and email addresses. Each method derives a short display title capped by
 * MAX_TRUNCATED_LENGTH, plus the identifiers of the shared item. It passes these with the
 * actioner, recipients, URL and note to the event constructor. Only changeset sharing acquires a
 * repository engine, and only it can return null.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AvailableToPlugins
public class DefaultShareNotificationEventFactory implements ShareNotificationEventFactory {
    private ReviewManager reviewManager;
    private RepositoryManager repositoryManager;

    /**
     * This character limit applies to every title: names and commit messages are truncated to it,
     * and file paths are abbreviated to fit it.
     */
    private static final int MAX_TRUNCATED_LENGTH = 47;

    @Autowired
    public DefaultShareNotificationEventFactory(ReviewManager reviewManager, RepositoryManager repositoryManager) {
        this.reviewManager = reviewManager;
        this.repositoryManager = repositoryManager;
    }

    @Override
    public ShareContentNotificationEvent shareReview(User actioner, List<User> users, List<String> emails, String url, String note, Integer reviewId) {
        Review review = reviewManager.getReviewById(reviewId);
        String name = review.getName();
        // A review is identified by its perma id; no repository name is passed.
        return new ShareContentNotificationEvent(actioner, users, emails, url, truncate(name), null, review.getPermaId(), SharableContentType.REVIEW, note);
    }

    @Override
    public ShareContentNotificationEvent shareRepository(User actioner, List<User> users, List<String> emails, String url, String note, String repositoryName) {
        // The truncated name serves as the title, and the full name identifies the repository.
        return new ShareContentNotificationEvent(actioner, users, emails, url, truncate(repositoryName), repositoryName, null, SharableContentType.REPOSITORY, note);
    }

    @Override
    public ShareContentNotificationEvent shareChangeset(User actioner, List<User> users, List<String> emails, String url, String note, String repositoryName, String csId) {
        RepositoryHandle repository = repositoryManager.getRepository(repositoryName);

        try {
            ChangeSet changeSet = repository.acquireEngine().getRevisionCache().getChangeSet(csId);
            String comment = changeSet.getComment();
            // Newlines become spaces and the ends are trimmed before truncation, so a multi-line
            // commit message becomes a one-line title.
            comment = FreemarkerUtil.newLinesToSpaces(comment).trim();
            return new ShareContentNotificationEvent(actioner, users, emails, url, truncate(comment), repositoryName, changeSet.getDisplayId(), SharableContentType.CHANGESET, note);
        } catch (RepositoryHandle.StateException e) {
            // If acquiring the engine throws a StateException, it is logged and null is returned,
            // so callers must check for null.
            Logs.APP_LOG.error("Failed to share changeset: " + repository + "@" + csId, e);
            return null;
        }
    }

    @Override
    public ShareContentNotificationEvent shareFile(User actioner, List<User> users, List<String> emails, String url, String note, String repositoryName, String pathString) {
        Path path = new Path(pathString);
        // Abbreviate the parent path so the whole path fits within the maximum length
        String name = path.abbreviate(MAX_TRUNCATED_LENGTH - path.getName().length()).getPath();
        return new ShareContentNotificationEvent(actioner, users, emails, url, name, repositoryName, null, SharableContentType.SOURCE, note);
    }


    private String truncate(String string) {
        return StringUtil.truncate(string, MAX_TRUNCATED_LENGTH, true);
    }
}
