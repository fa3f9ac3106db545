package com.atlassian.crucible.scm;

import java.util.HashMap;
import java.util.Map;

/**
 * Details of a revision an SCM plugin knows, by name: author, commit_date (epoch milliseconds),
 * comment, filetype ("dir" or "file"), deleted, ...
 */
public class RevisionData {
    private final Map<String, String> details = new HashMap<String, String>();

    public Map<String, String> getDetails() {
        return details;
    }
}
