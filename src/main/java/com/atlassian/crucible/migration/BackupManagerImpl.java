/*
 * Creates ZIP backups of chosen items in the backup directory and manages one recurring backup
 * schedule stored in the root configuration. Every backup goes through the maintenance manager
 * into the synchronized createBackup, which writes the selected items in order, appends a
 * backup.properties entry, and publishes live progress through the BackupStatus held in the status
 * field. returnAndCreateBackupWithName runs the same work on the thread pool and returns once the
 * worker has started and signalled a shared mutex. Schedules become Quartz cron expressions, are
 * written to the config and registered as one job under a fixed name and group, and startSchedule
 * rebuilds that job from the config after construction.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.maintenance.MaintenanceManager;
import com.atlassian.crucible.maintenance.MaintenanceTask;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.resource.ThreadPool;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.BackupFrequencyType;
import com.evbevex.fisheye.config1.BackupItemType;
import com.evbevex.fisheye.config1.BackupType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.StringUtil;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.quartz.SchedulerException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Default implementation that does the work
 */
public class BackupManagerImpl extends AbstractBackupManager implements BeanFactoryAware {
    /**
     * Pattern for generated archive names; note the day field comes before the month field.
     */
    private static final String DATE_FORMAT = "yyyy-dd-MM_HHmm";
    private final FisheyeVersionInfo version = new FisheyeVersionInfo();

    @Resource(name = "maintenanceManager")
    private MaintenanceManager maintenanceManager;

    @Resource(name = "quartzManager")
    private QuartzManager quartzManager;

    @Resource(name = "threadPool")
    private ThreadPool executorService;

    @Autowired
    private RootConfig rootConfig;

    /**
     * Status of the latest backup run by this instance: null until createBackup first runs, then
     * replaced at the start of each backup, so a failed backup stays visible here with state
     * ERROR.
     */
    private BackupStatus status = null;

    /**
     * Handle of the active schedule, set by enableScheduledBackups and cleared to null when that
     * handle's cancel succeeds.
     */
    private ScheduledBackupJob scheduledJob = null;

    /**
     * Handed to each item's getSaver during a backup; filled by Spring through setBeanFactory.
     */
    private AutowireCapableBeanFactory beanFactory;


    /**
     * Runs after injection and re-registers the schedule only when the config has an enabled
     * schedule element. Because it goes through enableScheduledBackups, the schedule is also
     * rewritten to the config. Scheduler failures are logged rather than thrown, so startup
     * continues without a schedule.
     */
    @PostConstruct
    public void startSchedule() {
        ConfigDocument.Config cfg = rootConfig.getConfig();
        BackupType.Schedule schedule;
        if (cfg.isSetBackup() && null != (schedule = cfg.getBackup().getSchedule())) {
            if (schedule.getEnabled()) {
                String prefix = schedule.getPrefix();
                String pattern = schedule.getDatePattern();
                String time = schedule.getTime();
                BackupFrequency frequency = BackupFrequency.valueOf(schedule.getFrequency().toString());
                Set<String> items = new HashSet<String>();
                for (BackupType.Schedule.Items.Item item : schedule.getItems().getItemArray()) {
                    items.add(item.getName().toString());
                }

                try {
                    enableScheduledBackups(prefix, pattern, frequency, time, items);
                }
                catch (SchedulerException se) {
                    Logs.APP_LOG.error("Unable to activate the automated backup schedule.", se);
                }
            }
        }
    }

    /**
     * Builds a timestamped archive path in the backup directory; used when no usable name is
     * given.
     */
    private File createFile() {
        final File backupDir = rootConfig.getBackupDir();
        final String filename = suggestFilename();
        return new File(backupDir, filename);
    }

    /**
     * The name changes only once a minute, so backups started within the same minute are given the
     * same name.
     */
    public String suggestFilename() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return "backup_" + format.format(new Date()) + ".zip";
    }


    /**
     * Couple of sanity checks.  null means create a new backup file name.
     * Any directory part of the name is dropped, so the file always ends up in the backup directory.
     *
     * @param name The name of the final archive file.
     * @return The actual file inside the backup directory.
     */
    private File sanitize(String name) {
        // Keeps only the last path element, e.g. "../tmp/b.zip" becomes "b.zip"; a null, empty or
        // name-less input falls through to a generated name.
        name = (name == null) ? null : new File(name).getName();

        if (StringUtil.nullOrEmpty(name)) {
            return createFile();
        } else {
            return new File(rootConfig.getBackupDir(), name);
        }
    }

    /**
     * Runs the backup on the calling thread under the maintenance manager. A fresh object is
     * passed as the mutex because nobody waits on it here, so its notifications go unheard.
     */
    public File createBackupAtLocation(File archive, Collection<String> selectedItems, final Map<String, String> params, final ProgressMonitor monitor) throws IOException {
        return maintenanceManager.doMaintenance("Creating a backup.", new MaintenanceTask<File, IOException>() {
            public File perform() throws IOException {
                return createBackup(archive, selectedItems, params, monitor, new Object());
            }
        });
    }

    public File createBackupWithName(String archive, Collection<String> selectedItems, Map<String, String> params,
                                     final ProgressMonitor monitor) throws IOException {

        // The name is reduced to a plain file name inside the backup directory before the backup
        // starts.
        final File file = sanitize(archive);
        return createBackupAtLocation(file, selectedItems, params, monitor);
    }

    public void returnAndCreateBackupWithName(String fname, final Collection<String> selectedItems,
                                              final Map<String, String> params, ProgressMonitor monitor) throws InterruptedException {
        // The caller holds the mutex while submitting the task and releases it only inside wait(),
        // so a notification sent by the worker cannot arrive before the caller is waiting.
        final File archive = sanitize(fname);
        final AtomicBoolean running = new AtomicBoolean(false);
        final Object mutex = new Object();
        synchronized (mutex) {
            executorService.getExecutor().submit(new Runnable() {
                public void run() {
                    try {
                        // Set before the backup begins so the waiting loop can tell a real wake-up
                        // from a spurious one.
                        running.set(true);
                        maintenanceManager.doMaintenance("Creating a backup.", new MaintenanceTask<Void, Exception>() {
                            public Void perform() throws Exception {
                                createBackup(archive, selectedItems, params,
                                        new MessageLoggingProgressMonitor(Logs.APP_LOG), mutex);
                                return null;
                            }
                        });
                    }
                    catch (Throwable e) {
                        Logs.APP_LOG.warn("Backup failed.", e);
                        // Errors are rethrown unchanged; any other failure is wrapped, and since
                        // the task runs on the executor the exception does not reach the caller of
                        // this method.
                        if (e instanceof Error) {
                            throw (Error) e;
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                    finally {
                        // Wakes the caller even if the backup failed before createBackup reached
                        // its own notification, so the caller never waits forever.
                        synchronized (mutex) {
                            mutex.notifyAll();
                        }
                    }
                }
            });

            // Returns once the worker has started and notified, which normally happens after
            // createBackup has fixed the pending item list; the backup itself keeps running in the
            // background.
            while (!running.get()) { mutex.wait(); }
        }
    }

    /**
     * Synchronized on this instance, so only one backup runs at a time and enableScheduledBackups
     * also waits for a running backup. Whatever the outcome, the state ends as COMPLETED or ERROR
     * and the file stream is closed.
     */
    private synchronized File createBackup(File file, Collection<String> selectedItems, Map<String, String> params,
                                           ProgressMonitor monitor, Object mutex) throws IOException {
        OutputStream out = null;
        // A null file means a generated name in the backup directory.
        final File archive = (file == null) ? createFile() : file;
        final AtomicReference<BackupStatus.State> state = new AtomicReference<BackupStatus.State>(BackupStatus.State.RUNNING);
        // When quiet is true the caller's monitor is not given to the sink, so messages are only
        // stored; a missing or non-"true" value means not quiet.
        final boolean quietMode = Boolean.parseBoolean(params.get("quiet"));
        StoringProgressMonitor sink;
        if (quietMode) {
            sink = new StoringProgressMonitor();
        } else {
            sink = new StoringProgressMonitor(monitor);
        }

        BackupStatus status;

        try {
            final AtomicReference<String> currentItemName = new AtomicReference<String>(null);
            final List<String> completedItems = new ArrayList<String>();
            final Map<String, BackupItem> pendingItems = new LinkedHashMap<String, BackupItem>();

            String message;
            // Every getter reads the shared atomics and collections created above, so a caller
            // polling getStatus sees progress while the backup is still running.
            status = new BackupStatus() {
                public State getState() {
                    return state.get();
                }

                public File getFile() {
                    return archive;
                }

                public List<Message> getOutput() {
                    return sink.getMessages();
                }

                public String getCurrentItem() {
                    return currentItemName.get();
                }

                public Collection<String> getCompletedItems() {
                    return completedItems;
                }

                public Collection<String> getPendingItems() {
                    return pendingItems.keySet();
                }

                public void cancel() {
                    // cancelling a running backup is not supported
                }

            };
            this.status = status;

            Logs.APP_LOG.info("Beginning backup process");
            // The parent directory and file are created and made private before any data is
            // written.
            IOHelper.mkdirs(archive.getParentFile());
            IOHelper.createNewFile(archive);
            new FileSystemUtils().privatise(archive);
            out = new BufferedOutputStream(new FileOutputStream(archive));
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out));

            // The value must parse as an int; a non-numeric value throws NumberFormatException,
            // which the Throwable handler below wraps, leaving the state ERROR.
            if (params.containsKey("compression")) {
                Logs.APP_LOG.info("Using custom ZIP compression level " + params.get("compression"));
                int compression = Integer.parseInt(params.get("compression"));
                zos.setLevel(compression);
            }

            // Mandatory items are always included; others only when their name is in
            // selectedItems. The LinkedHashMap keeps the order of the inherited items map, which
            // is the order they are written.
            for (Map.Entry<String, BackupItem> entry : items.entrySet()) {
                String name = entry.getKey();
                BackupItem item = entry.getValue();
                if (item.isMandatory() || selectedItems.contains(name)) {
                    pendingItems.put(name, item);
                }
            }

            // Signals a waiting returnAndCreateBackupWithName caller that the item list is fixed
            // and the archive file exists.
            synchronized (mutex) {
                mutex.notifyAll();
            }

            sink.update(new Message("Starting Backup ..."));
            // Iterates over a copy because each entry is removed from pendingItems inside the
            // loop; iterating the live entry set would throw ConcurrentModificationException.
            for (Map.Entry<String, BackupItem> entry : new LinkedHashSet<Map.Entry<String, BackupItem>>(pendingItems.entrySet())) {
                String name = entry.getKey();
                currentItemName.set(name);
                BackupItem item = entry.getValue();
                pendingItems.remove(name);
                sink.update(new Message("Backing up " + name + "..."));
                // Each item's saver writes its own entries into the shared zip stream and reports
                // warnings through the sink.
                item.getSaver(beanFactory).backup(zos, sink, params);
                completedItems.add(name);
                currentItemName.set(null);
            }

            // Metadata is written after all items, so it is the last entry in the archive.
            addMetaData(zos, sink);
            zos.finish();
            zos.flush();
            // COMPLETED is set only after the zip is finished and flushed; the finally block turns
            // any other exit into ERROR.
            state.set(BackupStatus.State.COMPLETED);
            if (sink.hasWarnings()) {
                message = "Backup completed with warnings in: " + archive.getAbsolutePath();
                sink.update(new Message(message));
                List<Message> warnings = sink.getWarnings();

                sink.update(new Message("Warnings:"));
                for (Message w : warnings) {
                    sink.update(new Message("- " + w.getMessage()));
                }
            } else {
                message = "Backup completed in: " + archive.getAbsolutePath();
                sink.update(new Message(message));
            }
            Logs.APP_LOG.info(message);
        }
        catch (IOException ioe) {
            // Failures are recorded in the sink so getStatus output shows them, then rethrown;
            // checked non-IO exceptions are wrapped in RuntimeException.
            sink.update(Message.newWarning(ioe));
            sink.update(new Message("Backup failed"));
            throw ioe;
        }
        catch (Throwable re) {
            sink.update(Message.newWarning(re));
            sink.update(new Message("Backup failed"));

            if (re instanceof RuntimeException) {
                throw (RuntimeException) re;
            } else {
                throw new RuntimeException(re);
            }
        }
        finally {
            // Still RUNNING here means an exception escaped before completion.
            if (state.get() == BackupStatus.State.RUNNING) {
                state.set(BackupStatus.State.ERROR);
            }
            // Closing the underlying file stream also flushes its buffer; the zip stream itself
            // was already finished and flushed on success.
            IOUtils.closeQuietly(out);
        }

        return archive;
    }

    /**
     * Stores product, version, build, build date and creation time as a Java properties file in a
     * backup.properties entry.
     */
    private void addMetaData(ZipOutputStream zos, StoringProgressMonitor monitor) throws IOException {
        Properties props = new Properties();
        props.put("product", AppConfig.getProductName());
        props.put("version", version.getReleaseNum());
        props.put("build", version.getBuildNumber());
        props.put("builddate", version.getBuildDate());
        props.put("created", new Date().toString());

        monitor.update(new Message("Writing backup meta data..."));
        ZipEntry entry = new ZipEntry("backup.properties");

        zos.putNextEntry(entry);
        // Writes straight into the current zip entry; the entry is closed by the later
        // zos.finish().
        props.store(zos, null);
    }

    /**
     * Returns the status of the latest backup, or null if none has run.
     */
    public BackupStatus getStatus() {
        return status;
    }

    /**
     * Replaces any existing schedule: the cron expression is built first, so a malformed time or
     * null frequency throws before the old job is cancelled. Cancelling the old handle deletes the
     * Quartz job and marks the config schedule disabled; writeSchedule then saves the new one as
     * enabled before the job is registered again under the same name and group.
     */
    public synchronized ScheduledBackupJob enableScheduledBackups(final String prefix, final String datePattern,
                                                                  final BackupFrequency frequency, final String time,
                                                                  Collection<String> items) throws SchedulerException {

        final String cronExpression = toCronExpression(time, frequency);

        if (scheduledJob != null) {
            scheduledJob.cancel();
        }

        try {
            writeSchedule(prefix, datePattern, frequency, time, items);
        }
        catch (IOException ioe) {
            throw new SchedulerException("Error saving backup schedule.", ioe);
        }

        try {
            quartzManager.scheduleCronJob("scheduledBackupJob",
                    "system",
                    BackupJob.class,
                    cronExpression,
                    true);
        } catch (ParseException pe) {
            throw new SchedulerException("Unexpected error generating cronjob expression.", pe);
        }

        // Copied so the returned handle's item set does not follow later changes to the caller's
        // collection.
        final Collection<String> backupItems = new HashSet<String>(items);
        return scheduledJob = new ScheduledBackupJob() {
            boolean canceled = false;

            public String getPrefix() {
                return prefix;
            }

            public String getDatePattern() {
                return datePattern;
            }

            public Collection<String> getItems() {
                return backupItems;
            }

            public String getTime() {
                return time;
            }

            public BackupFrequency getFrequency() {
                return frequency;
            }

            // Deletes the job, clears the shared handle and disables the schedule in the saved
            // config. canceled is only set when every step succeeds, so a failed cancel can be
            // retried; errors are logged, not thrown.
            public void cancel() {
                if (!canceled) {
                    try {
                        quartzManager.deleteJob("scheduledBackupJob", "system");
                        scheduledJob = null;

                        ConfigDocument.Config cfg = rootConfig.getConfig();
                        BackupType.Schedule schedule;
                        if (cfg.isSetBackup() && null != (schedule = cfg.getBackup().getSchedule())) {
                            schedule.setEnabled(false);
                            rootConfig.saveConfig();
                        }

                        canceled = true;
                    } catch (SchedulerException se) {
                        Logs.APP_LOG.error("Error canceling the scheduled backup task.", se);
                    }
                    catch (IOException ioe) {
                        Logs.APP_LOG.error("Error canceling the scheduled backup task.", ioe);
                    }
                }
            }
        };
    }

    private void writeSchedule(String prefix, String datePattern, BackupFrequency frequency, String time,
                               Collection<String> itemNames) throws IOException {
        ConfigDocument.Config cfg = rootConfig.getConfig();
        String existingPath = null;
        // A custom schedule path from the current config is carried over, because the whole backup
        // element is rebuilt below.
        if (cfg.isSetBackup() && cfg.getBackup().getSchedule() != null && cfg.getBackup().getSchedule().isSetPath()) {
            existingPath = cfg.getBackup().getSchedule().getPath();
        }
        // A new backup element holding only the schedule replaces the existing one when set on the
        // config.
        final BackupType bt = BackupType.Factory.newInstance();
        final BackupType.Schedule schedule = bt.addNewSchedule();
        schedule.setEnabled(true);
        if (!StringUtil.nullOrEmpty(existingPath)) {
            schedule.setPath(existingPath);
        }
        schedule.setPrefix(prefix);
        schedule.setDatePattern(datePattern);
        schedule.setFrequency(BackupFrequencyType.Enum.forString(frequency.name()));
        schedule.setTime(time);

        final BackupType.Schedule.Items items = schedule.addNewItems();
        // Duplicate item names are dropped before they are written to the config.
        for (String item : new HashSet<String>(itemNames)) {
            items.addNewItem().setName(BackupItemType.Enum.forString(item));
        }

        cfg.setBackup(bt);
        rootConfig.saveConfig();
    }

    public ScheduledBackupJob getScheduledBackupJob() {
        return scheduledJob;
    }

    /**
     * Generate a timed cronjob expression
     *
     * @param HHmm   Time expression of 24hour clock. (Example: 07:05 pm = "19:05.")
     * @param freq   a BackupFrequency expression
     * @return A Quartz CronJob expression
     * @throws IllegalArgumentException if the time string is malformed or the frequency is null
     */
    protected static String toCronExpression(String HHmm, BackupFrequency freq) throws IllegalArgumentException {
        // Only the number of colon-separated parts is checked: "19:05" passes, while "7:5:3" and
        // "19:" are rejected because they split into three and one parts.
        if (HHmm == null || HHmm.split(":").length != 2)
            throw new IllegalArgumentException("Invalid time string: " + HHmm);
        if (freq == null)
            throw new IllegalArgumentException("Frequency was null");

        String hours = HHmm.split(":")[0];
        String minutes = HHmm.split(":")[1];
        // For "19:05" this gives "0 05 19 " followed by the frequency's own cron fields, matching
        // Quartz's field order of seconds, minutes, hours, then the rest.
        return String.format("0 %s %s %s", minutes, hours, freq.getCronExpression());
    }

    /**
     * The cast throws ClassCastException if the factory does not support autowiring.
     */
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }
}
