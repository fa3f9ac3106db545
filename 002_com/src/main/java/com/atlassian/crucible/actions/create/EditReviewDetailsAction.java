/*
 * Applies an AJAX edit of a review's details. Request setters fill pending fields, and execute
 * compares each one with the review's stored value, then logs and applies only the differences
 * inside one transaction. Title, description, join flag, due and reminder dates and the issue key
 * come first. Author, moderator and reviewers are then gathered into a fresh participant map that
 * replaces the review's participants, and invitees and the project are synced after that.
 * Role-change messages go out only while the review is in a review state. An update event is
 * published after commit if anything changed, and failures fill errorMsg and worked and return
 * "ajaxError".
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.event.ReviewUpdatedEventImpl;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class EditReviewDetailsAction extends ReviewBaseAction implements AjaxResponse {
    private String title;
    private Project project;
    private String description;
    /**
     * -1 means no new author was submitted; execute looks a user up only when the value is zero or
     * more.
     */
    private int author = -1;
    private int moderator = -1;
    private boolean allowJoin;
    /**
     * Full set of reviewer ids wanted after the edit: current reviewers missing from it are
     * removed, and ids not yet reviewers are added if the project allows them. Repeated ids
     * collapse in the set.
     */
    private IntSet selectedReviewers = new IntOpenHashSet();
    /**
     * Full set of invitee strings wanted after the edit, synced against the review's invitees the
     * same way as reviewers.
     */
    private Set<String> inviteReviewers = new HashSet<String>();

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Parsed only in execute, with the action's time zone; null or empty clears the due date.
     */
    private String dueDateString;
    /**
     * Counted in working days back from the due date; ignored when there is no due date.
     */
    private Integer reminderDays;
    private String jiraIssueKey;
    /**
     * Null means only render the form; otherwise execute saves and returns this value as the
     * result name.
     */
    private String command;
    /**
     * Read by the AJAX response together with worked; set only on the error paths of execute.
     */
    private String errorMsg = "";
    private boolean worked = true;

    @Resource
    private NotificationManager notificationManager;

    public boolean isWorked() {
        return worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    private void log(LogManager.ReviewMutableProperties property, String oldValue, String newValue) {

        LogManager.logReviewPropertyChanged(property, getReview(), getCurrentUser(), oldValue, newValue);
    }

    /**
     * Getters read the stored review while setters keep the submitted values, so the form shows
     * current data and execute can diff the two.
     */
    public String getTitle() {
        return getReview().getName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Resolves the key when the request is bound; execute moves the review only if the result is
     * non-null and differs from the current project.
     */
    public void setProjectKey(String projectKey) {
        this.project = projectManager.getProjectByKey(projectKey);
    }

    public Project getProject() {
        return project;
    }

    public String getDescription() {
        return getReview().getDescription();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public User getIterationAuthor() {
        return getReview().getAuthor();
    }

    public void setNewAuthor(int author) {
        this.author = author;
    }

    public User getIterationModerator() {
        return getReview().getModerator();
    }

    public void setNewModerator(int moderator) {
        this.moderator = moderator;
    }

    /**
     * Adds to the existing set rather than replacing it.
     */
    public void setReviewers(int[] vals) {
        for (int v : vals) {
            selectedReviewers.add(v);
        }
    }

    public void setInvitees(String[] vals) {
        this.inviteReviewers.addAll(Arrays.asList(vals));
    }

    public boolean isAllowJoin() {
        return getReview().isAllowReviewerToJoin();
    }

    public void setAllowJoin(boolean allowJoin) {
        this.allowJoin = allowJoin;
    }

    /**
     * Only stores the text, so an unparsable date fails later inside execute's transaction.
     */
    public void setDueDateString(String dueDateString) throws ISO8601DateHelper.InvalidDateException {
        this.dueDateString = dueDateString;
    }

    public void setReminderDays(Integer reminderDays) {
        this.reminderDays = reminderDays;
    }
    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    public Set<String> getInviteReviewers() throws DbException {
        return getReview().getInvitees();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Used for title, description and issue key so that these string fields are compared by
     * StringUtil.equalsWithNullsAsEmpty instead of plain equals.
     */
    private boolean changed(String newVal, String currentVal) {

        return !StringUtil.equalsWithNullsAsEmpty(newVal, currentVal);
    }


    /**
     * Merges the given role flags into whatever roles the map already holds for the user, so a
     * user who is both author and moderator ends up as one entry carrying both flags.
     */
    private ReviewParticipant.ParticipantsRoles getTuple(Map<User, ReviewParticipant.ParticipantsRoles> newParticipants, User user, boolean reviewer, boolean author, boolean moderator) {
        return ReviewParticipant.addToExistingRoles(newParticipants.get(user), user, reviewer, author, moderator);
    }


    public String execute() throws Exception {
        // Both refusals happen before any transaction is opened, so nothing needs rolling back.
        if (getReview().getState().isClosedMetaState()) {
            errorMsg = "Cannot edit details of a closed review.";
            worked = false;
            return "ajaxError";
        }
        if (!isFileModifiable()) {
            UserActionManager userActionManager = UserActionManager.getInstance();
            errorMsg = userActionManager.getAction(UserActionManager.ACTION_MOD_FILES).getPermissionViolationMsg();
            worked = false;
            return "ajaxError";
        }

        try {
            beginTx();
            // A plain view request commits the just-opened, unchanged transaction and renders the
            // form.
            if (command == null) {
                commitTx();
                return SUCCESS;
            }
            boolean updated = false;

            if (changed(title, getReview().getName())) {
                log(LogManager.ReviewMutableProperties.TITLE, getReview().getName(), title);
                getReview().setName(title);
                updated = true;
            }
            if (changed(description, getReview().getDescription())) {
                log(LogManager.ReviewMutableProperties.DESCRIPTION, getReview().getDescription(), description);
                getReview().setDescription(description);
                updated = true;
            }
            // A request that omits the flag leaves allowJoin false, so it counts as a change
            // whenever joining is currently on.
            if (getReview().isAllowReviewerToJoin() != allowJoin) {
                log(LogManager.ReviewMutableProperties.ALLOW_JOIN, Boolean.toString(getReview().isAllowReviewerToJoin()), Boolean.toString(allowJoin));
                getReview().setAllowReviewerToJoin(allowJoin);
                updated = true;
            }

            Date dueDate = StringUtil.nullOrEmpty(dueDateString) ? null : ISO8601DateHelper.parseAsTimeZone(dueDateString, this.getTimeZoneForAction());
            Date oldDueDate = getReview().getDueDate();
            // Covers every change: set to null clears an old date, and a new date differs from the
            // old one or from null; both null means no change.
            if (dueDate == null && oldDueDate != null || dueDate != null && !dueDate.equals(oldDueDate)) {
                log(LogManager.ReviewMutableProperties.DUE_DATE, ISO8601DateHelper.toIsoDate(oldDueDate), ISO8601DateHelper.toIsoDate(dueDate));
                getReview().setDueDate(dueDate);
                updated = true;
            }

            // Recomputed on every save, so moving the due date also moves the reminder. For
            // example, reminderDays 2 gives a date two working days before the due date.
            Date reminderDate = (reminderDays == null || dueDate == null) ? null : ISO8601DateHelper.addWorkingDays(dueDate, -reminderDays, this.getTimeZoneForAction());
            Date oldReminderDate = getReview().getReminderDate();
            if (reminderDate == null && oldReminderDate != null || reminderDate != null && !reminderDate.equals(oldReminderDate)) {
                log(LogManager.ReviewMutableProperties.REMINDER_DATE, ISO8601DateHelper.toIsoDate(oldReminderDate), ISO8601DateHelper.toIsoDate(reminderDate));
                getReview().setReminderDate(reminderDate);
                updated = true;
            }

            // Without link permission a submitted key is ignored.
            if(hasJiraLinkPermission()) {
                if(changed(jiraIssueKey, getReview().getJiraIssueKey())) {
                    if(StringUtil.nullOrEmpty(jiraIssueKey)) {
                        // clear the value;
                        log(LogManager.ReviewMutableProperties.JIRA_KEY, getReview().getJiraIssueKey(), "");
                        getReview().setJiraIssueKey(null);
                        updated = true;
                    } else {
                        // An invalid key returns before commit, so the finally block rolls back
                        // the earlier field changes made in this request.
                        Pair<JiraIssue, String> result = ajaxJiraIssueHelper.tryGetJiraIssue(jiraIssueKey, getReview());
                        if (result.getFirst() == null) {
                            errorMsg=result.getSecond();
                            worked = false;
                            return "ajaxError";
                        } else {
                            log(LogManager.ReviewMutableProperties.JIRA_KEY, getReview().getJiraIssueKey(), jiraIssueKey);
                            getReview().setJiraIssueKey(jiraIssueKey);
                            updated = true;
                        }
                    }
                }
            }

            // Built from scratch: anyone not put into this map is dropped when setParticipants
            // runs.
            Map<User, ReviewParticipant.ParticipantsRoles> newParticipants = new HashMap<User, ReviewParticipant.ParticipantsRoles>();

            // Defaults to the current author so the author always stays in the map.
            User authorToAdd = getReview().getAuthor();
            if (author >= 0) {
                User newAuthor = CrucibleUserManager.getUserById(author);
                if (!getReview().isAuthor(newAuthor)) {
                    // The old author's message names the new author, so it is sent before the
                    // author is replaced.
                    if (getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), newAuthor, "You have been assigned author of review " + getPermaId());
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), getReview().getAuthor(), "You have been replaced as author of review " + getPermaId() + " by " + newAuthor.getDisplayName());
                    }
                    log(LogManager.ReviewMutableProperties.AUTHOR, getReview().getAuthor().getUsername(), newAuthor.getUsername());
                    updated = true;
                    authorToAdd = newAuthor;
                }
            }
            newParticipants.put(authorToAdd, getTuple(newParticipants, authorToAdd, false, true, false));

            // The current moderator may be null; then the map gets no moderator entry unless a new
            // one is chosen.
            User moderatorToAdd = getReview().getModerator();
            if (moderator >= 0) {
                User newModerator = CrucibleUserManager.getUserById(moderator);
                if (newModerator != null && !getReview().isModerator(newModerator)) {
                    if (getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), newModerator, "You have been made moderator of review " + getPermaId());
                        if (getReview().getModerator() != null) {
                            notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), getReview().getModerator(), "You have been replaced as moderator of review " + getPermaId() + " by " + newModerator.getDisplayName());
                        }
                    }
                    log(LogManager.ReviewMutableProperties.MODERATOR, getReview().getModerator() == null ? null : getReview().getModerator().getUsername(), newModerator.getUsername());
                    updated = true;
                    moderatorToAdd = newModerator;
                }
            }
            if (moderatorToAdd != null) {
                newParticipants.put(moderatorToAdd, getTuple(newParticipants, moderatorToAdd, false, false, true));
            }

            // Copy of the current reviewers, used both for removal and later to tell which
            // selected ids are new additions.
            Set<User> reviewers = new HashSet<User>(getReview().getReviewers());
            for (User user : reviewers) {
                // A deselected reviewer is simply left out of the map; if they are also author or
                // moderator, that entry stays without the reviewer role.
                if (!selectedReviewers.contains(user.getId())) {
                    updated = true;

                    LogManager.logReviewReviewerRemove(getReview(), getCurrentUser(), user, getReview().getState().isReviewState());
                    if (getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), user, "You have been removed as a reviewer in review " + getPermaId());
                    }
                } else if (!newParticipants.containsKey(user)) {
                    newParticipants.put(user, new ReviewParticipant.ParticipantsRoles(user, true, false, false));
                }

            }
            // When a new project was submitted, its allowed-reviewer list is the one checked.
            Project reviewersProject = project != null ? project : getReview().getProject();
            for (int reviewer : selectedReviewers) {
                User user = CrucibleUserManager.getUserById(reviewer);
                if (!reviewers.contains(user)) {
                    // check if the user is allowed to be added to the review, as 
                    // set in the list of allowed reviewers of the project. If the
                    // list is empty we assume that all users can be added.
                    if (reviewersProject.getAllowedReviewers().isEmpty() || reviewersProject.getAllowedReviewers().contains(user)) {
                        if (!newParticipants.containsKey(user)) {
                            newParticipants.put(user, new ReviewParticipant.ParticipantsRoles(user, true, false, false));
                        }

                        updated = true;
                        LogManager.logReviewReviewerAdd(getReview(), getCurrentUser(), user, getReview().getState().isReviewState());
                        if (getReview().getState().isReviewState()) {
                            notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), user, "You have been added as a reviewer in " + getPermaId());
                        }
                    } else {
                        // A disallowed user is only logged and skipped; the request still
                        // succeeds.
                        Logs.APP_LOG.warn(String.format("User %s is not in the list of allowed reviewers for project %s and therefore cannot be added to review %s.", user.getUsername(), reviewersProject.getProjKey(), getPermaId()));
                    }
                }
            }

            //finally set the new participants
            getReview().setParticipants(newParticipants);

            // Iterates a copy because removeInviteReviewer changes the review's own invitee set.
            Set<String> invitees = new HashSet<String>(getReview().getInvitees());
            for (String invitee : invitees) {
                if (!inviteReviewers.contains(invitee)) {
                    getReview().removeInviteReviewer(invitee);
                    updated = true;
                    InviteManager.sendUninviteEmail(invitee, getReview());
                    LogManager.logReviewInvitationCancelled(getReview(), getCurrentUser(), invitee);
                }
            }
            for (String address : inviteReviewers) {
                if (!invitees.contains(address)) {
                    // A non-empty message list means the invitation failed; each message is logged
                    // as an error, otherwise the invitation itself is logged.
                    List<String> messages = InviteManager.inviteReviewer(address, getReview(), getCurrentUser());
                    updated = true;
                    for (String message : messages) {
                        LogManager.logReviewReviewerInviteError(getReview(), getCurrentUser(), message);
                    }
                    if (messages.isEmpty()) {
                        LogManager.logReviewInvitation(getReview(), getCurrentUser(), address);
                    }
                }
            }

            // Runs last, so a DbException here returns "ajaxError" and the finally block rolls
            // back every earlier change of this request.
            if (project != null && !project.equals(getReview().getProject())) {
                try {
                    getReview().changeProject(project);
                    updated = true;
                } catch (DbException e) {
                    errorMsg = "Problem getting Reviewers: " + e.getMessage();
                    worked = false;
                    return "ajaxError";
                }
            }

            // The event is published only after commit, so a commit that throws publishes nothing.
            commitTx();

            // publish an update event if anything changed
            if (updated) {
                eventPublisher.publish(new ReviewUpdatedEventImpl(getReview(), getCurrentUserData()));
            }
            return command;
        } finally {
            // Undoes the transaction on every early return or exception; after a commit it has
            // nothing to do.
            rollbackTxIfNotCommited();
        }
    }

}
