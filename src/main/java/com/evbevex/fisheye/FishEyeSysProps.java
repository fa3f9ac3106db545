/*
 * Gathers tunable settings as system-property names paired with public static mutable fields whose
 * initializers hold the built-in defaults. At class load, and whenever reloadProperties is called,
 * each field is read back through a typed loader. loadProperty fetches the string with
 * System.getProperty and parses it with one of the shared parser functions, then enforceBounds
 * clamps it into an optional range and logs the outcome. Missing properties keep the supplied
 * default, and numbers that fail to parse log a warning and fall back to it. The split between the
 * two pipeline thread pools is derived once the total thread count has been loaded, and other code
 * reads the fields directly.
 */
package com.evbevex.fisheye;

import com.atlassian.util.concurrent.NotNull;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;

import java.util.Arrays;

/**
 * A collection of definitions around system properties for Fisheye.
 */

public final class FishEyeSysProps {

    /**
     * Every property name below is this prefix plus a dotted suffix, so for example the SSH key
     * size is read from the system property fisheye.ssh.keysize.
     */
    public static final String FISHEYE_PROP_PREFIX = "fisheye.";

    public static final String RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP = FISHEYE_PROP_PREFIX + "branch.recently.active.check.limit";

    public static final String SEARCH_MAX_REPOSITORIES_PROP = FISHEYE_PROP_PREFIX + "search.max.repositories";

    public static final String P4_ANCESTRY_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.ancestry";
    public static final String P4_BRANCH_SPEC_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.branchspecs";

    public static final String SVN_ANCESTRY_PROCESSING_PROP = FISHEYE_PROP_PREFIX + "svn.ancestry.processing";

    public static final String CHANGESET_PATHS_LIMIT_PROP = FISHEYE_PROP_PREFIX + "changeset.paths.limit";

    public static final String PATH_DOCS_PER_BATCH_PROP = FISHEYE_PROP_PREFIX + "path.docs.per.batch";
    public static final String WEIGHTED_CHANGESET_DOCS_PER_BATCH_PROP = FISHEYE_PROP_PREFIX + "weighted.changeset.docs.per.batch";
    public static final String PATH_INDEXER_CACHE_SIZE_PROP = FISHEYE_PROP_PREFIX + "path.indexer.cache.size";

    public static final String SUFFIX_PATHS_PROP = FISHEYE_PROP_PREFIX + "disable.suffixpaths";

    public static final String SVN_INDEX_TRUNK_CONTENT_ONLY_PROP = FISHEYE_PROP_PREFIX + "svn.index.trunk.content.only";

    public static final String SVN_TAG_COMBINED_DIFF_THRESHOLD_PROP = FISHEYE_PROP_PREFIX + "svn.tag.combined.diff.threshold";

    public static final String CLEARCASE_DISABLE = FISHEYE_PROP_PREFIX + "clearcase.disable";

    public static final String MANAGED_REPOS_CONVERT = FISHEYE_PROP_PREFIX + "managed.repos.convert";

    public static final String JIRA_ACTIVITY_ENABLE_PROP = FISHEYE_PROP_PREFIX + "jira.activity.enable";

    public static final String JETTY_JMX_ENABLE_PROP = FISHEYE_PROP_PREFIX + "jetty.jmx.enable";

    public static final String ENABLE_PDL_PROP = FISHEYE_PROP_PREFIX + "pdl.enable";

    public static final String PIPELINE_THREAD_COUNT_PROP = FISHEYE_PROP_PREFIX + "pipeline.threads";
    public static final String PIPELINE_FAIRNESS_PROP = FISHEYE_PROP_PREFIX + "pipeline.fairness";
    public static final String PIPELINE_BATCH_CSLIMIT_PROP = FISHEYE_PROP_PREFIX + "pipeline.batch.cslimit";
    public static final String PIPELINE_BATCH_PATHLIMIT_PROP = FISHEYE_PROP_PREFIX + "pipeline.batch.pathlimit";

    public static final String SMART_COMMIT_TRIGGER_LIMIT_DAYS_PROP = FISHEYE_PROP_PREFIX + "commithook.smartcommit.limit";

    public static final String SSH_KEYSIZE_PROP = FISHEYE_PROP_PREFIX + "ssh.keysize";
    public static final String SSH_KEYPOOL_SIZE_PROP = FISHEYE_PROP_PREFIX + "ssh.keypool.size";

    public static final String MANIFEST_MAXDEPTH_PROP = FISHEYE_PROP_PREFIX + "manifest.maxdepth";
    public static final String MANIFEST_UPGRADEPATHS_PROP = FISHEYE_PROP_PREFIX + "manifest.maxupgradepaths";
    public static final String MANIFEST_UPGRADE_FORCE = FISHEYE_PROP_PREFIX + "manifest.forceupgrade";
    public static final String MANIFEST_UPGRADE_BATCH = FISHEYE_PROP_PREFIX + "manifest.upgradebatch";

    public static final String SELECTION_HISTORY_PROP = FISHEYE_PROP_PREFIX + "selection.history";

    public static final String PARENT_RESOLUTION_LIMIT_PROP = FISHEYE_PROP_PREFIX + "parent.resolution.limit";

    public static final String AVATAR_TTL_MINUTES_PROP = FISHEYE_PROP_PREFIX + "avatar.ttl.mins";

    public static final String BLAME_CALC_PROP = FISHEYE_PROP_PREFIX + "blame.calc.enable";

    public static final String SVN_EARLIEST_IN_STATE_IGNORE_MISSING_CHANGESETS = FISHEYE_PROP_PREFIX + "svn.earliest.in.state.ignore.missing.changesets";
    
    public static final String PASSIVATION_GC_INTERVAL_PROP = FISHEYE_PROP_PREFIX + "passivation.gcinterval";
    public static final String PASSIVATION_GC_THRESHOLD_PROP = FISHEYE_PROP_PREFIX + "passivation.gcthreshold";

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a decimal int, including
     * numbers beyond the int range such as 3000000000; loadProperty catches that exception and
     * falls back to the default.
     */
    public static final Function<String, Integer> INT_PARSER = new Function<String, Integer>() {
        public Integer apply(@NotNull String input) {
            return Integer.valueOf(input);
        }
    };
    public static final Function<String, Long> LONG_PARSER = new Function<String, Long>() {
        public Long apply(@NotNull String input) {
            return Long.valueOf(input);
        }
    };
    /**
     * Double.valueOf also accepts forms like 1e-2 and NaN; Double.compareTo ranks NaN above every
     * number, so a NaN value is clamped to the maximum by enforceBounds.
     */
    public static final Function<String, Double> DOUBLE_PARSER = new Function<String, Double>() {
        public Double apply(@NotNull String input) {
            return Double.valueOf(input);
        }
    };
    /**
     * Boolean.valueOf yields true only for the text true in any letter case and false for
     * everything else, so a boolean property never triggers the invalid-format warning; a value
     * such as yes becomes false.
     */
    public static final Function<String, Boolean> BOOLEAN_PARSER = new Function<String, Boolean>()
    {
        public Boolean apply(@NotNull String input) {
            return Boolean.valueOf(input);
        }
    };

    /**
     * The initializer of each mutable field is its built-in default; reloadProperties overwrites
     * it from the matching system property when the class loads.
     */
    public static int RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = 250;

    public static int SEARCH_MAX_REPOSITORIES = 100;

    public static boolean P4_ANCESTRY_DISABLE = false;
    public static boolean P4_BRANCH_SPEC_DISABLE = false;

    /**
     * Levels of SVN ancestry work, read from SVN_ANCESTRY_PROCESSING_PROP by exact constant name;
     * the query methods below test membership in fixed subsets of the four constants.
     */
    public enum SvnAncestryProcessing {
        None,
        CalculateBranchesOnUpgrade,
        CalculateBasicAncestry,
        CalculateAllAncestry;

        public boolean calculateNothing() {
            return this == None;
        }

        /**
         * True for both None and CalculateBranchesOnUpgrade, so the branches-on-upgrade level
         * still counts as computing no ancestry; CalculateBasicAncestry and CalculateAllAncestry
         * return false.
         */
        public boolean calculateNoAncestry() {
            return this == None || this == CalculateBranchesOnUpgrade;
        }

        /**
         * Only CalculateAllAncestry returns true; CalculateBasicAncestry does not.
         */
        public boolean calculateBranchAndTagRootAncestry() {
            return this == CalculateAllAncestry;
        }
    }

    public static SvnAncestryProcessing SVN_ANCESTRY_PROCESSING = SvnAncestryProcessing.CalculateAllAncestry;

    /**
     * Limit on the number of paths of a changeset.
     */
    public static int CHANGESET_PATHS_LIMIT = 10000;
    /**
     * Maximum documents batched for the path indexer.
     */
    public static int PATH_DOCS_PER_BATCH = 20000;
    /**
     * Maximum documents batched for the changeset indexer.
     */
    public static int WEIGHTED_CHANGESET_DOCS_PER_BATCH = 20000;
    /**
     * Maximum cached entries for the file indexer.
     */
    public static int PATH_INDEXER_CACHE_SIZE = 100000;
    /**
     * set to true to disable building a copy of the index for searching for paths by a suffix query.
     * Setting this to "true" can save a lot of disk space if you have lots of large changesets containing large numbers
     * of files, but it will remove support for searching using trailing "*" wildcards in a path.
     */
    public static boolean SUFFIX_PATHS_DISABLE = false;

    public static boolean SVN_INDEX_TRUNK_CONTENT_ONLY = false;

    public static boolean JIRA_ACTIVITY_ENABLED = false;
    public static boolean jettyJmxEnabled = false;
    public static boolean ENABLE_PDL = true; // is PDL enabled

    public static boolean BLAME_CALC_ENABLED = true;

    public static final int PIPELINE_MIN_THREADS = 4;
    public static final int PIPELINE_MAX_THREADS = 1000;
    public static final int PIPELINE_MAX_BATCH_CSLIMIT = 50000;
    public static final int PIPELINE_MIN_BATCH_PATHLIMIT = 1000;
    public static final int PIPELINE_MAX_BATCH_PATHLIMIT = 120000;
    /**
     * Defaults to the processor count but never below four: two cores give 4, sixteen give 16.
     * reloadProperties may replace it with a value kept within 4 to 1000 and then splits it
     * between the two pools below.
     */
    public static int PIPELINE_THREAD_COUNT = Math.max(PIPELINE_MIN_THREADS, Runtime.getRuntime().availableProcessors());
    public static int PIPELINE_METADATA_THREAD_COUNT = PIPELINE_MIN_THREADS;    // overriden below
    public static int PIPELINE_INDEXING_THREAD_COUNT = PIPELINE_MIN_THREADS;    // overriden below
    // max changesets in the pipeline at any one time
    public static int PIPELINE_BATCH_CSLIMIT = 10000;
    // max files in the pipeline at any one time
    public static int PIPELINE_BATCH_PATHLIMIT = 60000;
    // max changesets we can index in a repo when fixing after an svn upgrade
    public static int PARENT_RESOLUTION_LIMIT = 100000;
    // queue fairness
    public static boolean PIPELINE_FAIRNESS = true;

    // Maximum number of manual changesets to combine in a diff.
    public static int SVN_TAG_COMBINED_DIFF_THRESHOLD = 200;

    public static int SMART_COMMIT_TRIGGER_LIMIT_DAYS = 30;

    public static final int SSH_MIN_KEYSIZE = 1024;
    public static final int SSH_MAX_KEYSIZE = 16384;
    public static int SSH_KEYSIZE = 4096;

    public static int SSH_KEYPOOL_SIZE = 10;

    public static int maxManifestDepth = 3;
    public static int maxManifestUpgradePaths = 500000;
    public static boolean forceManifestUpgrade = true;
    public static int manifestUpgradeBatchSize = 0;

    public static boolean SELECTION_HISTORY = false;

    public static final int AVATAR_TTL_MINUTES_MIN = 1;
    public static final int AVATAR_TTL_MINUTES_MAX = 60 * 24; // 24 hours
    public static int AVATAR_TTL_MINUTES = 60; // 1 hour

    public static long PASSIVATION_GC_INTERVAL_MS = 2000;
    public static double PASSIVATION_GC_THRESHOLD = 0.15;

    static {
        // Runs after all the field initializers above because static initialization follows source
        // order; if this block moved above the fields, their initializers would overwrite the
        // loaded values.
        reloadProperties();
    }

    /**
     * Gives the indexing pool half the total, rounded down, and the metadata pool the rest, so the
     * two always sum to PIPELINE_THREAD_COUNT: 4 threads split 2 and 2, while 5 split 2 indexing
     * and 3 metadata. It reads PIPELINE_THREAD_COUNT, so it must run after that field is loaded.
     */
    private static void calculatePipelineThreadpoolSizes() {
        PIPELINE_INDEXING_THREAD_COUNT = PIPELINE_THREAD_COUNT / 2;
        PIPELINE_METADATA_THREAD_COUNT = PIPELINE_THREAD_COUNT - PIPELINE_INDEXING_THREAD_COUNT;
    }

    /** This method can be used by unit tests to restore properties it has changed */
    public static void reloadProperties() {

        // Each call passes the field's current value as its default, so an unset property leaves
        // the field as it is and a set one replaces it; a few calls further down pass a literal
        // default instead.
        RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = loadIntProperty(RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP, RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT);

        SEARCH_MAX_REPOSITORIES = loadIntProperty(SEARCH_MAX_REPOSITORIES_PROP, SEARCH_MAX_REPOSITORIES);

        P4_ANCESTRY_DISABLE = loadBooleanProperty(P4_ANCESTRY_DISABLE_PROP, P4_ANCESTRY_DISABLE);

        P4_BRANCH_SPEC_DISABLE = loadBooleanProperty(P4_BRANCH_SPEC_DISABLE_PROP, P4_BRANCH_SPEC_DISABLE);

        SVN_ANCESTRY_PROCESSING = loadSvnAncestryProperty(SVN_ANCESTRY_PROCESSING_PROP, SVN_ANCESTRY_PROCESSING);

        CHANGESET_PATHS_LIMIT = loadIntProperty(CHANGESET_PATHS_LIMIT_PROP, CHANGESET_PATHS_LIMIT);

        PATH_DOCS_PER_BATCH = loadIntProperty(PATH_DOCS_PER_BATCH_PROP, PATH_DOCS_PER_BATCH);
        WEIGHTED_CHANGESET_DOCS_PER_BATCH = loadIntProperty(WEIGHTED_CHANGESET_DOCS_PER_BATCH_PROP, WEIGHTED_CHANGESET_DOCS_PER_BATCH);
        PATH_INDEXER_CACHE_SIZE = loadIntProperty(PATH_INDEXER_CACHE_SIZE_PROP, PATH_INDEXER_CACHE_SIZE);

        SUFFIX_PATHS_DISABLE = loadBooleanProperty(SUFFIX_PATHS_PROP, SUFFIX_PATHS_DISABLE);

        SVN_INDEX_TRUNK_CONTENT_ONLY = loadBooleanProperty(SVN_INDEX_TRUNK_CONTENT_ONLY_PROP, SVN_INDEX_TRUNK_CONTENT_ONLY);

        SVN_TAG_COMBINED_DIFF_THRESHOLD = loadIntProperty(SVN_TAG_COMBINED_DIFF_THRESHOLD_PROP, SVN_TAG_COMBINED_DIFF_THRESHOLD);

        JIRA_ACTIVITY_ENABLED = loadBooleanProperty(JIRA_ACTIVITY_ENABLE_PROP, JIRA_ACTIVITY_ENABLED);

        jettyJmxEnabled = loadBooleanProperty(JETTY_JMX_ENABLE_PROP, jettyJmxEnabled);

        ENABLE_PDL = loadBooleanProperty(ENABLE_PDL_PROP, ENABLE_PDL);

        // Clamped to 4..1000; a value of 2 is raised to 4 with a warning.
        PIPELINE_THREAD_COUNT = loadIntProperty(PIPELINE_THREAD_COUNT_PROP, PIPELINE_MIN_THREADS, PIPELINE_MAX_THREADS, PIPELINE_THREAD_COUNT);
        PIPELINE_FAIRNESS = loadBooleanProperty(PIPELINE_FAIRNESS_PROP, PIPELINE_FAIRNESS);

        // The changeset limit must lie in 1..50000 and the path limit in 1000..120000;
        // out-of-range values are pulled to the nearer bound.
        PIPELINE_BATCH_CSLIMIT = loadIntProperty(PIPELINE_BATCH_CSLIMIT_PROP, 1, PIPELINE_MAX_BATCH_CSLIMIT, PIPELINE_BATCH_CSLIMIT);
        PIPELINE_BATCH_PATHLIMIT = loadIntProperty(PIPELINE_BATCH_PATHLIMIT_PROP, PIPELINE_MIN_BATCH_PATHLIMIT, PIPELINE_MAX_BATCH_PATHLIMIT, PIPELINE_BATCH_PATHLIMIT);

        // Key size is clamped to 1024..16384, so 512 becomes 1024 and 32768 becomes 16384.
        SSH_KEYSIZE = loadIntProperty(SSH_KEYSIZE_PROP, SSH_MIN_KEYSIZE, SSH_MAX_KEYSIZE, SSH_KEYSIZE);
        SSH_KEYPOOL_SIZE = loadIntProperty(SSH_KEYPOOL_SIZE_PROP, SSH_KEYPOOL_SIZE);

        // Unlike the calls above, the default here is the literal false, so an unset property
        // resets the field on every reload regardless of its current value.
        SELECTION_HISTORY = loadBooleanProperty(SELECTION_HISTORY_PROP, false);

        // Placed after the thread count has been loaded so the pool split uses the final value.
        calculatePipelineThreadpoolSizes();

        SMART_COMMIT_TRIGGER_LIMIT_DAYS = loadIntProperty(SMART_COMMIT_TRIGGER_LIMIT_DAYS_PROP, SMART_COMMIT_TRIGGER_LIMIT_DAYS);

        PARENT_RESOLUTION_LIMIT = loadIntProperty(PARENT_RESOLUTION_LIMIT_PROP, PARENT_RESOLUTION_LIMIT);

        // Depth must lie in 1..100; upgrade paths has only a lower bound of 100.
        maxManifestDepth = loadIntProperty(MANIFEST_MAXDEPTH_PROP, 1, 100, maxManifestDepth);
        maxManifestUpgradePaths = loadIntProperty(MANIFEST_UPGRADEPATHS_PROP, 100, Integer.MAX_VALUE, maxManifestUpgradePaths);
        // This line and the next use literal defaults (true and 1000), so reloading without the
        // properties resets both fields; the batch size accepts values of 10 or more.
        forceManifestUpgrade = loadBooleanProperty(MANIFEST_UPGRADE_FORCE, true);
        manifestUpgradeBatchSize = loadIntProperty(MANIFEST_UPGRADE_BATCH, 10, Integer.MAX_VALUE, 1000);

        // Clamped to 1..1440 minutes; 0 becomes 1 with a warning.
        AVATAR_TTL_MINUTES = loadIntProperty(AVATAR_TTL_MINUTES_PROP, AVATAR_TTL_MINUTES_MIN, AVATAR_TTL_MINUTES_MAX, AVATAR_TTL_MINUTES);

        BLAME_CALC_ENABLED = loadBooleanProperty(BLAME_CALC_PROP, BLAME_CALC_ENABLED);
        
        // The GC interval cannot go below 1000 ms, and the threshold is kept between roughly 0.05
        // and 1.01.
        PASSIVATION_GC_INTERVAL_MS = loadLongProperty(PASSIVATION_GC_INTERVAL_PROP, 1000, Long.MAX_VALUE, PASSIVATION_GC_INTERVAL_MS);
        PASSIVATION_GC_THRESHOLD = loadDoubleProperty(PASSIVATION_GC_THRESHOLD_PROP, 0.05f, 1.01f, PASSIVATION_GC_THRESHOLD);
    }

    /**
     * Matches the property text against the enum constant names exactly and case-sensitively, so
     * CalculateBasicAncestry is accepted but none or NONE is not. Any exception from valueOf is
     * caught, logged with the list of valid names, and the default returned; an unset property
     * returns the default without logging.
     */
    public static SvnAncestryProcessing loadSvnAncestryProperty(String propertyName, SvnAncestryProcessing defaultValue) {
        final String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            SvnAncestryProcessing retv = SvnAncestryProcessing.valueOf(value);
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
            return retv;

        } catch (Exception e) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue + "; valid values: " + Arrays.toString(SvnAncestryProcessing.values()));
            return defaultValue;
        }
    }

    /**
     * Uses the full int range as bounds, so only a parse failure, not the size of the value, can
     * reject it.
     */
    public static int loadIntProperty(String propertyName, int defaultValue) {
        return loadIntProperty(propertyName, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
    }

    public static int loadIntProperty(String propertyName, int min, int max, int defaultValue) {
        return loadProperty(propertyName, min, max, defaultValue, INT_PARSER).intValue();
    }

    public static long loadLongProperty(String propertyName, long min, long max, long defaultValue) {
        return loadProperty(propertyName, min, max, defaultValue, LONG_PARSER).longValue();
    }

    public static double loadDoubleProperty(String propertyName, double min, double max, double defaultValue) {
        return loadProperty(propertyName, min, max, defaultValue, DOUBLE_PARSER).doubleValue();
    }

    public static boolean loadBooleanProperty(String propertyName, boolean defaultValue) {
        // Null bounds make enforceBounds skip clamping and only log whether the value differs from
        // the default.
        return loadProperty(propertyName, null, null, defaultValue, BOOLEAN_PARSER).booleanValue();
    }

    /**
     * Shared path for the four typed loaders: an unset property returns the default silently, a
     * parsed value goes through enforceBounds, and a NumberFormatException from the parser logs a
     * warning and returns the default.
     */
    private static <T extends Comparable<T>> T loadProperty(String propertyName, T min, T max, T defaultValue, Function<String, T> valueParser) {
        final String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            final T retv = valueParser.apply(value);
            return enforceBounds(propertyName, min, max, value, retv, defaultValue);
        } catch (NumberFormatException e) {
            warnValueFormat(propertyName, defaultValue, value);
            return defaultValue;
        }
    }

    /**
     * Checks the minimum first, then the maximum, and clamps to the violated bound rather than to
     * the default, warning in either case: a key size of 512 against a 1024 minimum returns 1024.
     * An in-range value is logged at info when it differs from the default and at debug when it is
     * equal. A null bound disables that side of the check.
     */
    private static <T extends Comparable<T>> T enforceBounds(String propertyName, T min, T max, String value, T retv, T defaultValue) {
        if (min != null && retv.compareTo(min) < 0) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is below the allowed minimum of " + min + ". Using a value of " + min + " instead.");
            retv = min;
        } else if (max != null && retv.compareTo(max) > 0) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is above the allowed maximum of " + max + ". Using a value of " + max + " instead.");
            retv = max;
        } else if (!retv.equals(defaultValue)) {
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
        } else {
            Logs.APP_LOG.debug("System property " + propertyName + " set to default value: " + retv);
        }
        return retv;
    }

    /**
     * Defaults arrive here as boxed primitives from the public loaders, so defaultValue is
     * non-null and toString can be called on it.
     */
    private static <T> void warnValueFormat(String propertyName, T defaultValue, String value) {
        Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue.toString());
    }
}
