package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.managers.ActionManager;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A review state: its name, the words shown for it, its meta state (draft, open, closed, trash),
 * the transitions out of it, the scripts run on entering it and the roles told when a review
 * enters it. States are built once by {@link StateManager}.
 */
public class State {
    private final String name;
    private final String verbage;
    private final StateManager.States stateType;
    private final StateManager.MetaState metaState;
    private final List<StateTransition> transitions = new ArrayList<StateTransition>();
    private final List<String> entryScripts = new ArrayList<String>();
    private final List<Role> stateChangeNotificationRoles = new ArrayList<Role>();

    public State(String name, String verbage, StateManager.States stateType, StateManager.MetaState metaState) {
        this.name = name;
        this.verbage = verbage;
        this.stateType = stateType;
        this.metaState = metaState;
    }

    public String getName() {
        return name;
    }

    public String getVerbage() {
        return verbage;
    }

    public StateManager.States getStateType() {
        return stateType;
    }

    public void addTransition(State nextState, String actionName, String displayName) {
        addTransition(nextState, actionName, displayName, 0);
    }

    public void addTransition(State nextState, String actionName, String displayName, int priority) {
        transitions.add(new StateTransition(this, nextState, actionName, displayName, priority));
    }

    /**
     * @return the transitions out of this state, in the order they were added
     */
    public List<StateTransition> getStateProgressionActions() {
        return Collections.unmodifiableList(transitions);
    }

    /**
     * @return the first transition made by the action, or null if the action leads nowhere from here
     */
    public StateTransition getTransition(String actionName) {
        for (StateTransition transition : transitions) {
            if (transition.getActionName().equals(actionName)) {
                return transition;
            }
        }
        return null;
    }

    /**
     * @param script "name:argument", run by the {@link ActionManager} on entering this state
     */
    public void addEntryScript(String script) {
        entryScripts.add(script);
    }

    public void processEntryScripts(User user, Review review, ActionManager actionManager) throws Exception {
        for (String script : entryScripts) {
            actionManager.runScript(script, review, user);
        }
    }

    public void addStateChangeNotifactionRole(Role role) {
        stateChangeNotificationRoles.add(role);
    }

    public List<Role> getStateChangeNotificationRoles() {
        return Collections.unmodifiableList(stateChangeNotificationRoles);
    }

    public boolean isDeletable() {
        return stateType.isDeletable();
    }

    public boolean isDraftMetaState() {
        return metaState == StateManager.MetaState.DRAFT;
    }

    public boolean isOpenMetaState() {
        return metaState == StateManager.MetaState.OPEN;
    }

    public boolean isClosedMetaState() {
        return metaState == StateManager.MetaState.CLOSED;
    }

    public boolean isTrashMetaState() {
        return metaState == StateManager.MetaState.TRASH;
    }

    public boolean isDraftState() {
        return stateType == StateManager.States.DRAFT_STATE;
    }

    public boolean isReviewState() {
        return stateType == StateManager.States.REVIEW_STATE;
    }

    public boolean isSummarizeState() {
        return stateType == StateManager.States.SUMMARIZE_STATE;
    }

    public boolean isClosedState() {
        return stateType == StateManager.States.CLOSED_STATE;
    }

    public boolean isDeadState() {
        return stateType == StateManager.States.DEAD_STATE;
    }

    public String toString() {
        return name;
    }
}
