/*
 * Defines branch lifecycle states, each tied to a one-letter code. getValue gives a state's code,
 * and of turns a code back into its state.
 */
package com.evbevex.fisheye.rep;

public enum BranchState {

    ACTIVE("A"),
    INACTIVE("I"),
    CLOSED("C"),
    REMOVED("R");

    /**
     * The four codes A, I, C and R differ, so of finds at most one match for any code.
     */
    private String value;

    BranchState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isRemovedState() {
        return this == REMOVED;
    }

    /**
     * Maps a one-letter code back to a state. Unknown or null values throw
     * IllegalArgumentException.
     */
    public static BranchState of(String value) {
        for (BranchState bs : BranchState.values()) {
            if (bs.value.equals(value)) {
                return bs;
            }
        }

        throw new IllegalArgumentException("No BranchState defined for value " + value);
    }
}
