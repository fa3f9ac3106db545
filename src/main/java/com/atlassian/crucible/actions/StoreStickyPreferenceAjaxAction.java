/*
 * execute checks the name, takes the session's map or makes a new one, puts the value under the
 * name and stores the map back in the session. worked and errorMsg then form the JSON result.
 */
package com.atlassian.crucible.actions;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Remembers a choice of the "add content" dialog (e.g. attachMethod, specificDiff) for the rest of
 * the session, in a map kept under SESSION_KEY.
 */
public class StoreStickyPreferenceAjaxAction extends BaseAction implements AjaxResponse {
    public static final String SESSION_KEY = StoreStickyPreferenceAjaxAction.class.getName() + ".sticky";

    private String name;
    private String value;
    private String errorMsg;
    private boolean worked = true;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String execute() {
        // Only a null or empty name fails; a name made of spaces is stored as given.
        if (name == null || name.length() == 0) {
            errorMsg = "No preference name given";
            worked = false;
            return ERROR;
        }
        HttpSession session = getRequest().getSession();
        @SuppressWarnings("unchecked")
        Map<String, String> sticky = (Map<String, String>) session.getAttribute(SESSION_KEY);
        if (sticky == null) {
            sticky = new HashMap<String, String>();
        }
        // A second choice under the same name replaces the first.
        sticky.put(name, value);
        // Needed for a newly made map; for an existing one it sets the same map again.
        session.setAttribute(SESSION_KEY, sticky);
        return SUCCESS;
    }

    public boolean isWorked() {
        return worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
