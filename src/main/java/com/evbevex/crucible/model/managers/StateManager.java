/*
 * Builds a fixed review workflow once, when the INSTANCE singleton is created. Each named State is
 * stored under its lower-cased name and tied to a States constant and, optionally, to a MetaState
 * group. Transitions, entry scripts and notification roles are then wired between those states.
 * Name lookups are case-insensitive and fall back to the Unknown state with a logged warning,
 * while type lookups scan the states in insertion order. The maps are filled only by the private
 * constructor, so every later read sees the same set of states.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.data.ReviewData;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.State;
import com.evbevex.fisheye.logging.Logs;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StateManager {

    /**
     * Created eagerly, so setupStates runs the first time this class is initialised.
     */
    public static final StateManager INSTANCE = new StateManager();

    /**
     * Buckets that back the name and state arrays below; a state added with a null MetaState
     * belongs to no bucket.
     */
    public static enum MetaState {DRAFT, OPEN, CLOSED, TRASH}

    /**
     * Pairs each workflow slot with its ReviewData.State; only DEAD_STATE, OPEN_SNIPPET_STATE and
     * CLOSED_SNIPPET_STATE are marked deletable.
     */
    public static enum States {
        NONE_STATE(ReviewData.State.Unknown),
        DRAFT_STATE(ReviewData.State.Draft),
        APPROVAL_STATE(ReviewData.State.Approval),
        REVIEW_STATE(ReviewData.State.Review),
        SUMMARIZE_STATE(ReviewData.State.Summarize),
        CLOSED_STATE(ReviewData.State.Closed),
        DEAD_STATE(ReviewData.State.Dead, true),
        REJECTED_STATE(ReviewData.State.Rejected),
        OPEN_SNIPPET_STATE(ReviewData.State.OpenSnippet, true),
        CLOSED_SNIPPET_STATE(ReviewData.State.ClosedSnippet, true);

        private boolean deletable;
        private ReviewData.State reviewDataState;

        /**
         * Shorthand that makes the constant not deletable.
         */
        States(ReviewData.State reviewDataState) {
            this(reviewDataState, false);
        }

        States(ReviewData.State reviewDataState, boolean deletable) {
            this.deletable = deletable;
            this.reviewDataState = reviewDataState;
        }

        public boolean isDeletable() {
            return deletable;
        }

        public ReviewData.State getReviewDataState() {
            return reviewDataState;
        }
    }


    /**
     * Keyed by the name lower-cased with Locale.US; insertion order is kept so iteration starts at
     * Draft.
     */
    private LinkedHashMap<String, State> states = new LinkedHashMap<String, State>();

    /**
     * Values are the names in their original case, in the order the states were added.
     */
    private Map<MetaState, Set<String>> metaGroups = new EnumMap<MetaState, Set<String>>(MetaState.class);

    /**
     * Fallback returned by getStateByName for any name that is not registered.
     */
    private State unknown;


    private StateManager() {
        setupStates();
    }

    /**
     * All states must be created before the transitions that reference them, which is why every
     * addState call comes first in each block.
     */
    private void setupStates() {
        State draft =
            addState("Draft", "Draft", States.DRAFT_STATE, MetaState.DRAFT);
        State approval =
            addState("Approval", "Pending Approval", States.APPROVAL_STATE, MetaState.DRAFT);
        State review =
            addState("Review", "Under Review", States.REVIEW_STATE, MetaState.OPEN);
        State summarize =
            addState("Summarize", "Summarize", States.SUMMARIZE_STATE, MetaState.OPEN);
        State closed =
            addState("Closed", "Closed", States.CLOSED_STATE, MetaState.CLOSED);
        State dead =
            addState("Dead", "Abandoned", States.DEAD_STATE, MetaState.TRASH);
        State rejected =
            addState("Rejected", "Rejected", States.REJECTED_STATE, MetaState.TRASH);
        // A null MetaState keeps Unknown out of every group, so it never appears in the draft,
        // open or closed name arrays, yet it stays reachable by name and as the lookup fallback.
        unknown =
            addState("Unknown", "Needs Fixing", States.NONE_STATE, null);

        // do the transitions

        // Draft
        draft.addTransition(approval, UserActionManager.ACTION_SUBMIT, "Send to Moderator");
        draft.addTransition(review, UserActionManager.ACTION_APPROVE, "Start Review", 10);
        draft.addTransition(dead, UserActionManager.ACTION_ABANDON, "Abandon Review");

        // Approval
        approval.addTransition(review, UserActionManager.ACTION_APPROVE, "Start Review", 10);
        approval.addTransition(rejected, UserActionManager.ACTION_REJECT, "Reject");
        approval.addTransition(dead, UserActionManager.ACTION_ABANDON, "Abandon Review");

        // Review
        review.addTransition(summarize, UserActionManager.ACTION_SUMMARIZE, "Summarize", 10);
        review.addTransition(dead, UserActionManager.ACTION_ABANDON, "Abandon Review");

        // Summarize
        summarize.addTransition(closed, UserActionManager.ACTION_CLOSE, "Close", 10);
        summarize.addTransition(review, UserActionManager.ACTION_REOPEN, "Reopen");
        summarize.addTransition(dead, UserActionManager.ACTION_ABANDON, "Abandon Review");

        // Rejected
        rejected.addTransition(draft, UserActionManager.ACTION_REOPEN, "Re-create Review", 10);
        rejected.addTransition(dead, UserActionManager.ACTION_ABANDON, "Abandon Review");

        // Closed
        closed.addTransition(review, UserActionManager.ACTION_REOPEN, "Reopen");

        // Dead
        dead.addTransition(draft, UserActionManager.ACTION_RECOVER, "Recover Dead Review");

        // Unknown
        unknown.addTransition(review, UserActionManager.ACTION_REOPEN, "Set to Review");
        unknown.addTransition(dead, UserActionManager.ACTION_ABANDON, "Delete Review");
        unknown.addTransition(closed, UserActionManager.ACTION_CLOSE, "Close Review");

        // Entry Scripts
        summarize.addEntryScript("cleanup:");
        closed.addEntryScript("cleanup:");
        closed.addEntryScript("markReviewed:");

        // Notifications
        approval.addStateChangeNotifactionRole(ReviewManager.MODERATOR);
        review.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        review.addStateChangeNotifactionRole(ReviewManager.REVIEWER);
        summarize.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        summarize.addStateChangeNotifactionRole(ReviewManager.REVIEWER);
        closed.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        closed.addStateChangeNotifactionRole(ReviewManager.REVIEWER);
        rejected.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        unknown.addStateChangeNotifactionRole(ReviewManager.MODERATOR);

        // Snippet states share the OPEN and CLOSED groups with review states, so getOpenStateNames
        // ends with Review, Summarize, Open Snippet.
        State openSnippet =
            addState("Open Snippet", "Open", States.OPEN_SNIPPET_STATE, MetaState.OPEN);
        State closedSnippet =
            addState("Closed Snippet", "Closed", States.CLOSED_SNIPPET_STATE, MetaState.CLOSED);

        // Open Snippet
        openSnippet.addTransition(closedSnippet, UserActionManager.ACTION_CLOSE_SNIPPET, "Close", 10);

        // Closed Snippet
        closedSnippet.addTransition(openSnippet, UserActionManager.ACTION_REOPEN_SNIPPET, "Reopen", 10);
    }

    /**
     * Stores the state under the lower-cased name, e.g. "Open Snippet" under "open snippet", but
     * records the original-case name in its group; a repeated name would replace the earlier map
     * entry.
     */
    private State addState(String stateName, String verbage, States stateType, MetaState ms) {

        State state = new State(stateName, verbage, stateType, ms);
        states.put(stateName.toLowerCase(Locale.US), state);
        if (ms != null) {

            Set<String> set = metaGroups.get(ms);

            // The EnumMap starts empty, so each group's set is created when the first state joins
            // it; all four MetaState values receive at least one state here, which the getters
            // below rely on.
            if (set == null) {
                set = new LinkedHashSet<String>();
                metaGroups.put(ms, set);
            }

            set.add(stateName);
        }
        return state;
    }

    /**
     * get notification rules
     *
     * @param state to check
     * @return list of roles.
     */
    public List<Role> getStateChangeNotificationRules(String state) {
        // An unregistered name resolves to Unknown, so the caller gets Unknown's roles, which here
        // is the moderator.
        return getStateByName(state).getStateChangeNotificationRoles();
    }

    public State getStateByName(String stateName) {
        // A null name is turned into an empty string before lower-casing, so it reaches the
        // Unknown fallback instead of throwing.
        State ret = states.get(StringUtils.defaultString(stateName).toLowerCase(Locale.US));
        if (ret == null) {
            // The new Throwable is logged only to record the caller's stack trace.
            Logs.APP_LOG.warn("Crucible State (" + stateName + ") not defined, returning \"Unknown\" state", new Throwable());
            ret = unknown;
        }
        return ret;
    }

    public State getFirstState() {
        // Draft, because it is the first state inserted into the LinkedHashMap.
        return states.values().iterator().next();
    }


    public List<State> getStates() {
        // Returns a copy, so callers can reorder or change the list without touching the registry.
        return new LinkedList<State>(states.values());
    }


    /**
     * Linear scan that returns the first state with that type, or null; every States constant is
     * registered above, so the typed getters below get a state.
     */
    private State getStateByType(States stateType) {
        // Should change this so it only runs once and stores it in a map
        for (State state : states.values()) {
            if (state.getStateType() == stateType) {
                return state;
            }
        }
        return null;
    }

    public State getDraftState() {
        return getStateByType(States.DRAFT_STATE);
    }

    public State getApprovalState() {
        return getStateByType(States.APPROVAL_STATE);
    }

    public State getReviewState() {
        return getStateByType(States.REVIEW_STATE);
    }

    public State getSummarizeState() {
        return getStateByType(States.SUMMARIZE_STATE);
    }

    public State getClosedState() {
        return getStateByType(States.CLOSED_STATE);
    }

    public State getRejectedState() {
        return getStateByType(States.REJECTED_STATE);
    }

    public State getDeadState() {
        return getStateByType(States.DEAD_STATE);
    }

    public State getUnknownState() {
        // Same object as the unknown field.
        return getStateByType(States.NONE_STATE);
    }

    public State getSnippetOpenState() {
        return getStateByType(States.OPEN_SNIPPET_STATE);
    }

    public String[] getDraftStateNames() {
        Set<String> set = metaGroups.get(MetaState.DRAFT);
        // The order follows insertion, e.g. DRAFT yields Draft then Approval.
        return set.toArray(new String[set.size()]);
    }

    public String[] getOpenStateNames() {
        Set<String> set = metaGroups.get(MetaState.OPEN);
        return set.toArray(new String[set.size()]);
    }

    public String[] getClosedStateNames() {
        Set<String> set = metaGroups.get(MetaState.CLOSED);
        return set.toArray(new String[set.size()]);
    }

    /**
     * Resolves each group name back through getStateByName; these names came from addState, so
     * none falls back to Unknown.
     */
    private State[] getStatesForNames(Set<String> set) {
        State[] states = new State[set.size()];

        int i = 0;
        for (String s : set) {
            states[i++] = getStateByName(s);
        }
        return states;
    }


    public State[] getDraftStates() {
        Set<String> set = metaGroups.get(MetaState.DRAFT);
        return getStatesForNames(set);
    }

    public State[] getOpenStates() {
        Set<String> set = metaGroups.get(MetaState.OPEN);
        return getStatesForNames(set);
    }

    public String[] getNotDeadStateNames() {
        // Seven names: Dead and both snippet states are left out, while Rejected and Unknown are
        // included.
        return new String[]{
            getDraftState().getName(),
            getApprovalState().getName(),
            getReviewState().getName(),
            getSummarizeState().getName(),
            getClosedState().getName(),
            getRejectedState().getName(),
            getUnknownState().getName()
        };
    }

    /*
     * Used for verifying that the state portion of an expression is a valid state name.
     */
    public boolean isStateName(String name) {
        // Lower-cases the name like getStateByName does, but has no null handling, so the name
        // must be non-null.
        return states.keySet().contains(name.toLowerCase(Locale.US));
    }
}
