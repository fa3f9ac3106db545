package com.atlassian.fisheye.dvcs.client;

import java.util.List;

/**
 * Builds the arguments of one VCS command. The executable is not part of the list.
 */
public interface DvcsCommandBuilder {

    /**
     * Returns a new modifiable list each time; callers insert the executable at its front.
     */
    List<String> createCommand();
}
