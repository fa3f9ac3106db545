/*
 * Gathers JVM, operating system, memory, database pool, plugin, trusted-application and
 * modified-file details for an admin page, and offers actions that write a thread dump or request
 * a garbage collection. Values come from System properties, Runtime, the RuntimeMXBean, static
 * configuration helpers and injected services, and most are read again on each getter call. The
 * plugin factory and trusted-applications manager arrive through setters, so they must be set
 * before the plugin or trusted-app getters run. writeThreadDump records its outcome in fields that
 * the page reads afterwards through the matching getters, and getTrustedAppsIds keeps its first
 * result for the life of the instance.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.trustedapplications.DefaultFisheyeTrustedApplicationsManager;
import com.atlassian.modzdetector.ModzRegistryException;
import com.atlassian.security.auth.trustedapps.TrustedApplication;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.support.ModzDetectorCache;
import com.evbevex.fisheye.support.ThreadDumpHelper;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.plugins.PluginDataFactory;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.google.common.collect.Iterables;
import com.opensymphony.xwork.ActionSupport;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.math.NumberUtils;

public class SystemInfoAction extends ActionSupport {

    @Resource
    protected RootConfig rootConfig;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    /**
     * Captured once when the action is built; getJVMInputArguments falls back to "Unknown" if this
     * is null.
     */
    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    /**
     * Pattern "###" prints whole numbers with no grouping separator and no fraction digits.
     */
    private final DecimalFormat df = new DecimalFormat("###");
    /**
     * Pattern "###%" multiplies by 100 and rounds to a whole percent, so 0.256 prints as "26%".
     */
    private final DecimalFormat pcf = new DecimalFormat("###%");

	private PluginDataFactory pluginDataFactory;
    /**
     * Filled lazily by getTrustedAppsIds and never cleared, so trusted apps added later do not
     * show on this instance.
     */
    private Iterable<String> apps;


    @Resource
    private DBControlFactory factory;
    /**
     * Source of the modified and removed file lists; each query goes through getModifications.
     */
    private ModzDetectorCache modz = new ModzDetectorCache();
    private DatabaseConfig dbConfig = null;

	private DefaultFisheyeTrustedApplicationsManager trustedApplicationsManager;


	/**
	 * Outcome of writeThreadDump for the page: the path and written flag are set only on success,
	 * and the error text only on IOException.
	 */
	private boolean errorWritingThreadDump;
    private boolean threadDumpWritten;
    private String threadDumpWriteError;
    private String threadDumpFile;

    public boolean isErrorWritingThreadDump() {
        return errorWritingThreadDump;
    }

    public boolean isThreadDumpWritten() {
        return threadDumpWritten;
    }

    public String getThreadDumpWriteError() {
        return threadDumpWriteError;
    }

    public String getThreadDumpFile() {
        return threadDumpFile;
    }

    /**
     * Returns SUCCESS even when the dump fails, so the page must check isErrorWritingThreadDump to
     * tell the two apart.
     */
    public String writeThreadDump() {
        try {
            errorWritingThreadDump = false;

            File td = ThreadDumpHelper.dumpThreadsToLogDir();
            this.threadDumpFile = td.getAbsolutePath();
            this.threadDumpWritten = true;
        } catch (IOException e) {
            errorWritingThreadDump = true;
            threadDumpWriteError = e.getMessage();
        }

        return SUCCESS;
    }


    public void setTrustedApplicationsManager(DefaultFisheyeTrustedApplicationsManager trustedApplicationsManager) {
        this.trustedApplicationsManager = trustedApplicationsManager;
    }

	public void setPluginDataFactory(PluginDataFactory pluginDataFactory) {
		this.pluginDataFactory = pluginDataFactory;
    }

    /**
     * Uses the whole-number pattern in df, so byte counts show without decimals.
     */
    private String getFormattedNum(long num) {
        return LargeNumberFormatter.formatValue(df, num);
    }

    /**
     * Runtime.totalMemory is the heap currently reserved, not the maximum the JVM may grow to.
     */
    public String getTotalMemory() {
        return getFormattedNum(Runtime.getRuntime().totalMemory());
    }

    public String getFreeMemory() {
        return getFormattedNum(Runtime.getRuntime().freeMemory());
    }

    /**
     * Used share is (total - free) / total; with total 200 MB and free 50 MB this is 0.75, shown
     * as "75%". A zero total would give NaN from float division, so "100%" is returned instead.
     */
    public String getUsedMemoryPcStr() {
        final long total = Runtime.getRuntime().totalMemory();
        final long free = Runtime.getRuntime().freeMemory();
        if (total == 0L) return "100%";
        return pcf.format(((float) (total - free)) / total);
    }

    /**
     * With total 200 MB and free 50 MB this gives 0.25, shown as "25%". Each getter samples
     * Runtime afresh, so used and free read one after another may not add up to exactly 100%.
     */
    public String getFreeMemoryPcStr() {
        final long total = Runtime.getRuntime().totalMemory();
        final long free = Runtime.getRuntime().freeMemory();
        if (total == 0L) return "0%";
        // DecimalFormat is not thread-safe, so the shared pcf is locked while it formats.
        synchronized (pcf) {
            return pcf.format(((float) (free)) / total);
        }
    }

    /**
     * Resolves the configuration for the effective user; the Crowd getters below read their
     * settings from it.
     */
    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    public String getFisheyeHome() {
        return AppConfig.getAppHome().getAbsolutePath();
    }

    public String getFisheyeInst() {
        return AppConfig.getInstanceDir().getAbsolutePath();
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    /**
     * The JVM specification version, as opposed to the implementation build that
     * getJVMImplementationVersion reports.
     */
    public String getJVMVersion() {
        return System.getProperty("java.vm.specification.version");
    }

    public String getJVMVendor() {
        return System.getProperty("java.vm.specification.vendor");
    }

    public String getJVMImplementationVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getJavaRuntimeName() {
        return System.getProperty("java.runtime.name");
    }

    public String getJavaVMName() {
        return System.getProperty("java.vm.name");
    }

    public String getOSInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    public String getOSArch() {
        return System.getProperty("os.arch");
    }

    public String getUserTimezone() {
        return System.getProperty("user.timezone");
    }

    /**
     * Joins the JVM launch arguments with single spaces, so ["-Xmx1g", "-Dx=y"] becomes "-Xmx1g
     * -Dx=y".
     */
    public String getJVMInputArguments() {
        if (runtimeMXBean != null) {
            return StringUtil.join(runtimeMXBean.getInputArguments(), " ");
        }
        return "Unknown";
    }

    public boolean canDumpThreads() {
        return ThreadDumpHelper.canDumpThreads();
    }

    public static ThreadInfo[] getThreadInfos() {
        return ThreadDumpHelper.getThreadInfos();
    }

    /**
     * Marks the plain page view as not needing a security token; the other action methods here
     * carry no such annotation.
     */
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    public String execute() throws Exception {
        return SUCCESS;
    }

    /**
     * System.gc is only a request, and the JVM may ignore it; the action returns SUCCESS either
     * way.
     */
    public String forceGC() throws Exception {
        System.gc();
        return SUCCESS;
    }

    /**
     * Copies the factory's data into a new list before sorting it by name, so the sort never works
     * on the factory's own collection.
     */
    public Collection<PluginDataFactory.PluginData> getPlugins() {
        List<PluginDataFactory.PluginData> plugins = new ArrayList<PluginDataFactory.PluginData>();
        plugins.addAll(pluginDataFactory.getPluginData(null, null));
        Collections.sort(plugins, new PluginDataFactory.PluginNameComparator());
        return plugins;
    }

    /**
     * Builds the id list on the first call only; later calls return the cached list.
     */
    public Iterable<String> getTrustedAppsIds() {
        if (apps == null) {
            List<String> buf = new ArrayList<String>();
            for (TrustedApplication app : trustedApplicationsManager.getTrustedApplications()) {
                buf.add(app.getID());
            }
            apps = buf;
        }
        return apps;
    }



    /**
     * Asks the factory again instead of using getPlugins, so no sorting or copying happens just to
     * test for emptiness.
     */
    public boolean hasPlugins() {
        return ! pluginDataFactory.getPluginData(null, null).isEmpty();
    }
    public boolean hasTrustedApps() {
        return ! Iterables.isEmpty(trustedApplicationsManager.getTrustedApplications());
    }

    public boolean isDebugEnabled() {
        return Logs.APP_LOG.isDebugEnabled();
    }
   /**
    * Reads the info from whichever database control is current at the time of the call, so it
    * follows any change of control.
    */
   public DBInfo getDbInfo() {
        return factory.getCurrentControl().getInfo();
    }

    /**
     * Concatenating with "" turns the configured pool size into the string the page shows.
     */
    public String getDbConnectionPoolConfiguredMin() {
        return getDbInfo().getConnectionInfo().getMinPoolSize()+"";
    }

    public String getDbConnectionPoolConfiguredMax() {
        return getDbInfo().getConnectionInfo().getMaxPoolSize()+"";
    }

    /**
     * Effective minimum is minimum per partition times partition count, so 5 per partition over 2
     * partitions gives "10". NumberUtils.toInt turns a null or non-numeric value into 0, which
     * makes the whole product "0".
     */
    public String getDbConnectionPoolEffectiveMin() {
        return NumberUtils.toInt(getDbConnectionPoolMinPerPartition()) * NumberUtils.toInt(getDbConnectionPoolPartitionCount()) +"";
    }

    public String getDbConnectionPoolEffectiveMax() {
        return NumberUtils.toInt(getDbConnectionPoolMaxPerPartition()) * NumberUtils.toInt(getDbConnectionPoolPartitionCount())+"";
    }

    /**
     * Raw bonecp.* property from the Hibernate configuration; it is null when the property is not
     * set.
     */
    public String getDbConnectionPoolPartitionCount() {
        return HibernateUtil.getCfg().getProperty("bonecp.partitionCount");
    }

    public String getDbConnectionPoolMinPerPartition() {
        return HibernateUtil.getCfg().getProperty("bonecp.minConnectionsPerPartition");
    }

    public String getDbConnectionPoolMaxPerPartition() {
        return HibernateUtil.getCfg().getProperty("bonecp.maxConnectionsPerPartition");
    }

    public Integer getDbVersion() {
        return factory.getCurrentControl().getInfo().currentVersion();
    }

    /**
     * Parses the stored Crowd properties text on every call and returns null when the key is
     * absent.
     */
    public Object getCrowdUrl() {
        return PropertiesUtil.loadFromString(getCfg().getSecurity().getCrowd().getCrowdProperties()).get("crowd.server.url");
    }

    public Object getCrowdName() {
        return PropertiesUtil.loadFromString(getCfg().getSecurity().getCrowd().getCrowdProperties()).get("application.name");
    }

    public String getCrowdVersion() {
        return "2.6.2";
    }

     /**
      * An empty result and a registry failure both come back as Collections.emptyList(), which
      * cannot be modified; only the warning log tells the two cases apart.
      */
     public List getModifiedFiles() {
        try {
            return modz.getModifications().modifiedFiles.isEmpty() ? Collections.emptyList() : modz.getModifications().modifiedFiles;
        } catch (ModzRegistryException e) {
            Logs.APP_LOG.warn("Problems calculating modified files: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Same handling as getModifiedFiles, applied to the removed-files list.
     */
    public List getRemovedFiles() {
        try {
            return modz.getModifications().removedFiles.isEmpty() ? Collections.emptyList() : modz.getModifications().removedFiles;
        } catch (ModzRegistryException e) {
            Logs.APP_LOG.warn("Problems calculating removed files: " + e.getMessage());
            return Collections.emptyList();
        }
    }

}
