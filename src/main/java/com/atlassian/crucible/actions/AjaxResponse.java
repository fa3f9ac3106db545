package com.atlassian.crucible.actions;

/**
 * An action whose result is written as JSON: it says whether the request worked and, if not, why.
 */
public interface AjaxResponse {
    boolean isWorked();

    String getErrorMsg();
}
