/*
 * Lists the actions that can be recorded in a review's log. Each constant carries the key string
 * that is stored, a singular phrase and an optional plural phrase. A static map built once from
 * all constants turns a stored key back into its constant. Whether the plural phrase exists
 * decides whether repeated actions of that kind may be consolidated into one entry.
 */
package com.evbevex.crucible.model.managers;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum represents an action in a review and is logged to the database
 */
public enum LogAction {
    /**
     * The first argument is the stored key, so changing a key breaks the lookup of rows already
     * logged under the old string. The constant names can be changed separately from the keys.
     */
    REVIEW_CREATED("REVIEW_CREATED", "created the review", null),
    REVIEW_COMPLETED("REVIEW_COMPLETED", "completed the review", null),
    REVIEW_UNCOMPLETED("REVIEW_UNCOMPLETED", "resumed reviewing", null),
    REVIEW_STATE_CHANGE("REVIEW_STATE_CHANGE", "changed the review's state", null),
    REVIEW_REVIEWER_ADDED("REVIEW_REVIEWER_ADDED", "added a reviewer", "added reviewers"),
    REVIEW_REVIEWER_ADDED_MID_REVIEW("REVIEW_REVIEWER_ADDED_MID_REVIEW", "added a reviewer mid review", "added reviewers mid review"),
    REVIEW_REVIEWER_REMOVED("REVIEW_REVIEWER_REMOVED", "removed a reviewer from the review", "removed reviewers from the review"),
    REVIEW_REVIEWER_REMOVED_MID_REVIEW("REVIEW_REVIEWER_REMOVED_MID_REVIEW", "removed a reviewer from the open review", "removed reviewers from the open review"),
    REVIEW_REVIEWER_INVITED("REVIEW_REVIEWER_INVITED", "sent an invitation to join the review", "sent invitations to join the review"),
    REVIEW_REVIEWER_UNINVITED("REVIEW_REVIEWER_UNINVITED", "cancelled an invitation to join the review", "cancelled invitations to join the review"),
    REVIEW_REPOSITORY_CHANGED("REVIEW_REPOSITORY_CHANGED", "changed the review's associated repository", null),
    REVIEW_TITLE_CHANGED("REVIEW_TITLE_CHANGED", "changed the review's title", null),
    REVIEW_DESCRIPTION_CHANGED("REVIEW_DESCRIPTION_CHANGED", "changed the review's description", null),
    REVIEW_ALLOW_JOIN_CHANGED("REVIEW_ALLOW_JOIN_CHANGED", "changed the review's \"Allow anyone to join review\" flag", null),
    REVIEW_DUE_DATE_CHANGED("REVIEW_DUE_DATE_CHANGED", "changed the review's due date", null),
    REVIEW_REMINDER_DATE_CHANGED("REVIEW_REMINDER_DATE_CHANGED", "changed the review's reminder date", null),
    REVIEW_AUTHOR_CHANGED("REVIEW_AUTHOR_CHANGED", "changed the review's author", null),
    REVIEW_JIRA_KEY_CHANGED("REVIEW_JIRA_KEY_CHANGED", "changed the review's JIRA key", null),
    REVIEW_MODERATOR_CHANGED("REVIEW_MODERATOR_CHANGED", "changed the review's moderator", null),
    REVIEW_PARENT_REVIEW_CHANGED("REVIEW_PARENT_REVIEW_CHANGED", "changed the review's parent review", null),
    REVIEW_SUMMARY_CHANGED("REVIEW_SUMMARY_CHANGED", "changed the review's summary", null),
    REVIEW_JIRA_KEY_DELETED("REVIEW_JIRA_KEY_DELETED", "deleted the review's JIRA key", null),
    REVIEW_SEARCH_ADDED("REVIEW_SEARCH_ADDED", "added a search to the review", "added searches to the review"),
    REVIEW_FRX_REMOVED("REVIEW_FRX_REMOVED", "removed a file from the review", "removed files from the review"),
    REVIEW_REVISION_REMOVED("REVIEW_REVISION_REMOVED", "removed a revision from the review", "removed revisions from the review"),
    REVIEW_REVISION_ADDED("REVIEW_REVISION_ADDED", "added a revision to the review", "added revisions to the review"),
    REVIEW_REVISION_UPDATED("REVIEW_REVISION_UPDATED", "changed a revision", "changed revisions"),
    REVIEW_REWORK_CREATED("REVIEW_REWORK_CREATED", "created rework", null),
    COMMENT_CHANGED("COMMENT_CHANGED", "changed a comment", "changed comments"),
    COMMENT_REDRAFTED("COMMENT_REDRAFTED", "moved a comment back to draft state", "moved comments back to draft state"),
    COMMENT_ADDED("COMMENT_ADDED", "added a comment", "added comments"),
    COMMENT_DELETED("COMMENT_DELETED", "deleted a comment", "deleted comments"),
    COMMENT_UPDATED("COMMENT_UPDATED", "updated a comment", "updated comments"),
    JIRA_ISSUE_DELETED("JIRA_ISSUE_DELETED", "deleted a JIRA issue", "deleted JIRA issues"),
    SCRIPT_EXECUTED("SCRIPT_EXECUTED", "Script executed", null),
    JIRA_ISSUE_NOT_DELETED("JIRA_ISSUE_NOT_DELETED", "JIRA issue not deleted", null),
    REVIEW_REVIEWER_INVITE_ERROR("REVIEW_REVIEWER_INVITE_ERROR", "Error inviting reviewer", null),
    REVIEW_FRX_ADDED("REVIEW_FRX_ADDED", "added a file to the review", "added files to the review"),
    /**
     * UNKNOWN is an ordinary constant; getAction does not fall back to it for keys that are not
     * recognised.
     */
    UNKNOWN("UNKNOWN", "unknown action", null),
    MENTION_SENT("MENTION_SENT", "mentioned a user", null);

    /**
     * This map is declared after the constants, so it is still null while their constructors run;
     * the constructor must never touch it.
     */
    private static final Map<String, LogAction> keyToActionMap = new HashMap<String, LogAction>();

    //initialise map
    static {
        // The static block runs only after every constant has been created, so values() returns
        // all of them. Each key is unique, so no entry overwrites another.
        for (LogAction e : values()) {
            keyToActionMap.put(e.getKey(), e);
        }
    }

    private final String key;
    private final String description;
    /**
     * This is null for actions that do not consolidate, such as REVIEW_CREATED or MENTION_SENT.
     */
    private final String pluralDescription;


    /**
     * Every constant above passes a non-null description, which is what the getDescription
     * contract relies on.
     */
    private LogAction(final String key, final String description, final String pluralDescription) {
        this.key = key;
        this.description = description;
        this.pluralDescription = pluralDescription;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the description. This value is always non-null
     */
    public String getDescription() {
        return description;
    }

    /**
     * Lookup is an exact, case-sensitive match on the key, e.g. "COMMENT_ADDED" returns
     * COMMENT_ADDED. An unrecognised or null key returns null, so callers must handle that
     * themselves.
     */
    public static LogAction getAction(final String key) {
        return keyToActionMap.get(key);
    }

    /**
     * @return the plural description. This value may be null
     */
    public String getPluralDescription() {
        return pluralDescription;
    }

    /**
     * @return true if this action supports consolidation. false otherwise
     */
    public boolean supportsConsolidation() {
        // For example, COMMENT_ADDED consolidates under "added comments", while
        // REVIEW_TITLE_CHANGED has no plural and is always logged singly.
        return pluralDescription != null;
    }
}
