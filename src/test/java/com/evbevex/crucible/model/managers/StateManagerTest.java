/*
 * Walks the shared review state machine through its action-driven transitions and its lookup by
 * name. Each State hands out a StateTransition per action name, or null where the action is not
 * allowed. Each transition's next state is compared by identity with the manager's named states.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateTransition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The review state machine: transitions by action, meta states, and the fallback for unknown
 * names.
 */
public class StateManagerTest {
    /**
     * This is a singleton, so every test here reads the same state objects; none of them changes
     * those objects.
     */
    private final StateManager states = StateManager.INSTANCE;

    @Test
    public void actionsMoveReviewsThroughTheirStates() {
        State draft = states.getFirstState();
        assertSame(states.getDraftState(), draft);
        // Draft goes to Review on approve; from Review, summarize leads to a state from which
        // close reaches Closed.
        StateTransition approve = draft.getTransition(UserActionManager.ACTION_APPROVE);
        assertSame(states.getReviewState(), approve.getNextState());
        StateTransition summarize = approve.getNextState().getTransition(UserActionManager.ACTION_SUMMARIZE);
        State closed = summarize.getNextState().getTransition(UserActionManager.ACTION_CLOSE).getNextState();
        assertSame(states.getClosedState(), closed);
        assertTrue(closed.isClosedMetaState());
        // no way to approve a closed review
        assertNull(closed.getTransition(UserActionManager.ACTION_APPROVE));
        // Dead is the state that abandon reaches from Unknown, in the next test, and it is the one
        // expected to be deletable.
        assertTrue(states.getDeadState().isDeletable());
    }

    @Test
    public void reviewNeedingFixingCanBeAbandonedOrClosed() {
        State unknown = states.getUnknownState();
        assertSame(states.getDeadState(), unknown.getTransition(UserActionManager.ACTION_ABANDON).getNextState());
        assertSame(states.getClosedState(), unknown.getTransition(UserActionManager.ACTION_CLOSE).getNextState());
    }

    @Test
    public void unknownStateNamesFallBackToUnknown() {
        // An unmatched name gives the Unknown state rather than null; "REVIEW" matches the Review
        // state, whose toString is the display form "Review".
        assertSame(states.getUnknownState(), states.getStateByName("no such state"));
        assertSame(states.getReviewState(), states.getStateByName("REVIEW"));
        assertEquals("Review", states.getReviewState().toString());
    }
}
