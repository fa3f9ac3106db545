package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The state transitions the current user may perform on a review.
 */
public class Transitions {
    public final List<ActionData> transitionData;

    public Transitions(List<ActionData> transitionData) {
        this.transitionData = transitionData;
    }
}
