/*
 * Holds tunable settings as mutable public static fields, each starting at a built-in default. It
 * refreshes them from JVM system properties whose names share one prefix. The static block runs
 * the reload once when the class loads. Callers can call reloadProperties again after changing
 * system properties, and readers then see whatever the last reload wrote.
 */
package com.evbevex.crucible;

import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;

/**
 * Constants for system properties.
 */
public final class CrucibleSysProps {

    private static final String CRUCIBLE_PROP_PREFIX = "crucible.";

    public static final String TRACK_SESSIONS_PROP = CRUCIBLE_PROP_PREFIX + "track.sessions";
    public static final String DETECT_METADATA_REVISION_CHANGES_PROP = CRUCIBLE_PROP_PREFIX + "detect.metadata.revision.changes";
    public static final String DEBUG_NOTIFICATION_EMAILS_PROP = CRUCIBLE_PROP_PREFIX + "debug.notification.emails";
    public static final String REVIEW_CONTENT_SIZE_LIMIT_PROP = CRUCIBLE_PROP_PREFIX + "review.content.size.limit";
    public static final String SQL_IN_CLAUSE_SIZE_LIMIT_PROP = CRUCIBLE_PROP_PREFIX + "sql.inclause.limit";
    public static final String USERS_PER_GROUP_IN_REVIEW_LIMIT_PROP = CRUCIBLE_PROP_PREFIX + "users.per.group.in.review";

    /**
     * These defaults are also the fallbacks for the first reload, because each lookup passes the
     * field's current value as its default.
     */
    public static boolean DETECT_METADATA_REVISION_CHANGES = false;
    public static boolean TRACK_SESSIONS = false;
    public static boolean DEBUG_NOTIFICATION_EMAILS = false;
    public static int REVIEW_CONTENT_SIZE_LIMIT = 800;
    public static int SQL_IN_CLAUSE_SIZE_LIMIT = 100;
    public static int USERS_PER_GROUP_IN_REVIEW_LIMIT = 10;

    static {
        reloadProperties();
    }

    public static void reloadProperties() {
        // An unset property keeps the current value. Any set value other than "true"
        // (case-insensitive) gives false, so a typo such as "yes" turns the flag off.
        TRACK_SESSIONS = Boolean.valueOf(System.getProperty(TRACK_SESSIONS_PROP, String.valueOf(TRACK_SESSIONS)));
        DETECT_METADATA_REVISION_CHANGES = Boolean.valueOf(System.getProperty(DETECT_METADATA_REVISION_CHANGES_PROP, String.valueOf(DETECT_METADATA_REVISION_CHANGES)));
        DEBUG_NOTIFICATION_EMAILS = Boolean.valueOf(System.getProperty(DEBUG_NOTIFICATION_EMAILS_PROP, String.valueOf(DEBUG_NOTIFICATION_EMAILS)));
        SQL_IN_CLAUSE_SIZE_LIMIT = FishEyeSysProps.loadIntProperty(SQL_IN_CLAUSE_SIZE_LIMIT_PROP, 5, 10000, SQL_IN_CLAUSE_SIZE_LIMIT);
        reloadContentSizeLimit();
        USERS_PER_GROUP_IN_REVIEW_LIMIT = FishEyeSysProps.loadIntProperty(USERS_PER_GROUP_IN_REVIEW_LIMIT_PROP, 10);
    }


    private static void reloadContentSizeLimit() {
        // Integer.getInteger returns the current limit when the property is missing or is not a
        // valid integer.
        Integer newLimit = Integer.getInteger(REVIEW_CONTENT_SIZE_LIMIT_PROP, REVIEW_CONTENT_SIZE_LIMIT);
        // Zero and negative values are rejected with a warning and the old limit is kept. For
        // example, -5 on the first load leaves the limit at 800.
        if (newLimit > 0) {
            REVIEW_CONTENT_SIZE_LIMIT = newLimit;
        } else {
            Logs.APP_LOG.warn("Invalid review content size limit specified, ignoring value of: " + newLimit);
        }
    }
}
