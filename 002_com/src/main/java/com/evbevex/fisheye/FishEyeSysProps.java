package com.evbevex.fisheye;

import com.evbevex.fisheye.logging.Logs;

import java.util.Arrays;

public final class FishEyeSysProps {
    public static final String FISHEYE_PROP_PREFIX = "fisheye.";
    public static final String RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP = FISHEYE_PROP_PREFIX + "branch.recently.active.check.limit";
    public static final String GIT_HTTP_BACKEND_TIMEOUT_PROP = FISHEYE_PROP_PREFIX + "git.http-backend-timeout";
    public static final String SEARCH_MAX_REPOSITORIES_PROP = FISHEYE_PROP_PREFIX + "search.max.repositories";
    public static final String P4_ANCESTRY_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.ancestry";
    public static final String P4_BRANCH_SPEC_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.branchspecs";
    public static final String SVN_ANCESTRY_PROCESSING_PROP = FISHEYE_PROP_PREFIX + "svn.ancestry.processing";
    public static final String CHANGESET_PATHS_LIMIT_PROP = FISHEYE_PROP_PREFIX + "changeset.paths.limit";
    public static final String SUFFIX_PATHS_PROP = FISHEYE_PROP_PREFIX + "disable.suffixpaths";
    public static final String SVN_INDEX_TRUNK_CONTENT_ONLY_PROP = FISHEYE_PROP_PREFIX + "svn.index.trunk.content.only";
    public static final String CLEARCASE_DISABLE = FISHEYE_PROP_PREFIX + "clearcase.disable";
    public static final String JIRA_ACTIVITY_ENABLE_PROP = FISHEYE_PROP_PREFIX + "jira.activity.enable";

    // If it's been more than RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT commits since a branch was active
    // then just sync the branch point, since HEAD is statistically unlikely to be useful.
    public static int RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = 250;

    // Max time in milliseconds given to git http-backend processes to run (-Dfisheye.git.http-backend-timeout=<timeout>)
    public static int GIT_HTTP_BACKEND_TIMEOUT = 3600000; // 1 hour

    // Default number of repositories for search (-Dfisheye.search.max.repositories=<maxRepos>)
    public static int SEARCH_MAX_REPOSITORIES = 100;

    public static boolean P4_ANCESTRY_DISABLE = false;   // init - see reloadProperties
    public static boolean P4_BRANCH_SPEC_DISABLE = false;// init - see reloadProperties

    /** Modes of ancestry processing for svn. */
    public enum SvnAncestryProcessing {
        None,
        CalculateBranchesOnUpgrade,
        CalculateBasicAncestry,
        CalculateAllAncestry;
        public boolean calculateNothing(){
            return this == None;
        }
        /**
         * True for None and CalculateBranchesOnUpgrade. CalculateBasicAncestry and
         * CalculateAllAncestry calculate ancestry, but only CalculateAllAncestry also covers
         * branch and tag roots.
         */
        public boolean calculateNoAncestry() {
            return(this == None || this == CalculateBranchesOnUpgrade);
        }
        public boolean calculateBranchAndTagRootAncestry() {
            return(this == CalculateAllAncestry);
        }
    }

    public static SvnAncestryProcessing SVN_ANCESTRY_PROCESSING = SvnAncestryProcessing.CalculateAllAncestry;

    public static int CHANGESET_PATHS_LIMIT = 10000;
    public static boolean SUFFIX_PATHS_DISABLE = false;

    // If true, only 'trunk' data is indexed/searched
    public static boolean SVN_INDEX_TRUNK_CONTENT_ONLY = false;

    // Enable JIRA activity stream. Disabled by default.
    public static boolean JIRA_ACTIVITY_ENABLED = false;

    static {
        reloadProperties();
    }

    /**
     * Reloads the values from system properties, so that they can be tweaked if required.
     */
    public static void reloadProperties() {
        RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = loadIntProperty(RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP, RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT);
        GIT_HTTP_BACKEND_TIMEOUT = loadIntProperty(GIT_HTTP_BACKEND_TIMEOUT_PROP, GIT_HTTP_BACKEND_TIMEOUT);
        SEARCH_MAX_REPOSITORIES = loadIntProperty(SEARCH_MAX_REPOSITORIES_PROP, SEARCH_MAX_REPOSITORIES);
        P4_ANCESTRY_DISABLE = loadBooleanProperty(P4_ANCESTRY_DISABLE_PROP, P4_ANCESTRY_DISABLE);
        P4_BRANCH_SPEC_DISABLE = loadBooleanProperty(P4_BRANCH_SPEC_DISABLE_PROP, P4_BRANCH_SPEC_DISABLE);
        SVN_ANCESTRY_PROCESSING = loadSvnAncestryProperty(SVN_ANCESTRY_PROCESSING_PROP, SVN_ANCESTRY_PROCESSING);
        CHANGESET_PATHS_LIMIT = loadIntProperty(CHANGESET_PATHS_LIMIT_PROP, CHANGESET_PATHS_LIMIT);
        SUFFIX_PATHS_DISABLE = loadBooleanProperty(SUFFIX_PATHS_PROP, SUFFIX_PATHS_DISABLE );
        SVN_INDEX_TRUNK_CONTENT_ONLY = loadBooleanProperty(SVN_INDEX_TRUNK_CONTENT_ONLY_PROP, SVN_INDEX_TRUNK_CONTENT_ONLY);
        JIRA_ACTIVITY_ENABLED = loadBooleanProperty(JIRA_ACTIVITY_ENABLE_PROP, JIRA_ACTIVITY_ENABLED);
    }

    /**
     * Tries to load an System Property with the given name
     * @param propertyName name of the property
     * @param defaultValue default value to use if the system property is not set or is not a valid value
     * @return returns the value from the System property or the default value if it is not set or valid
     */
    public static SvnAncestryProcessing loadSvnAncestryProperty(final String propertyName, final SvnAncestryProcessing defaultValue) {
        String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }

        try {
            // valueOf is case-sensitive and needs the exact constant name, e.g.
            // "CalculateBasicAncestry"; anything else logs a warning and keeps the default.
            SvnAncestryProcessing retv = SvnAncestryProcessing.valueOf(value);
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
            return retv;
        }
        catch (Exception e) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue + "; valid values: " + Arrays.toString(SvnAncestryProcessing.values()));
        }
        return defaultValue;
    }


    /**
     * Tries to load an System Property with the given name
     * @param propertyName name of the property
     * @param defaultValue default value to use if the system property is not set or is not a valid int
     * @return returns the value from the System property or the default value if it is not set or valid
     */
    public static int loadIntProperty(final String propertyName, final int defaultValue) {
        String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }

        try {
            // Values with surrounding spaces, or values outside int range, throw
            // NumberFormatException and fall back to the default.
            int retv = Integer.valueOf(value);
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
            return retv;
        }
        catch (NumberFormatException e) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue);
        }
        return defaultValue;
    }

    /**
     * Load a boolean System property, using the existing boolean value as the default for Boolean.valueOf
     */
    public static boolean loadBooleanProperty(final String propertyName, final boolean defaultValue) {
        // An unset property keeps the default. Any set value other than "true" (any case) gives
        // false, even when the default is true.
        boolean retv = Boolean.valueOf(System.getProperty(propertyName, String.valueOf(defaultValue)));
        Logs.APP_LOG.info("System property " +propertyName+ " using value: " + retv + " (default is " + defaultValue + ")");
        return retv;
    }
}
