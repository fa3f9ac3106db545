/*
 * Deletes the user named by uname together with its committer mappings, then reruns the inherited
 * list build so the page shows the remaining users along with the outcome message.
 * getNumActiveReviews reports how many reviews match the active-participant filter for that user.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;

public class UserDeleteAction extends UserAdminAction {

    private String uname;
    /**
     * Set by the autowired setter; the deletion and the review count use this field.
     */
    private UserManager userManager;
    private ReviewManager reviewManager;

    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    @Autowired
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        BaseUserAdminAction.assertUserName(uname);
        return super.doDefault();
    }

    public String execute() throws Exception {
        BaseUserAdminAction.assertUserName(uname);
        String result = SUCCESS;
        try {
            boolean userDeleted = userManager.deleteUserAndRemoveCommitterMappings(uname);
            if (userDeleted) {
                addActionMessage("User '" + uname + "' successfully deleted.");
            } else {
                addActionError("User '" + uname + "' was not deleted.");
                // A false return from the manager, with no exception, is reported as an error.
                result = ERROR;
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("Error deleting user", e);
            addActionError("Error deleting user, please refer to logs for further information.");
            result = ERROR;
        }
        // Rebuilds the inherited user list after the delete; its own return value is discarded, so
        // the result reflects only the deletion outcome.
        super.execute();
        return result;
    }

    public int getNumActiveReviews() {
        User user = userManager.getUser(uname);
        ReviewFilters f = new ReviewFilters(user);
        // Null is passed as the second argument, and the count is the size of the returned id
        // collection.
        return reviewManager.getMatchingReviewIds(f.getFilterDefByKey(ReviewFilters.FilterKey.ACTIVE_PARTICIPANT), null).size();
    }
}
