package com.atlassian.fisheye.pipeline;

/**
 * The phases a changeset goes through after it has been scanned, in order.
 */
public enum PipelinePhase {
    METADATA,
    INDEXING,
    DONE;

    public static PipelinePhase first() {
        return values()[0];
    }

    /**
     * The phase after this one; DONE is the last and gives itself.
     */
    public PipelinePhase next() {
        return this == DONE ? DONE : values()[ordinal() + 1];
    }
}
