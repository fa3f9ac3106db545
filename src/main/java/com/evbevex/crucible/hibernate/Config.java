/*
 * Builds the Hibernate Configuration for a database. It registers every mapping resource, then
 * sets JDBC, dialect, BoneCP pool, second-level cache and isolation properties from a
 * DatabaseConfig, and finally lets that database's own properties override all of them. Two
 * system-property switches, read once at class load, can disable caching and batching for every
 * configuration built. As a side effect, getConfig records the declared column length of the
 * mapped properties in a static map, and getLength reads from it. getLength therefore throws until
 * getConfig has run once, and each later getConfig call replaces the map.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;
import com.google.common.collect.Maps;
import com.jolbox.bonecp.provider.BoneCPConnectionProvider;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class Config {
    /**
     * Both switches are set only by the static block below and are never changed afterwards.
     */
    private static boolean DISABLE_HIBERNATE_CACHING = false;
    private static boolean DISABLE_HIBERNATE_BATCHING = false;
    static {
        DISABLE_HIBERNATE_CACHING = getProp("caching", "crucible.hibernate.caching.disabled");
        DISABLE_HIBERNATE_BATCHING = getProp("batching", "crucible.hibernate.batching.disabled");
    }

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
     * type argument only names the subsystem in the warning logged when the switch is on.
     */
    private static boolean getProp(String type, String prop) {
        boolean val = Boolean.getBoolean(prop);
        if (val) {
            String msg = "Hibernate " + type + " has been disabled via property " + prop;
            Logs.APP_LOG.warn(msg);
        }
        return val;
    }

    /**
     * All hibernate mapping files
     */
    public static final String[] HIBERNATE_MAPPING_FILES = {
        // baffle
        "com/evbevex/crucible/model/FileRevisionExtraInfo.hbm.xml",
        // thoth
        "com/evbevex/crucible/model/PermissionScheme.hbm.xml",
        "com/evbevex/crucible/model/principalAssociations/AllUser.hbm.xml",
        "com/evbevex/crucible/model/principalAssociations/Role.hbm.xml",
        "com/evbevex/crucible/model/principalAssociations/Anonymous.hbm.xml",
        "com/evbevex/crucible/model/principalAssociations/User.hbm.xml",
        "com/evbevex/crucible/model/principalAssociations/Group.hbm.xml",
        "com/evbevex/crucible/model/Project.hbm.xml",
        "com/evbevex/crucible/model/StateChangeLog.hbm.xml",
        "com/evbevex/crucible/model/ReviewPermaId.hbm.xml",

        // Users.
        "com/atlassian/fecru/user/User.hbm.xml",
        "com/atlassian/fecru/user/UserProfile.hbm.xml",
        // artemis
        "com/evbevex/crucible/model/Review.hbm.xml",
        "com/evbevex/crucible/model/CrucibleRevision.hbm.xml",
        "com/evbevex/crucible/model/FRXRevision.hbm.xml",
        "com/evbevex/crucible/model/Comment.hbm.xml",
        "com/evbevex/crucible/model/Patch.hbm.xml",
        "com/evbevex/crucible/model/CommentReadStatus.hbm.xml",
        "com/evbevex/crucible/model/FileReadStatus.hbm.xml",
        "com/evbevex/crucible/model/StoredPath.hbm.xml",
        "com/evbevex/crucible/model/InlineComment.hbm.xml",
        "com/evbevex/crucible/model/InlineCommentRevisionDetail.hbm.xml",
        "com/evbevex/crucible/model/FRXComment.hbm.xml",
        "com/evbevex/crucible/model/ReviewParticipant.hbm.xml",
        "com/evbevex/crucible/model/CustomField.hbm.xml",
        //activity streams
        "com/evbevex/crucible/model/LogItem.hbm.xml",
        "com/evbevex/crucible/model/CrucibleActivityItem.hbm.xml",
        "com/atlassian/crucible/configuration/metrics/MetricsConfigDef.hbm.xml",
        "com/evbevex/crucible/upload/UploadItem.hbm.xml",
        // monitor
        "com/atlassian/crucible/fisheye/CrucibleReindexMessage.hbm.xml",
        "com/evbevex/crucible/hibernate/DbVersion.hbm.xml",
        // notifications
        "com/evbevex/crucible/notification/Recipient.hbm.xml",
        "com/evbevex/crucible/notification/NotificationStore.hbm.xml",
        // committer mapping
        "com/evbevex/fisheye/model/CommitterUserMapping.hbm.xml",
        // favourites
        "com/atlassian/fisheye/stars/model/BaseStarModel.hbm.xml",
        // recently visited items
        "com/atlassian/fisheye/user/model/RecentlyVisitedItem.hbm.xml",
        // ui content root settings
        "com/evbevex/fisheye/model/ContentRoot.hbm.xml",

        // changeset comments
        "com/atlassian/fisheye/model/ChangesetComment.hbm.xml",

        "com/evbevex/crucible/model/UserAppLink.hbm.xml",

        // repository properties
        "com/atlassian/fecru/properties/UserRepositoryProperty.hbm.xml",
        "com/atlassian/fecru/properties/RepositoryProperty.hbm.xml",

        // user groups
        "com/atlassian/fecru/user/BuiltinGroup.hbm.xml",
        
        // watch
        "com/evbevex/fisheye/web/Watch.hbm.xml",

        // commit watching
        "com/evbevex/fisheye/rep/CommitNotification.hbm.xml",

         // login cookie
        "com/atlassian/fecru/user/LoginCookie.hbm.xml"
    };

    /**
     * Adds all mapping files to the Hibernate configuration.
     */
    public static Configuration addResources(Configuration cfg) {
        // Resources are loaded from the classpath in array order into the given Configuration. The
        // same object is returned, so calls can be chained.
        for (String fileName : HIBERNATE_MAPPING_FILES) {
            cfg.addResource(fileName);
        }
        return cfg;
    }


    /**
     * Passes no partition count, so it comes from the database properties or falls back to 3.
     * Caching is requested, but the global switch can still turn it off.
     */
    public static Configuration getConfig(DatabaseConfig dbConfig, String poolName) {
        return getConfig(dbConfig, null, true, poolName);
    }




    /**
     * Sets the entire basic hibernate configuration.
     *
     * @param dbConfig   database to configure for
     * @return the Hibernate configuration
     */
    public static Configuration getConfig(DatabaseConfig dbConfig, Integer partitionsCount, boolean enableCaching, String poolName) {


        // A new Configuration is built on each call, so settings never carry over between calls.
        Configuration cfg = new Configuration();
        addResources(cfg);

        // This zero batch size, like every setting below, can still be overridden by a batch size
        // in the database properties added at the end.
        if (DISABLE_HIBERNATE_BATCHING) {
            cfg.setProperty("hibernate.jdbc.batch_size", "0");
        }
        cfg.setProperty("hibernate.connection.autocommit", "false");
        cfg.setProperty("hibernate.connection.driver_class", dbConfig.getJdbcDriverClass());
        cfg.setProperty("hibernate.connection.url", dbConfig.getJdbcURL());
        cfg.setProperty("hibernate.connection.username", dbConfig.getUsername());
        cfg.setProperty("hibernate.connection.password", dbConfig.getPassword());
        cfg.setProperty("hibernate.dialect", dbConfig.getDialect());

        // Hibernate creates the pool from this class name and gives it the bonecp.* properties set
        // below.
        cfg.setProperty("hibernate.connection.provider_class", BoneCPConnectionProvider.class.getName());

        //if a partition count is not specified, get it from properties (or default, if it does not exist in properties)
        int boneCpPartitionsCount = (partitionsCount == null ? NumberUtils.toInt(
                dbConfig.getProperties().getProperty(BONECP_PARTITION_COUNT), BONECP_PARTITION_COUNT_DEFAULT)
                : partitionsCount);
        //save partitions count in properties, so other of its consumers can respect it
        dbConfig.getProperties().put(BONECP_PARTITION_COUNT, boneCpPartitionsCount + "");
        //split the configured pool size across the partitions
        int minPerPartition = dbConfig.getMinPoolSize() / boneCpPartitionsCount;
        // For example, a min pool of 10 and a max of 20 split over 3 partitions gives 3 and 6 per
        // partition, so the pool really spans 9 to 18. A min of 2 divides to 0 and is raised to 1,
        // so every partition keeps at least one connection.
        minPerPartition = minPerPartition < 1 ? 1 : minPerPartition;
        int maxPerPartition = dbConfig.getMaxPoolSize() / boneCpPartitionsCount;
        maxPerPartition = (maxPerPartition < 1) ? 1 : maxPerPartition;

        cfg.setProperty(BONECP_IDLE_MAX_AGE, "0");
        cfg.setProperty(BONECP_IDLE_CONNECTION_TEST_PERIOD, "60"); //test idle connections once every hour.

        // The same count was written into the database properties above, so the final
        // addProperties writes the same value and cannot undo it. The per-partition min and max
        // can still be overridden there.
        cfg.setProperty(BONECP_PARTITION_COUNT, boneCpPartitionsCount + "");
        cfg.setProperty(BONECP_ACQUIRE_INCREMENT, "2");
        cfg.setProperty(BONECP_MAX_CONNECTIONS_PER_PARTITION, maxPerPartition + "");
        cfg.setProperty(BONECP_MIN_CONNECTIONS_PER_PARTITION, minPerPartition + "");
        cfg.setProperty(BONECP_STATEMENTS_CACHE_SIZE, "50"); // limit to 50 different types of sql statements
        cfg.setProperty(BONECP_RELEASE_HELPER_THREADS, "3"); //for release connection
        cfg.setProperty(BONECP_POOL_NAME, poolName); 
        cfg.setProperty(BONECP_CONNECTION_HOOK_CLASS_NAME, BoneCPConnectionHook.class.getName());

        cfg.setProperty("hibernate.show_sql", Boolean.toString(dbConfig.isShowSQL()));
        cfg.setProperty("hibernate.generate_statistics", Boolean.toString(dbConfig.isGenerateStatistics()));

        // The cache region factory and its config resource are set even when caching is off; only
        // the two flags below change.
        cfg.setProperty("net.sf.ehcache.configurationResourceName", "ehcache.xml");
        cfg.setProperty("hibernate.cache.region.factory_class", "net.sf.ehcache.hibernate.SingletonEhCacheRegionFactory");

        // Caching is on only when neither the global system-property switch nor the caller's flag
        // disables it.
        if (!DISABLE_HIBERNATE_CACHING && enableCaching) {
            cfg.setProperty("hibernate.cache.use_second_level_cache", "true");
            cfg.setProperty("hibernate.cache.use_query_cache", "true");
        } else {
            cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
            cfg.setProperty("hibernate.cache.use_query_cache", "false");
        }

        // Passed as the JDBC constant's numeric value, 2 for read committed.
        cfg.setProperty("hibernate.connection.isolation", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
        cfg.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");


        // record the column lengths declared in the mapping files
        fieldLengths = recordFieldLengths(cfg);

        // Oracle overrides come after the general settings, so they replace the batch and
        // statement-cache values set earlier. They come before addProperties, so the database
        // properties can still change them.
        if (DBType.ORACLE.equals(dbConfig.getType())) {
            // for oracle we always turn batching and statement caching off
            cfg.setProperty("hibernate.jdbc.batch_size", "0");
            cfg.setProperty(BONECP_STATEMENTS_CACHE_SIZE, "0");
            cfg.setProperty("hibernate.dbcp.ps.maxIdle", "0"); 
        }

        // the database properties override the standard settings.
        cfg.addProperties(dbConfig.getProperties());

        return cfg;
    }


    /**
     * This is 16,777,215. Columns declared at or above it are left out of the length map, so
     * getLength returns null for them.
     */
    private static final int TEXT_FIELD_SIZE = (1 << 24) - 1;  // arbitrary number which is 16mb, doesn't matter how big

    /**
     * Null until the first getConfig call, which is what getLength checks for.
     */
    private static Map<Pair<Class, String>, Integer> fieldLengths;

    /**
     * Used when no count is passed and the database properties have no parseable
     * bonecp.partitionCount.
     */
    public static final int BONECP_PARTITION_COUNT_DEFAULT = 3;
    public static final String BONECP_PARTITION_COUNT = "bonecp.partitionCount";
    public static final String BONECP_MIN_CONNECTIONS_PER_PARTITION = "bonecp.minConnectionsPerPartition";
    public static final String BONECP_MAX_CONNECTIONS_PER_PARTITION = "bonecp.maxConnectionsPerPartition";
    public static final String BONECP_ACQUIRE_INCREMENT = "bonecp.acquireIncrement";
    public static final String BONECP_STATEMENTS_CACHE_SIZE = "bonecp.statementsCacheSize";
    public static final String BONECP_RELEASE_HELPER_THREADS = "bonecp.releaseHelperThreads" ;
    public static final String BONECP_IDLE_MAX_AGE = "bonecp.idleMaxAgeInMinutes";
    public static final String BONECP_IDLE_CONNECTION_TEST_PERIOD = "bonecp.idleConnectionTestPeriodInMinutes";
    public static final String BONECP_POOL_NAME =  "bonecp.poolName";
    public static final String BONECP_CONNECTION_HOOK_CLASS_NAME = "bonecp.connectionHookClassName";


    /**
     * Walks each mapped class and then its mapped superclass chain. For each property it stores
     * the length of the first column under the key (mapped class, property name), so inherited
     * properties can be looked up by the subclass. Properties with no column are skipped. When
     * names repeat along the chain, the superclass's property is visited later and overwrites the
     * entry.
     */
    private static Map<Pair<Class, String>, Integer> recordFieldLengths(Configuration cfg) {
        Map<Pair<Class, String>, Integer> sizes = Maps.newHashMap();

        Iterator iter = cfg.getClassMappings();
        while (iter.hasNext()) {
            PersistentClass persistentClass = (PersistentClass) iter.next();
            Class mappedClass = persistentClass.getMappedClass();
            while (persistentClass != null) {
                Iterator iter2 = persistentClass.getPropertyIterator();
                while (iter2.hasNext()) {
                    Property property = (Property) iter2.next();
                    Iterator columnIterator = property.getColumnIterator();
                    if (columnIterator.hasNext()) {
                        int length = ((Column) columnIterator.next()).getLength();
                        if (length < TEXT_FIELD_SIZE) {
                            sizes.put(Pair.newInstance(mappedClass, property.getName()), length);
                        }
                    }
                }
                // Ends the walk when the chain reaches an unmapped root, where getSuperclass
                // returns null.
                persistentClass = persistentClass.getSuperclass();
            }
        }

        return sizes;
    }


    /**
     * Returns null when no length was recorded for that class and field, including fields whose
     * column is at least TEXT_FIELD_SIZE long.
     */
    public static Integer getLength(Class clazz, String field) {
        if (fieldLengths == null) {
            throw new IllegalStateException("Hibernate has not been configured");
        }
        return fieldLengths.get(Pair.newInstance(clazz, field));
    }
}
