package com.evbevex.fisheye.web.admin.actions.sec;

import com.opensymphony.xwork.ActionSupport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets who may see users' email addresses. The config file has no element for it, so the setting
 * is kept for the life of the running server only.
 */
public class EditEmailVisibilityAction extends ActionSupport {
    public static final int EMAIL_PUBLIC = 0;
    public static final int EMAIL_LOGGED_IN = 1;
    public static final int EMAIL_HIDDEN = 2;

    private static final Map<Integer, String> EMAIL_VISIBILITY_OPTS;
    static {
        Map<Integer, String> opts = new LinkedHashMap<Integer, String>();
        opts.put(EMAIL_PUBLIC, "Public");
        opts.put(EMAIL_LOGGED_IN, "Visible to logged in users only");
        opts.put(EMAIL_HIDDEN, "Hidden");
        EMAIL_VISIBILITY_OPTS = Collections.unmodifiableMap(opts);
    }

    private static volatile Integer emailVisibility = EMAIL_PUBLIC;

    private Integer visibility;

    public static Map<Integer, String> getEmailVisibilityMap() {
        return EMAIL_VISIBILITY_OPTS;
    }

    public static Integer getEmailVisibility() {
        return emailVisibility;
    }

    public void setEmailVisibility(Integer visibility) {
        this.visibility = visibility;
    }

    /**
     * An unknown or missing value leaves the setting unchanged.
     */
    public String execute() throws Exception {
        if (visibility != null && EMAIL_VISIBILITY_OPTS.containsKey(visibility)) {
            emailVisibility = visibility;
        }
        return SUCCESS;
    }
}
