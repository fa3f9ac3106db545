package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.types.ChangePath;

/**
 * Tests on the action Subversion reports for a changed path, given either as its letter
 * (A, D, M, R) or as the client library's action.
 */
public final class SvnAction {

    private SvnAction() {
    }

    /**
     * Added, or replaced (deleted and added again in the same revision).
     */
    public static boolean isAddAction(char action) {
        return action == 'A' || action == 'R';
    }

    public static boolean isAddAction(ChangePath.Action action) {
        return action == ChangePath.Action.add || action == ChangePath.Action.replace;
    }

    public static boolean isDeleteAction(char action) {
        return action == 'D';
    }

    public static boolean isDeleteAction(ChangePath.Action action) {
        return action == ChangePath.Action.delete;
    }

    /**
     * A change whose content can be diffed against the path's previous content.
     */
    public static boolean isDiffableAction(char action) {
        return action == 'M';
    }

    public static boolean isDiffableAction(ChangePath.Action action) {
        return action == ChangePath.Action.modify;
    }
}
