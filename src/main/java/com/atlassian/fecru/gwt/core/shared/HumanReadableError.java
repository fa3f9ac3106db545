package com.atlassian.fecru.gwt.core.shared;

/**
 * An error whose message can be shown to the user as it is.
 */
public interface HumanReadableError {
    String getHumanReadableError();
}
