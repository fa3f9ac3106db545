/*
 * Shows one review or snippet. execute first sends a snippet to a redirect result until the user
 * has seen the snippet rewrite. A draft review viewed by its moderator, author or creator returns
 * the command parameter as the result, or opens in preview mode when no command is given. execute
 * then loads the snippet syntax or validates patches, records recently visited items for signed-in
 * users and picks the snippet or normal view. doEmail mails all comments inside a transaction and
 * then runs execute to show the page.
 */
package com.atlassian.crucible.actions;

import com.atlassian.fecru.properties.UserRepositoryPropertyManager;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.SnippetManager;
import com.evbevex.crucible.notification.AllCommentsEmail;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.util.ISO8601DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The initial view of a review
 *
 */
public class ReviewAction extends ReviewBaseAction {

    private static final String VIEW_SNIPPET = "snippet";
    private static final String SNIPPET_REDIRECT = "redirectToSnippet";

    @Autowired
    private RootConfig rootConfig;
    @Autowired
    private SnippetManager snippetManager;
    @Autowired
    private RecentlyVisitedManager recentlyVisitedManager;
    @Autowired
    private UserRepositoryPropertyManager userRepositoryPropertyManager;
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;

    private boolean preview = false;
    private String command;
    /**
     * Filled on the first getSyntaxes call and reused for the rest of the action.
     */
    private Map<String, String> syntaxes = null;
    /**
     * Set by execute only for snippets, so getSnippetSyntax returns null for normal reviews or
     * before execute has run.
     */
    private String synhi = null;

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        final boolean isSnippet = getReview().isSnippet();
        // This check comes before anything else, so a redirected snippet records no history entry.
        if (isSnippet && !getHasSeenSnippetRewrite()) {
            return SNIPPET_REDIRECT;
        }
        final State state = getReview().getState();

        if (state.isDraftMetaState() &&
                (isModerator() || isAuthor() || isCreator())) {
            // A command is returned at once as the result name, which skips patch validation and
            // history. preview is set only when no command was given.
            if (command != null) return command;
            preview = true;
        }

        if (isSnippet) {
            synhi = snippetManager.getSnippetRevision(getReview()).getSnippetSyntax();
        } else {
            new PatchAnchorHelper().ensurePatchesValidated(sourceFactory, getContentManager(), getPatches(), getPrincipal());
        }

        // Signed-in users get two history entries: the review or snippet by its perma id, and its
        // project by key.
        if (!isAnon())    {
            RecentlyVisitedItem.Type type = isSnippet ? RecentlyVisitedItem.Type.SNIPPET : RecentlyVisitedItem.Type.REVIEW;
            recentlyVisitedManager.addItemToHistory(type, getCurrentUser(), getPermaId());
            recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.PROJECT, getCurrentUser(), getProject().getProjKey());
        }

        if (isSnippet) {
            return VIEW_SNIPPET;
        }
       return "success";
    }

    /**
     * The page's "email review": all the review's comments, as AllCommentsEmail writes them, are
     * mailed to its participants as a general message from the current user; then the review is shown.
     */
    public String doEmail() throws Exception {
        if (!ReviewUtil.isShowEmailReview(getReview())) {
            return "AccessError";
        }
        try {
            // If setup or sending throws before commitTx, the finally block rolls back and the
            // exception leaves the method, so the page is not shown.
            beginTx();
            Map<String, Object> attribs = new HashMap<String, Object>();
            AllCommentsEmail.setupEmailContext(attribs, getReview());
            notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), null, AllCommentsEmail.getMessage(attribs));
            commitTx();
        } finally {
            rollbackTxIfNotCommited();
        }
        // The review is then shown through execute, so command and preview apply just as they do
        // for a normal view.
        return execute();
    }

    public boolean isSummarize() {
        // True only when the state allows summarizing and the user may summarize.
        return getReview().getState().isSummarizeState() && canSummarize();
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isAnon() {
        return Principal.Anonymous.isAnon(getPrincipal());
    }

    public String getDueDateString() {
        Date dueDate = getReview().getDueDate();
        // A review with no due date gives null, not an empty string.
        return (dueDate == null) ? null : ISO8601DateHelper.toIsoDate(dueDate);
    }

    public String getSnippetSyntax() {
        return synhi;
    }

    public Map<String, String> getSyntaxes() {
        if (this.syntaxes == null) {
            // A TreeMap, so the syntax types come back sorted by key.
            this.syntaxes = new TreeMap<String, String>();
            this.syntaxes.putAll(rootConfig.getSyntaxDefinitions().getSyntaxTypes());
        }
        return this.syntaxes;
    }
}
