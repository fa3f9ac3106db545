/*
 * Holds one immutable edge of the review state graph. State.addTransition builds it with that
 * state as the source, and gives priority 0 when no priority is passed. State.getTransition picks
 * a transition by comparing actionName.
 */
package com.evbevex.crucible.model;

/**
 * A move from one review state to another, made by an action (e.g. "action:approveReview").
 * Higher priority transitions are offered first.
 */
public class StateTransition {
    private final State state;
    private final State nextState;
    private final String actionName;
    private final String displayName;
    private final int priority;

    public StateTransition(State state, State nextState, String actionName, String displayName, int priority) {
        this.state = state;
        this.nextState = nextState;
        this.actionName = actionName;
        this.displayName = displayName;
        this.priority = priority;
    }

    public State getState() {
        return state;
    }

    public State getNextState() {
        return nextState;
    }

    public String getActionName() {
        return actionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPriority() {
        return priority;
    }

    public String toString() {
        // Gives, e.g., "Draft -action:approveReview-> Review". Both states must be non-null, or
        // the getName calls throw.
        return state.getName() + " -" + actionName + "-> " + nextState.getName();
    }
}
