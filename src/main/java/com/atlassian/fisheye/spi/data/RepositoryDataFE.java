package com.atlassian.fisheye.spi.data;

/**
 * A repository: name, whether it is enabled, its run state and whether its initial full scan is
 * done. One subclass per repository type.
 */
public class RepositoryDataFE {
    /**
     * The run state of a repository, by the description its handle gives of it.
     */
    public enum RepositoryState {
        RUNNING("Running"), STOPPING("Stopping"), STOPPED("Stopped"), STARTING("Starting"), UNKNOWN("UNKNOWN");

        private final String description;

        RepositoryState(String description) {
            this.description = description;
        }

        /**
         * @return the state with the given description, UNKNOWN when none has it
         */
        public static RepositoryState getState(String description) {
            for (RepositoryState state : values()) {
                if (state.description.equals(description)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    private String name;
    private boolean enabled;
    private RepositoryState state;
    private boolean finishedFullSlurp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RepositoryState getState() {
        return state;
    }

    public void setState(RepositoryState state) {
        this.state = state;
    }

    public boolean isFinishedFullSlurp() {
        return finishedFullSlurp;
    }

    public void setFinishedFullSlurp(boolean finishedFullSlurp) {
        this.finishedFullSlurp = finishedFullSlurp;
    }
}
