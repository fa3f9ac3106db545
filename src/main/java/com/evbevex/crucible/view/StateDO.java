package com.evbevex.crucible.view;

import com.evbevex.crucible.model.State;

/**
 * A review state as a filter choice: shown with its words, checked when selected.
 */
public class StateDO {
    private final State state;
    private final boolean selected;

    /**
     * @param selectedStates the names of the selected states, or null for none
     */
    public StateDO(State state, String[] selectedStates) {
        this.state = state;
        boolean found = false;
        if (selectedStates != null) {
            for (String name : selectedStates) {
                if (state.getName().equalsIgnoreCase(name)) {
                    found = true;
                    break;
                }
            }
        }
        this.selected = found;
    }

    public String getName() {
        return state.getName();
    }

    public String getVerbage() {
        return state.getVerbage();
    }

    public boolean isSelected() {
        return selected;
    }
}
