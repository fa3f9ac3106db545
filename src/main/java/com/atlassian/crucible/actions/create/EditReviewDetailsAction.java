/*
 * Applies an AJAX edit of a review's details. Setters collect the submitted values, and execute
 * compares each one with the review inside one transaction, logs and applies each difference, then
 * rebuilds the participant map for author, moderator and reviewers. It then syncs invitees, moves
 * the review to a new project when one is given, and publishes an update event after commit if
 * anything changed. Failures set errorMsg and worked to false and return "ajaxError"; isWorked and
 * getErrorMsg report this through AjaxResponse. A null command makes execute commit without
 * applying anything.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.event.ReviewUpdatedEventImpl;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.ISO8601DateHelper;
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

public class EditReviewDetailsAction extends ReviewBaseAction implements AjaxResponse
{
    private String title;
    private Project project;
    private String description;
    /**
     * -1 means no new author was submitted; execute only looks a user up when the value is 0 or
     * more.
     */
    private int author = -1;
    /**
     * Same convention as author: -1 leaves the current moderator in place.
     */
    private int moderator = -1;
    private boolean allowJoin;
    /**
     * Collects ids across setReviewers calls, and duplicates collapse; any current reviewer
     * missing from this set is removed in execute, so an empty submission removes every reviewer.
     */
    private IntSet selectedReviewers = new IntOpenHashSet();
    /**
     * Works like selectedReviewers for email invitees: current invitees absent here are uninvited.
     */
    private Set<String> inviteReviewers = new HashSet<String>();

    private String dueDateString;
    private Integer reminderDays;
    private String jiraIssueKey;

    /**
     * Null means the request only displays the form; execute commits without changes and returns
     * "success". Otherwise this value is returned as the result name.
     */
    private String command;
    private String errorMsg = "";
    private boolean worked = true;

    @Resource protected SPIUtils spiUtils;
    @Resource protected NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager)
    {
        this.notificationManager = notificationManager;
    }


//
//  Access methods
//========================================================================================================
    @Override
    public boolean isWorked()
    {
        return worked;
    }

    @Override
    public String getErrorMsg()
    {
        return errorMsg;
    }

    protected void log(LogManager.ReviewMutableProperties property, String oldValue, String newValue)
    {
        LogManager.logReviewPropertyChanged(property, getReview(), getCurrentUser(),
                oldValue, newValue);
    }

    /**
     * The display getters read from the stored review, not from the submitted fields, so the form
     * shows current values.
     */
    public String getTitle()
    {
        return getReview().getName();
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }

    /**
     * When no project key is set, project stays null; the review then stays in its project, and
     * reviewer checks use the review's own project.
     */
    public void setProjectKey(String projectKey)
    {
        this.project = projectManager.getProjectByKey(projectKey);
    }

    @Override
    public Project getProject()
    {
        return this.project;
    }

    public String getDescription()
    {
        return getReview().getDescription();
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public User getIterationAuthor()
    {
        return getReview().getAuthor();
    }

    public void setNewAuthor(final int author)
    {
        this.author = author;
    }

    public User getIterationModerator()
    {
        return getReview().getModerator();
    }

    public void setNewModerator(final int moderator)
    {
        this.moderator = moderator;
    }

    public void setReviewers(int[] vals)
    {
        for (int v : vals)
        {
            selectedReviewers.add(v);
        }
    }

    public void setInvitees(String[] vals)
    {
        inviteReviewers.addAll(Arrays.asList(vals));
    }

    public boolean isAllowJoin()
    {
        return getReview().isAllowReviewerToJoin();
    }

    public void setAllowJoin(boolean allowJoin)
    {
        this.allowJoin = allowJoin;
    }

    /**
     * Only stores the raw text; parsing happens in execute with the action's time zone, so the
     * declared exception is not raised here.
     */
    public void setDueDateString(final String s) throws ISO8601DateHelper.InvalidDateException
    {
        dueDateString = s;
    }

    public void setReminderDays(final Integer reminderDays)
    {
        this.reminderDays = reminderDays;
    }

    public void setJiraIssueKey(final String jiraIssueKey)
    {
        this.jiraIssueKey = jiraIssueKey;
    }

    public Set<String> getInviteReviewers() throws DbException
    {
        return getReview().getInvitees();
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * Null and empty strings count as equal, so an empty submitted title against a null stored
     * name is no change.
     */
    private boolean changed(String newVal, String currentVal)
    {
        return !StringUtil.equalsWithNullsAsEmpty(newVal, currentVal);
    }

    /**
     * Merges the new roles into any entry already in the map for that user, so one person who is
     * both author and moderator ends up with a single entry holding both roles.
     */
    private ReviewParticipant.ParticipantsRoles getTuple(Map<User, ReviewParticipant.ParticipantsRoles> newParticipants, User user, boolean reviewer, boolean author, boolean moderator)
    {
        return ReviewParticipant.addToExistingRoles(newParticipants.get(user), user, reviewer, author, moderator);
    }

    @Override
    public String execute() throws Exception
    {
        Review review = getReview();
        // Closed reviews are rejected before a transaction is opened.
        if (review.getState().isClosedMetaState())
        {
            errorMsg = "Cannot edit details of a closed review.";
            worked = false;
            return "ajaxError";
        }

        if (!isFileModifiable())
        {
            final UserActionManager userActionManager = UserActionManager.getInstance();
            errorMsg = userActionManager.getAction(UserActionManager.ACTION_MOD_FILES).getPermissionViolationMsg();
            worked = false;
            return "ajaxError";
        }

        try
        {
            beginTx();

            // A display-only request still opens and commits a transaction.
            if (command == null)
            {
                commitTx();
                return "success";
            }

            boolean updated = false;
            // The snapshot is taken before any change so the published event carries the review's
            // earlier state.
            ReviewData oldReviewData = spiUtils.createReviewData(review);
            if (changed(title, review.getName()))
            {
                log(LogManager.ReviewMutableProperties.TITLE, review.getName(), title);
                review.setName(title);
                updated = true;
            }

            if (changed(description, review.getDescription()))
            {
                log(LogManager.ReviewMutableProperties.DESCRIPTION, review.getDescription(), description);
                review.setDescription(description);
                updated = true;
            }

            // allowJoin defaults to false, so a request that omits it turns joining off if it was
            // on.
            if (review.isAllowReviewerToJoin() != allowJoin)
            {
                log(LogManager.ReviewMutableProperties.ALLOW_JOIN,
                        Boolean.toString(review.isAllowReviewerToJoin()),
                        Boolean.toString(allowJoin));
                review.setAllowReviewerToJoin(allowJoin);
                updated = true;
            }

            // An empty or absent string clears the due date; otherwise the text is parsed as ISO
            // 8601 in the action's time zone.
            final Date dueDate = (StringUtil.nullOrEmpty(dueDateString)) ? null : ISO8601DateHelper.parseAsTimeZone(dueDateString, getTimeZoneForAction());
            final Date oldDueDate = review.getDueDate();
            // Handles null on both sides; calling equals alone would fail when the new due date is
            // null.
            if ((dueDate == null && oldDueDate != null) ||
                    (dueDate != null && !dueDate.equals(oldDueDate)))
            {
                log(LogManager.ReviewMutableProperties.DUE_DATE,
                        ISO8601DateHelper.toIsoDate(oldDueDate),
                        ISO8601DateHelper.toIsoDate(dueDate));
                review.setDueDate(dueDate);
                updated = true;
            }

            // reminderDays is negated to count back from the due date, so 3 passes -3 to
            // addWorkingDays. With no due date or no reminderDays the reminder becomes null, so
            // clearing the due date also clears the reminder.
            final Date reminderDate = (reminderDays == null || dueDate == null) ? null :
                    ISO8601DateHelper.addWorkingDays(dueDate, -reminderDays, getTimeZoneForAction());
            final Date oldReminderDate = review.getReminderDate();
            if ((reminderDate == null && oldReminderDate != null) ||
                    (reminderDate != null && !reminderDate.equals(oldReminderDate)))
            {
                log(LogManager.ReviewMutableProperties.REMINDER_DATE,
                        ISO8601DateHelper.toIsoDate(oldReminderDate),
                        ISO8601DateHelper.toIsoDate(reminderDate));
                review.setReminderDate(reminderDate);
                updated = true;
            }

            // Users without link permission have any submitted key ignored.
            if (hasJiraLinkPermission() && changed(jiraIssueKey, review.getJiraIssueKey()))
            {
                if (StringUtil.nullOrEmpty(jiraIssueKey))
                {
                    log(LogManager.ReviewMutableProperties.JIRA_KEY,
                            review.getJiraIssueKey(),
                            "");
                    review.setJiraIssueKey(null);
                    updated = true;
                }
                else
                {
                    try
                    {
                        // The key is stored only when the lookup returns a non-null result;
                        // otherwise the link is left unchanged and updated is not set.
                        if (jiraIssueService.getJiraIssueAggregateExceptions(jiraIssueKey, getQueryContext()) != null)
                        {
                            log(LogManager.ReviewMutableProperties.JIRA_KEY,
                                    review.getJiraIssueKey(),
                                    jiraIssueKey);
                            review.setJiraIssueKey(jiraIssueKey);
                            updated = true;
                        }


                    }
                    catch (RemoteJiraException e)
                    {
                        // Returns without committing, so edits already made in this request are
                        // left to the finally block.
                        errorMsg = e.getMessage();
                        worked = false;
                        return "ajaxError";
                    }
                }
            }
            Map<User, ReviewParticipant.ParticipantsRoles> newParticipants = new HashMap<User, ReviewParticipant.ParticipantsRoles>();

            // Starts from the current author so the author keeps a participant entry when no valid
            // change is submitted.
            User authorToAdd = review.getAuthor();
            if (author >= 0)
            {
                final User newAuthor = userManager.getActiveUser(author);
                // An inactive or unknown id, or the current author, leaves the author unchanged.
                if (newAuthor != null && !review.isAuthor(newAuthor))
                {
                    // Notifications go out only while the review is in a review state; the log
                    // entry is always written.
                    if (review.getState().isReviewState())
                    {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), newAuthor,
                                "You have been assigned author of review " + getPermaId());
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), review.getAuthor(),
                                "You have been replaced as author of review " + getPermaId() + " by " + newAuthor.getDisplayName());
                    }
                    log(LogManager.ReviewMutableProperties.AUTHOR,
                            review.getAuthor().getUsername(),
                            newAuthor.getUsername());
                    updated = true;
                    // The new author is not set directly on the review; the role reaches it
                    // through newParticipants in setParticipants.
                    authorToAdd = newAuthor;
                }
            }

            if (authorToAdd != null)
            {
                newParticipants.put(authorToAdd, getTuple(newParticipants, authorToAdd, false, true, false));
            }


            User moderatorToAdd = review.getModerator();
            if (moderator >= 0)
            {
                final User newModerator = userManager.getActiveUser(moderator);
                if (newModerator != null && !review.isModerator(newModerator))
                {
                    if (review.getState().isReviewState())
                    {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), newModerator,
                                "You have been made moderator of review " + getPermaId());
                        // A review may have no moderator yet; then only the new one is notified
                        // and the log records null as the old value.
                        if (review.getModerator() != null)
                        {
                            notificationManager.noteGeneralMsg(review, getCurrentUser(), review.getModerator(),
                                    "You have been replaced as moderator of review " + getPermaId() + " by " + newModerator.getDisplayName());
                        }
                    }
                    log(LogManager.ReviewMutableProperties.MODERATOR,
                            review.getModerator() == null ? null : review.getModerator().getUsername(),
                            newModerator.getUsername());
                    updated = true;
                    moderatorToAdd = newModerator;
                }
            }

            if (moderatorToAdd != null)
            {
                // If the moderator is the same user as the author, getTuple adds the moderator
                // role to that user's existing entry.
                newParticipants.put(moderatorToAdd, getTuple(newParticipants, moderatorToAdd, false, false, true));
            }


            // Remove reviewers
            Set<User> reviewers = new HashSet<User>(review.getReviewers());
            // Iterates over a copy of the current reviewers, and later uses it to tell which
            // selected ids are new; deselected reviewers are simply not put into newParticipants.
            for (User user : reviewers)
            {
                if (!selectedReviewers.contains(user.getId()))
                {
                    updated = true;
                    LogManager.logReviewReviewerRemove(review, getCurrentUser(), user, review.getState().isReviewState());
                    if (review.getState().isReviewState())
                    {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), user,
                                "You have been removed as a reviewer in review " + getPermaId());
                    }
                }
                else
                {
                    // An existing author or moderator entry for this user is left as it is.
                    if (!newParticipants.containsKey(user))
                    {
                        newParticipants.put(user,new ReviewParticipant.ParticipantsRoles(user, true, false, false));
                    }
                }
            }

            // Add new reviewers
            Project reviewersProject = project != null ? project : review.getProject();
            for (int reviewer : selectedReviewers)
            {
                // Only ids not already among the current reviewers are added, logged and notified.
                User user = userManager.getUserById(reviewer);
                if (!reviewers.contains(user))
                {
                    // A user not allowed as a reviewer for the project is only logged as a
                    // warning, and updated is not set.
                    if (projectManager.isAllowedReviewer(reviewersProject, user))
                    {
                        if (!newParticipants.containsKey(user))
                        {
                            newParticipants.put(user,new ReviewParticipant.ParticipantsRoles(user, true, false, false));
                        }

                        updated = true;
                        LogManager.logReviewReviewerAdd(review, getCurrentUser(), user, review.getState().isReviewState());
                        if (review.getState().isReviewState())
                        {
                            notificationManager.noteGeneralMsg(review, getCurrentUser(), user,
                                    "You have been added as a reviewer in " + getPermaId());
                        }
                    }
                    else
                        Logs.APP_LOG.warn(String.format("User %s is not in the list of allowed reviewers for project %s and therefore cannot be added to review %s.",
                                user.getUsername(), reviewersProject.getProjKey(), getPermaId()));
                }
            }

            // Replaces the whole participant set at once; anyone missing from the map, such as a
            // removed reviewer or a replaced author, is no longer a participant.
            review.setParticipants(newParticipants);

            // A copy of the invitees, so removing entries inside the loop does not disturb the
            // iteration, and so new addresses can be found afterwards.
            Set<String> invitees = new HashSet<String>(review.getInvitees());
            // Remove invitees
            for (String reflectiveName : invitees)
            {
                if (!inviteReviewers.contains(reflectiveName))
                {
                    review.removeInviteReviewer(reflectiveName);
                    updated = true;
                    InviteManager.sendUninviteEmail(reflectiveName, review);
                    LogManager.logReviewInvitationCancelled(review, getCurrentUser(), reflectiveName);
                }
            }

            // Add new invitees
            for (String toAddress : inviteReviewers)
            {
                if (!invitees.contains(toAddress))
                {
                    // Returned messages are errors: each is logged, and the invitation itself is
                    // logged only when the list is empty; updated is set either way.
                    List<String> messages = InviteManager.inviteReviewer(toAddress, review, getCurrentUser());
                    updated = true;
                    for (String message: messages)
                    {
                        LogManager.logReviewReviewerInviteError(review, getCurrentUser(), message);
                    }
                    if (messages.isEmpty())
                    {
                        LogManager.logReviewInvitation(review, getCurrentUser(), toAddress);
                    }

                }
            }

            // Only move the review when a different project was given
            if (project != null && !project.equals(review.getProject()))
            {
                try
                {
                    // A failed move returns "ajaxError" before commit, like the issue-key failure
                    // above.
                    projectManager.moveReviewToProject(review, project);
                    updated = true;
                }
                catch (DbException e)
                {
                    errorMsg = "Problem moving review to new project: " + e.getMessage();
                    worked = false;
                    return "ajaxError";
                }
            }
            // The event is published only after a successful commit, so a failed commit sends
            // nothing.
            commitTx();

            if (updated)
            {
                eventPublisher.publish(new ReviewUpdatedEventImpl(review.getPermId(), getCurrentUserData(), oldReviewData));
            }
            return command;
        }
        finally
        {
            rollbackTxIfNotCommited();
        }
    }
}
