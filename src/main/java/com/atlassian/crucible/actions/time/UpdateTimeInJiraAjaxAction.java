/*
 * Lets a review participant log review time against the review's linked JIRA issue. doDefault
 * fills the form. It checks that the user participates and that the review has an issue, then
 * formats the time already submitted and suggests the remainder. execute validates the issue key
 * and entered duration and fetches the issue. handleIssueFound then logs the work remotely and
 * adds the duration to the participant's stored total in a transaction. Outcomes are reported
 * through errorMsg and worked, which error() sets together, with credential failures also
 * collected in credentialsRequiredMessages.
 */
package com.atlassian.crucible.actions.time;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.actions.jira.JiraBaseAjaxAction;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;

public class UpdateTimeInJiraAjaxAction extends JiraBaseAjaxAction {

    private String timeSpent;
    private String timeSubmitted;
    private String timeToSubmit;
    private String comment;
    private boolean updateEstimate;
    private String newEstimate;

    private String issueKey;

    /**
     * Returned when JIRA needs the user to authenticate before work can be logged.
     */
    private static final String CREDENTIALS_REQUIRED_MESSAGE = "You don't have an active authenticated session on the JIRA server.";

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        if (getReviewDO().getParticipant() == null) {
            errorMsg = "User is not a participant in the review, and may not submit time to JIRA";
            return "error";
        }
        if (getReviewDO().getJiraIssueKey() == null) {
            errorMsg = "Review is not linked to a JIRA issue";
            return "error";
        }

        issueKey = getReviewDO().getJiraIssueKey();
        // Stored times are milliseconds, with null treated as 0. Example: spent 5,400,000 ms is 90
        // minutes and submitted 1,800,000 ms is 30 minutes, so 60 minutes is suggested.
        long timeSpentMins = nullSafe(getReviewDO().getParticipant().getTimeSpent()) / 60000;
        long timeSubmittedMins = nullSafe(getReviewDO().getParticipant().getTimeSubmitted()) / 60000;
        // timeSubmitted stays null when nothing has been submitted yet.
        if (timeSubmittedMins > 0)
            timeSubmitted = DateHelper.formatDurationMinutes(timeSubmittedMins);
        // Math.max clamps to zero when more time was submitted than was spent.
        timeToSubmit = DateHelper.formatDurationMinutes(Math.max(timeSpentMins - timeSubmittedMins, 0));

        worked = true;
        return "success";
    }

    @Override
    public String execute() throws Exception {
        // This local shadows the field, so execute always uses the review's own issue key rather
        // than anything set through setIssueKey.
        String issueKey = getReviewDO().getJiraIssueKey();

        if (StringUtil.nullOrEmpty(issueKey))
            return error(String.format("Review %s does not have a linked JIRA issue", getReviewDO().getReview().getPermaId()));

        if (StringUtil.nullOrEmpty(timeToSubmit))
            return error("Please enter the amount of time to submit");

        // A null result becomes 0 through nullSafe, so it is rejected together with zero and
        // negative durations.
        Long mins = DateHelper.getDurationMinutes(timeToSubmit);

        if (nullSafe(mins) <= 0)
            return error(String.format("\"%s\" can not be submitted, please enter a positive duration. For example: 45m", timeToSubmit));

        final JiraIssue issue = getIssue(issueKey);

        if (issue != null) {
            return handleIssueFound(issue);
        }

        // No issue was returned; worked reflects whether any credentials messages were collected,
        // and errorMsg is not set here.
        worked = credentialsRequiredMessages.isEmpty();
        return "error";
    }

    private String handleIssueFound(JiraIssue issue) {
        try {
            // Work is logged remotely first, and the local total is updated only if that call
            // succeeds, so any failure leaves the stored total unchanged.
            issue.logWork(timeToSubmit, Calendar.getInstance(), comment, updateEstimate, newEstimate);
            long timeSubmittedMs = nullSafe(getReviewDO().getParticipant().getTimeSubmitted());
            // Adds the entered duration to the previous total, e.g. 1,800,000 ms plus "45m"
            // (2,700,000 ms) gives 4,500,000 ms.
            timeSubmittedMs += DateHelper.getDurationMilliseconds(timeToSubmit);

            try {
                beginTx();
                getReviewDO().getParticipant().setTimeSubmitted(timeSubmittedMs);
                timeSubmitted = DateHelper.formatDurationMilliseconds(timeSubmittedMs);
                commitTx();
            } finally {
                // Rolls back if setting the total or committing fails, while the remote work log
                // has already been recorded.
                rollbackTxIfNotCommited();
            }

            worked = true;
            return "success";
        } catch (NotPermittedException npe) {
            return error("You don't have permission to log work on this issue: " + npe.getMessage());
        } catch (CredentialsRequiredException cre) {
            ApplicationLink appLink = issue != null ? issue.getJiraServer().getApplicationLink() : null;
            // Records the application link and authorisation URI so the client can prompt the user
            // to authenticate.
            credentialsRequiredMessages.add(new CredentialsRequiredMessage(appLink, cre.getMessage(), cre.getAuthorisationURI()));
            return error(CREDENTIALS_REQUIRED_MESSAGE);
        } catch (RemoteJiraException rje) {
            return error("JIRA failed to log your work: " + rje.getMessage());
        } catch (IOException ioe) {
            return error("Communication error: " + ioe.getMessage());
        }
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    private String error(String message) {
        errorMsg = message;
        worked = false;
        return "error";
    }

    /**
     * Maps a missing stored duration to zero so the arithmetic above cannot fail on null.
     */
    private long nullSafe(Long n) {
        return n == null ? 0 : n;
    }

    public String getIssueUrl() {
        return getReviewDO().getJiraIssueUrl();
    }

    public String getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }

    public String getTimeSubmitted() {
        return timeSubmitted;
    }

    public void setTimeSubmitted(String timeSubmitted) {
        this.timeSubmitted = timeSubmitted;
    }

    public String getTimeToSubmit() {
        return timeToSubmit;
    }

    public void setTimeToSubmit(String timeToSubmit) {
        this.timeToSubmit = timeToSubmit;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUpdateEstimate(boolean updateEstimate) {
        this.updateEstimate = updateEstimate;
    }

    public void setNewEstimate(String newEstimate) {
        this.newEstimate = newEstimate;
    }

}
