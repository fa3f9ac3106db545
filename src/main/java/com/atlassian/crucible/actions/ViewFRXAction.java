package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

/**
 * Shows one file of a review: the display options of the diff come from the request (fromRev,
 * showAnnotation, u = lines of context, ignore_BL/ignore_b/ignore_w = ignore blank lines, blanks,
 * whitespace).
 */
public class ViewFRXAction extends ReviewBaseAction {
    private Integer fromRev;
    private boolean showAnnotation;
    private Integer u;
    private boolean ignore_BL = true;
    private boolean ignore_b;
    private boolean ignore_w;

    public Integer getFromRev() {
        return fromRev;
    }

    public void setFromRev(Integer fromRev) {
        this.fromRev = fromRev;
    }

    public boolean isShowAnnotation() {
        return showAnnotation;
    }

    public void setShowAnnotation(boolean showAnnotation) {
        this.showAnnotation = showAnnotation;
    }

    /**
     * @return the lines of context asked for, otherwise the one of the user's profile
     */
    public int getU() {
        if (u != null) {
            return u;
        }
        UserProfile profile = UserProfileManager.DEFAULT_PROFILE;
        if (getCurrentUser() != null) {
            try {
                profile = userProfileManager.getProfile(getCurrentUser().getUsername());
            } catch (DbException e) {
                Logs.APP_LOG.warn("DbException: " + e.getMessage(), e);
            }
        }
        return profile.getContext();
    }

    public void setU(Integer u) {
        this.u = u;
    }

    public boolean isIgnore_BL() {
        return ignore_BL;
    }

    public void setIgnore_BL(boolean ignore_BL) {
        this.ignore_BL = ignore_BL;
    }

    public boolean isIgnore_b() {
        return ignore_b;
    }

    public void setIgnore_b(boolean ignore_b) {
        this.ignore_b = ignore_b;
    }

    public boolean isIgnore_w() {
        return ignore_w;
    }

    public void setIgnore_w(boolean ignore_w) {
        this.ignore_w = ignore_w;
    }
}
