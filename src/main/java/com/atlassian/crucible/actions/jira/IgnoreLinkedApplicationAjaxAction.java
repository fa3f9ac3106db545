/*
 * Lets the effective user mark one application link as ignored, or clear the ignore flag on all of
 * their links, and returns the outcome as an AJAX response. execute parses the appLinkId
 * parameter, resolves the link and sets the ignore flag on the user's record for it inside a
 * transaction. clearAll resets each of the user's records in its own transaction. Failures go
 * through error, which fills errorMsg and sets worked to false.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.UserAppLink;
import com.evbevex.crucible.model.managers.UserAppLinkManager;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.Resource;

public class IgnoreLinkedApplicationAjaxAction extends BaseAction implements AjaxResponse {
    @Resource
    private UserAppLinkManager userAppLinkManager;
    @Resource
    private ApplicationLinkService applicationLinkService;

    private String appLinkId;
    /**
     * Starts true, and only error sets it to false.
     */
    private boolean worked = true;
    private String errorMsg;

    @Override
    public String execute() throws Exception {
        final User user = effectiveUserProvider.getEffectiveUser();
        // An anonymous request ends with SUCCESS and changes nothing, while clearAll reports the
        // same case as an error.
        if (user == null) {
            return SUCCESS;
        }

        final ApplicationId id;
        try {
            // An id the ApplicationId constructor rejects becomes an error response instead of an
            // exception.
            id = new ApplicationId(appLinkId);
        } catch (IllegalArgumentException e) {
            return error("Invalid appLinkId parameter: " + e.getMessage());
        }

        final ApplicationLink applicationLink = applicationLinkService.getApplicationLink(id);
        if (applicationLink == null) {
            return error("No application link with id " + id + " exists.");
        }

        try {
            beginTx();
            // getOrCreateUserAppLink creates the user's record on the first ignore, so a user with
            // no record still ends up flagged.
            userAppLinkManager.getOrCreateUserAppLink(user, applicationLink).setIgnore(true);
            commitTx();
        } finally {
            // In the finally block so the transaction is dealt with even when the update throws
            // before commitTx.
            rollbackTxIfNotCommited();
        }

        return SUCCESS;
    }

    public String clearAll() throws Exception {
        final User user = effectiveUserProvider.getEffectiveUser();
        if (user == null) {
            return error("Can't clear ignore flags for anonymous user.");
        }

        //clear the ignore flag on every app link of the user, one transaction each
        for (final UserAppLink link : userAppLinkManager.getUserAppLinks(user)) {
            // Each link gets its own transaction, so if one link fails the loop stops but the
            // links cleared before it stay cleared.
            try {
                beginTx();
                link.setIgnore(false);
                commitTx();
            } finally {
                rollbackTxIfNotCommited();
            }
        }

        return SUCCESS;
    }


    //---------------------------- Get & set ------------------------------------------------------

    public void setAppLinkId(final String appLinkId) {
        this.appLinkId = appLinkId;
    }

    @SuppressWarnings("unused")
    public String getAppLinkId() {
        return appLinkId;
    }

    public void setWorked(final boolean worked) {
        this.worked = worked;
    }

    public boolean isWorked() {
        return worked;
    }

    public void setErrorMsg(final String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns ERROR so callers can write return error(message).
     */
    protected String error(final String message) {
        setErrorMsg(message);
        setWorked(false);
        Logs.APP_LOG.debug(message);
        return ERROR;
    }
}
