/*
 * Notifies one recipient about a comment on a repository changeset. The repository name, changeset
 * id and comment id are packed into the note as "repo|csid|commentId" and parsed back on demand,
 * so the event can be rebuilt from the note alone. The comment, repository engine and changeset
 * are then loaded lazily and cached in fields. The email subject and thread key fall back to the
 * raw note values when the changeset lookup fails.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.util.CheckinCommentFormatter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseCsCommentNotificationEvent extends NotificationEvent {

    private ChangesetComment comment;
    private User recipient;
    private ChangeSet changeSet;
    private RepositoryEngine repositoryEngine;

    public BaseCsCommentNotificationEvent() {
    }

    public BaseCsCommentNotificationEvent(User recipient, User actioner, String repo, String csid, PermId<CsCommentData> commentId) {
        super(actioner);
        this.recipient = recipient;
        // For example, repository "core", csid "abc" and comment id "42" give the note
        // "core|abc|42".
        this.setNote(repo + "|" + csid + "|" + commentId.getId());
    }

    public ChangesetComment getComment() {
        // A failed lookup leaves the field null, so the next call queries again. A null comment is
        // also what getDescription reports as deleted.
        if (comment == null && getPermId() != null) {
            comment = SpringContext.getComponentByClass(ChangesetCommentManager.class).getComment(getPermId());
            if (comment == null) {
                Logs.APP_LOG.warn("Comment " + getPermId() + " doesn't exist.");
            }
        }
        return comment;
    }

    public void setComment(ChangesetComment comment) {
        this.comment = comment;
        setRef1(comment.getId());
    }

    public String getRepository() {
        return getNoteSeg(0);
    }

    public String getCsid() {
        return getNoteSeg(1);
    }

    private PermId<CsCommentData> getPermId() {
        String id = getNoteSeg(2);
        return id == null ? null : new PermId<CsCommentData>(id);
    }

    private String getNoteSeg(int n) {
        // The pipe is escaped because split takes a regex, and a null note is split as if empty
        // rather than throwing. Asking for a segment past the end returns null; for example,
        // segment 2 of "core|abc" is null.
        final String[] segs = StringUtils.defaultString(getNote()).split("\\|");
        if (segs.length > n)
            return segs[n];
        return null;
    }

    public RepositoryConfig getRepConfig() {
        final RepositoryEngine engine = getRepositoryEngine();
        return engine == null ? null : engine.getCfg();
    }

    private RepositoryEngine getRepositoryEngine() {
        // The engine is acquired once and kept. After a StateException it stays null, so later
        // calls try again and callers must handle null.
        if (repositoryEngine == null) {
            try {
                RepositoryHandle repHandle = AppConfig.getsConfig().getRepositoryManager().getRepository(getRepository());
                repositoryEngine = repHandle.acquireEngine();
            } catch (RepositoryHandle.StateException e) {
                Logs.APP_LOG.error("Could not aquire repository engine", e);
            }
        }
        return repositoryEngine;
    }


    public ChangeSet getChangeSet() {
        // This needs the engine. A DbException is logged and null returned, so the changeset is
        // fetched again on the next call.
        if (changeSet == null && getRepositoryEngine() != null) {
            try {
                changeSet = getRepositoryEngine().getRevisionCache().getChangeSet(getCsid());
            } catch (DbException e) {
                Logs.APP_LOG.error("Could not retrieve changeset", e);
            }
        }
        return changeSet;
    }

    @Override
    public String getEmailSubject() {
        final ChangeSet cs = getChangeSet();
        if (cs == null) {
            // Without a changeset, the subject uses the raw repository name and csid taken from
            // the note.
            return "RE: [FishEye] " + getRepository() + ":/" + getCsid();
        }
        String message = "";
        try {
            // A non-null changeset implies the engine was acquired, so getRepositoryEngine is not
            // null here. The commit message is formatted to width 80; on IOException the subject
            // ends after the author.
            final String formatted = CheckinCommentFormatter.format(getRepositoryEngine().getCfg(), cs.getComment(), cs.getDateValue(), 80, false, false);
            message = ": " + formatted;
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not format changeset comment", e);
        }
        return "RE: [FishEye] " + getRepository() + ":/" + cs.getDisplayId() + " by " + cs.getAuthor() + message;
    }

    public String getThreadKey() {
        final ChangeSet cs = getChangeSet();
        // Events for the same changeset share this key, and the raw csid stands in when the
        // changeset cannot be loaded.
        return getRepository() + "-" + (cs == null ? getCsid() : cs.getId());
    }

    @Override
    public String getDescription() {
        return "Changeset comment " + (getComment() == null ? "deleted" : "added");
    }

    @Override
    public void doNotify() {
        // Only the recipient given to the constructor is notified; the no-argument constructor
        // leaves it null.
        createAndAddRecipient(recipient);
    }

    @Override
    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCommentEmailNotification();
    }

}
