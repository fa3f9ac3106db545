package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The actions the current user may perform on a review.
 */
public class Actions {
    public final List<ActionData> actionData;

    public Actions(List<ActionData> actionData) {
        this.actionData = actionData;
    }
}
