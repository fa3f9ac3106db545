package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ActionManager;

/**
 * The entry scripts of the review states: "cleanup:" tidies the review's comments as it leaves
 * review (summarize, close), "markReviewed:" marks every file of a closed review as reviewed.
 */
public class DefaultActionManager implements ActionManager {
    public static final String CLEANUP = "cleanup";
    public static final String MARK_REVIEWED = "markReviewed";

    public void runScript(String script, Review review, User user) {
        int colon = script.indexOf(':');
        String name = colon < 0 ? script : script.substring(0, colon);
        if (CLEANUP.equals(name)) {
            review.cleanupAllComments();
        } else if (MARK_REVIEWED.equals(name)) {
            for (FileRevisionExtraInfo frx : review.getFrxs()) {
                frx.setReviewed(1);
            }
        } else {
            throw new IllegalArgumentException("Unknown state entry script: " + script);
        }
    }
}
