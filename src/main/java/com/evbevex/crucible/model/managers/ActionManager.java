package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;

/**
 * Runs the entry scripts of review states (see StateManager), written "name:argument".
 */
public interface ActionManager {
    /**
     * @throws IllegalArgumentException for a script name it does not know
     */
    void runScript(String script, Review review, User user) throws Exception;
}
