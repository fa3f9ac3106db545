/*
 * Loads and saves the signed-in user's review email notification preferences through the user
 * profile manager. doDefault copies the stored profile into the form fields so the page can show
 * them, and execute writes the submitted fields back onto the profile and stores it under the
 * username. Both take the user from TotalityFilter, fill in the email shown on the page and the
 * change-password setting, and return "error" with an action error when there is no user. The
 * "notify my actions" checkbox is held inverted in the profile as a "don't send me my
 * notifications" flag.
 */
package com.atlassian.crucible.actions.profile;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.profile.actions.AbstractProfileAction;

/**
 * Action dealing with updating User notification preferences
 *
 */
public class EditCruciblePrefsAction extends AbstractProfileAction {

    //the web form fields
    private Integer notifyStateChange;
    /**
     * These settings are boxed Integers, so a parameter missing from the request leaves null, and
     * execute passes that null to the profile unchanged.
     */
    private Integer notifyComment;
    private Integer notifyReply;
    private Integer notifyGeneral;
    private Integer notifyComplete;
    private Integer notifyUncomplete;
    /**
     * Plain booleans default to false, so an unticked checkbox that sends no parameter saves as
     * false.
     */
    private boolean uncompleteOnDefect;
    private boolean uncompleteOnRevisionAdded;
    private boolean notifyMyActions;
    private String email;

    private TxHelper txHelper = new TxHelper();

    public Integer getNotifyStateChange() {
        return notifyStateChange;
    }

    public void setNotifyStateChange(Integer notifyStateChange) {
        this.notifyStateChange = notifyStateChange;
    }

    public Integer getNotifyUncomplete() {
        return notifyUncomplete;
    }

    public void setNotifyUncomplete(Integer notifyUncomplete) {
        this.notifyUncomplete = notifyUncomplete;
    }

    public boolean isUncompleteOnDefect() {
        return uncompleteOnDefect;
    }

    public void setUncompleteOnDefect(boolean uncompleteOnDefect) {
        this.uncompleteOnDefect = uncompleteOnDefect;
    }

    public boolean isUncompleteOnRevisionAdded() {
        return uncompleteOnRevisionAdded;
    }

    public void setUncompleteOnRevisionAdded(boolean uncompleteOnRevisionAdded) {
        this.uncompleteOnRevisionAdded = uncompleteOnRevisionAdded;
    }

    public Integer getNotifyComment() {
        return notifyComment;
    }

    public void setNotifyComment(Integer notifyComment) {
        this.notifyComment = notifyComment;
    }

    public Integer getNotifyReply() {
        return notifyReply;
    }

    public void setNotifyReply(Integer notifyReply) {
        this.notifyReply = notifyReply;
    }

    public Integer getNotifyGeneral() {
        return notifyGeneral;
    }

    public void setNotifyGeneral(Integer notifyGeneral) {
        this.notifyGeneral = notifyGeneral;
    }

    public Integer getNotifyComplete() {
        return notifyComplete;
    }

    public void setNotifyComplete(Integer notifyComplete) {
        this.notifyComplete = notifyComplete;
    }

    public boolean isNotifyMyActions() {
        return notifyMyActions;
    }

    public void setNotifyMyActions(boolean notifyMyActions) {
        this.notifyMyActions = notifyMyActions;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String execute() throws Exception {
        User user = getCurrentUser();
        if (user != null) {
            // The email is read here as well as in doDefault so the page rendered after a save can
            // still show it.
            email = user.getEmail();
            configChangePasswordEnabled(user.getUsername());
            // Only the notification settings below are changed on the fetched profile before it is
            // written back.
            UserProfile profile = userProfileManager.getProfile(user.getUsername());
            profile.setCommentEmailNotification(notifyComment);
            profile.setReplyEmailNotification(notifyReply);
            profile.setCompleteEmailNotification(notifyComplete);
            profile.setGeneralEmailNotification(notifyGeneral);
            profile.setStateChangeEmailNotification(notifyStateChange);
            profile.setAutoUncompleteEmailNotification(notifyUncomplete);
            profile.setUncompleteOnDefect(uncompleteOnDefect);
            profile.setUncompleteOnRevisionAdded(uncompleteOnRevisionAdded);
            // Inverted on save: a ticked box gives notifyMyActions true, which stores
            // dontSendMeMyNotifications as false.
            profile.setDontSendMeMyNotifications(!notifyMyActions);
            // The profile is stored only after every setter has run, so the settings go out in a
            // single write under the username.
            userProfileManager.setProfile(user.getUsername(), profile);
            return "success";
        } else {
            // With no current user nothing is read or written, and the page gets this error
            // message.
            addActionError("Couldn't load user details");
            return "error";
        }
    }

    /**
     * Marked as not needing a security token; it only reads the profile into the form fields for
     * display and saves nothing.
     */
    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        User user = getCurrentUser();
        if (user != null) {
            email = user.getEmail();
            configChangePasswordEnabled(user.getUsername());
            UserProfile profile = userProfileManager.getProfile(user.getUsername());
            notifyComment = profile.getCommentEmailNotification();
            notifyReply = profile.getReplyEmailNotification();
            notifyComplete = profile.getCompleteEmailNotification();
            notifyGeneral = profile.getGeneralEmailNotification();
            notifyStateChange = profile.getStateChangeEmailNotification();
            notifyUncomplete = profile.getAutoUncompleteEmailNotification();
            uncompleteOnDefect = profile.getUncompleteOnDefect();
            uncompleteOnRevisionAdded = profile.getUncompleteOnRevisionAdded();
            // The inverse of the flip in execute, so the checkbox shows the stored value the same
            // way it was saved.
            notifyMyActions = !profile.getDontSendMeMyNotifications();
            // The profile is also kept on the inherited profile field for the view to use.
            this.profile = profile;
            return "success";
        } else {
            addActionError("Couldn't load user details");
            return "error";
        }
    }

    private User getCurrentUser() {
        return TotalityFilter.getCurrentUser();
    }

}
