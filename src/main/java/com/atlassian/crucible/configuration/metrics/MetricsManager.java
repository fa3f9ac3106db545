package com.atlassian.crucible.configuration.metrics;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the versions of the metrics configuration in the database. A review records the version
 * it was created under, so every version stays readable; a change is stored as a new version.
 * When nothing is stored yet, the default configuration shipped with the program becomes
 * version 1.
 */
public class MetricsManager {
    public static final MetricsManager INSTANCE = new MetricsManager();

    static final String DEFAULT_CONFIG_RESOURCE = "/com/atlassian/crucible/configuration/metrics/default-metrics.xml";

    /** Stored versions never change, so a parsed version is kept for good. */
    private final Map<Integer, MetricsConfig> configs = new ConcurrentHashMap<Integer, MetricsConfig>();

    private MetricsManager() {
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * @return the newest stored version, storing the default configuration first if there is none
     */
    public synchronized Integer getLatestVersion() {
        Integer latest = queryLatestVersion();
        if (latest == null) {
            // Joins the caller's transaction when there is one; only a failure rolls back.
            HibernateUtil.beginTransaction();
            boolean stored = false;
            try {
                latest = queryLatestVersion();
                if (latest == null) {
                    latest = 1;
                    session().save(new MetricsConfigDef(latest, readDefaultConfig(), System.currentTimeMillis()));
                }
                HibernateUtil.commitTransaction();
                stored = true;
            } finally {
                if (!stored) {
                    HibernateUtil.rollbackTransactionIfNotCommitted();
                }
            }
        }
        return latest;
    }

    private Integer queryLatestVersion() {
        return (Integer) session().createQuery("select max(def.version) from MetricsConfigDef def").uniqueResult();
    }

    /**
     * @return the given version, or null if no such version is stored
     */
    public MetricsConfig getConfig(Integer version) {
        if (version == null) {
            return null;
        }
        MetricsConfig config = configs.get(version);
        if (config == null) {
            MetricsConfigDef def = (MetricsConfigDef) session().get(MetricsConfigDef.class, version);
            if (def == null) {
                return null;
            }
            config = MetricsConfig.load(version, def.getConfigXml());
            if (!config.isValid()) {
                Logs.APP_LOG.warn("Stored metrics configuration version " + version + " is not valid");
            }
            configs.put(version, config);
        }
        return config;
    }

    /**
     * Checks the document and stores it as the next version, in the caller's transaction.
     *
     * @param force store a new version even when the document equals the latest one
     * @return the new version, or -1 if the document equals the latest version and nothing was stored
     * @throws XMLValidationException if the document is not a valid metrics configuration
     */
    public synchronized Integer storeNewConfig(String xml, boolean force) throws XMLValidationException {
        Integer latest = getLatestVersion();
        if (!force) {
            MetricsConfigDef current = (MetricsConfigDef) session().get(MetricsConfigDef.class, latest);
            if (current != null && current.getConfigXml().trim().equals(xml.trim())) {
                return -1;
            }
        }
        int version = latest + 1;
        // Checked here, but read back through getConfig only once the caller's transaction has stored it.
        MetricsConfig.parse(version, xml);
        session().save(new MetricsConfigDef(version, xml, System.currentTimeMillis()));
        return version;
    }

    static String readDefaultConfig() {
        InputStream in = MetricsManager.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE);
        if (in == null) {
            throw new IllegalStateException("Missing " + DEFAULT_CONFIG_RESOURCE);
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DEFAULT_CONFIG_RESOURCE, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
