package com.atlassian.crucible.actions;

/**
 * An AJAX response that also carries one number, e.g. the new count of a review's comments.
 */
public interface SimpleAjaxResponse extends AjaxResponse {
    int getValue();
}
