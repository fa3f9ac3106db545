package com.atlassian.fisheye.git.client;

/**
 * The change a raw git diff line reports for a path, by its status letter.
 */
public enum GitAction {
    ADD('A'),
    COPY('C'),
    DELETE('D'),
    MODIFY('M'),
    RENAME('R'),
    TYPE('T'),
    UNKNOWN('X');

    private final char code;

    GitAction(char code) {
        this.code = code;
    }

    /**
     * Letters with no action of their own (unmerged, broken pairing, unknown) give UNKNOWN.
     */
    public static GitAction fromChar(char c) {
        for (GitAction action : values()) {
            if (action.code == c) {
                return action;
            }
        }
        return UNKNOWN;
    }
}
