package com.atlassian.fisheye.quartz;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.springframework.stereotype.Service;

/**
 * Persists non-system cron jobs in var/data/quartzcron.properties as key "job;group" and value
 * "cron;class", e.g. "nightly;reports" = "0 0 2 * * ?;com.example.NightlyJob".
 */
@Service("quartzManager")
public class QuartzManager
{
    public static final String TRIGGER_PREFIX = "trigger.";
    public static final String SYSTEM = "system";
    private static final String FILE_NAME = "quartzcron.properties";
    private File dir = new File(AppConfig.getInstanceDir(), "var/data");

    private File file;
    private Properties props;
    
    @Resource(name = "quartzScheduler")
    private Scheduler quartzScheduler;

    /**
     * Only has an effect if called before the first start, which builds the file path.
     */
    protected void setDir(final File dir)
    {
    	this.dir = dir;
	}
    /**
     * Start the scheduler. This will have the side effect of
     * resuming scheduling if it has been paused
     * @throws IOException
     * @throws SchedulerException
     */
    public synchronized void start() throws IOException, SchedulerException
    {
        try
        {
            // Props are set only by a first start, so any later call just resumes the paused
            // scheduler.
            if (props != null)
            {
                resumeScheduler();
                return;
            }

            props = new Properties();

            file = new File(dir, FILE_NAME);
            if (file.exists())
            {
                FileInputStream in = new FileInputStream(file);
                try
                {
                    props.load(in);
                }
                finally
                {
                    IOHelper.close(in);
                }
            }

            // Bad keys are removed after the loop, because removing from props while iterating its
            // keySet would throw ConcurrentModificationException.
            Set<Object> badKeys = new HashSet<Object>();
            for (Object key : props.keySet())
            {
                try
                {
                    // TODO: strip out "=" and ";" ?
                    int separator = ((String) key).indexOf(";");
                    // Split at the first ";": a job name cannot contain ";", while a group name
                    // may. A key with no ";" gives index -1, the substring throws, and the key is
                    // dropped as bad.
                    String jobName = ((String) key).substring(0, separator);
                    String groupName = ((String) key).substring(separator + 1);
                    String value = props.getProperty((String) key);
                    separator = value.indexOf(";");
                    // A cron expression containing ";" is split wrongly, so the rest is taken as
                    // the class name.
                    String cronExp = value.substring(0, separator);
                    String className = value.substring(separator + 1);

                    // do not force write here since we are processing existing entries
                    registerJob(jobName, groupName, cronExp, className, false);

                }
                catch (Exception e)
                {
                    badKeys.add(key);
                    Logs.APP_LOG.debug("Error scheduling: " + e.getMessage(), e);
                }
            }

            if (!badKeys.isEmpty())
            {
                // remove keys that did not get registered
                for (Object key : badKeys)
                    props.remove(key);
                // resave properties
                writeProperties();
            }

            // Started only after every stored job is registered.
            quartzScheduler.start();
        }
        catch (IOException e)
        {
            props = null;
            file = null;
            Logs.APP_LOG.error("Could not read scheduler config: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        catch (SchedulerException e)
        {
            Logs.APP_LOG.error("Could not start quartz scheduler: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Register a job and store it to internal persistent storage
     * @param jobName name for job
     * @param groupName name for job group
     * @param cronExp cronExp
     * @param className name of the job class to bind
     * @param forceWrite true to write the properties file immediately
     * @throws org.quartz.SchedulerException
     */
    public void registerJob(String jobName, String groupName, String cronExp, String className, boolean forceWrite)
    throws SchedulerException, IllegalArgumentException, ClassNotFoundException {

        // make sure we save this job before we try to use it
        props.setProperty(jobName + ";" + groupName, cronExp + ";" + className);

        // If the class or cron expression fails, the entry added above stays in props; start
        // removes such entries as bad keys.
        Class clazz = Class.forName(className);

        try
        {
            // Always overwrites; for non-system groups scheduleCronJob also writes the file,
            // whatever forceWrite says.
            scheduleCronJob(jobName, groupName, clazz, cronExp, true);
        }
        catch (ParseException pe)
        {
            throw new IllegalArgumentException("Error parsing cron expression: " + cronExp, pe);
        }

        if (forceWrite)
            writeProperties();
    }

    /**
     * Failures are logged, never thrown; the file is created if missing.
     */
    public synchronized void writeProperties()
    {
        FileOutputStream out = null;
        try
        {
            if (file == null ||
                (!file.exists() && !file.createNewFile()) ||
                !file.canWrite())
            {
                Logs.APP_LOG.warn("Could not save cron properties file " +
                        (file == null ? "'null'" : file.getAbsolutePath()));
                return;
            }

            out = new FileOutputStream(file);
            props.store(out, null);
        }
        catch (IOException e)
        {
            Logs.APP_LOG.warn("Error saving cron properties file " + file.getAbsolutePath());
            Logs.APP_LOG.debug("Error saving cron properties file ", e);
        }
        finally
        {
            if (out != null)
                IOHelper.close(out);
        }
    }

    /**
     * Get all jobs installed by the system, and not the user
     * @return all jobs installed by the system, and not the user
     * @throws SchedulerException
     */
    public List<JobInfo> getSystemJobs() throws SchedulerException
    {
        List<JobInfo> jobs = new ArrayList<JobInfo>();
        for (String groupName : quartzScheduler.getJobGroupNames())
        {
            if (SYSTEM.equals(groupName))
            {
                for (String jobName : quartzScheduler.getJobNames(groupName))
                {
                    // Jobs without a trigger named TRIGGER_PREFIX + job name give null and are
                    // left out.
                    JobInfo jobInfo = getJobInfo(jobName, groupName);
                    if (jobInfo != null)
                        jobs.add(jobInfo);
                }
            }
        }
        return jobs;
    }

    /**
     * Get all jobs installed by the users, and not by the system
     * @return all jobs installed by the users, and not by the system
     * @throws SchedulerException
     */
    public List<JobInfo> getAllJobs() throws SchedulerException
    {
        List<JobInfo> jobs = new ArrayList<JobInfo>();
        for (String groupName : quartzScheduler.getJobGroupNames())
        {
            if (!SYSTEM.equals(groupName))
            {
                for (String jobName : quartzScheduler.getJobNames(groupName))
                {
                    JobInfo jobInfo = getJobInfo(jobName, groupName);
                    if (jobInfo != null)
                        jobs.add(jobInfo);
                }
            }
        }
        return jobs;
    }

    /**
     * Pauses the scheduler and waits until the currently executing jobs have finished.
     * @see #resumeScheduler
     * @throws SchedulerException
     */
    public void pauseScheduler() throws SchedulerException
    {
        // Saved first so the file reflects current jobs before anything stops.
        writeProperties();
        quartzScheduler.pauseAll();
        // Polls every 500 ms; an interrupt ends the wait early, so jobs may still be running on
        // return.
        while (quartzScheduler.getCurrentlyExecutingJobs().size() > 0)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    public void resumeScheduler() throws SchedulerException
    {
        quartzScheduler.resumeAll();
    }

    public Scheduler getQuartzScheduler()
    {
        return quartzScheduler;
    }

    public void setQuartzScheduler(Scheduler quartzScheduler)
    {
        this.quartzScheduler = quartzScheduler;
    }

    /**
     * Trigger a job to immediately execute <b>one</b> time, outside of the normal scheduling.
     * @param jobName unique id for this job
     * @param groupName group this job belongs to
     * @throws SchedulerException
     */
    public void triggerJob(String jobName, String groupName) throws SchedulerException
    {
        Trigger trigger = quartzScheduler.getTrigger(TRIGGER_PREFIX + jobName, groupName);
        if (trigger != null)
        {
            // Fires once at once; a non-repeating SimpleTrigger is then removed so the one-off
            // does not run again at its date, while cron and repeating triggers keep their schedule.
            quartzScheduler.triggerJob(jobName, groupName);
            if (trigger instanceof SimpleTrigger && ((SimpleTrigger) trigger).getRepeatCount() == 0)
            {
                quartzScheduler.unscheduleJob(TRIGGER_PREFIX + jobName, groupName);
            }
        }
    }

    public JobInfo getJobInfo(String jobName, String groupName) throws SchedulerException
    {
        JobDetail job = quartzScheduler.getJobDetail(jobName, groupName);
        Trigger trigger = quartzScheduler.getTrigger(TRIGGER_PREFIX + jobName, groupName);
        if (trigger != null)
        {
            // Empty for non-cron triggers; null is returned when the job has no trigger.
            String cronExp = "";
            if (trigger instanceof CronTrigger)
                cronExp = ((CronTrigger)trigger).getCronExpression();
            return new JobInfo(job, trigger, cronExp);
        }
        return null;
    }

    /**
     * Schedule a cron job in the specified group, created from the specified job class, and bound
     * to a cron trigger built from the cron expression. Returns false if job.name already exists
     * and overwrite not set.
     *
     * @param jobName unique id for this job
     * @param groupName group this job belongs to
     * @param jobClass job class for job, used to create instance of the job
     * @param cronExp cron expression for job schedule
     * @param overwrite true if existing job with same job.name should be overwritten
     * @return true if the job was scheduled, false if it already exists and overwrite is not set
     * @throws SchedulerException
     * @throws ParseException
     */
    public boolean scheduleCronJob(String jobName, String groupName,
                                   Class<? extends Job> jobClass, String cronExp, boolean overwrite)
            throws SchedulerException, ParseException
    {
        return scheduleCronJob(jobName, groupName, jobClass, cronExp, overwrite, null);
    }

    /**
     * Schedule a cron job in the specified group, created from the specified job class, and bound
     * to a cron trigger built from the cron expression. Returns false if job.name already exists
     * and overwrite not set.
     *
     * @param jobName unique id for this job
     * @param groupName group this job belongs to
     * @param jobClass job class for job, used to create instance of the job
     * @param cronExp cron expression for job schedule
     * @param overwrite true if existing job with same job.name should be overwritten
     * @param jobData any data to be passed into the job
     * @return true if the job was scheduled, false if it already exists and overwrite is not set
     * @throws SchedulerException
     * @throws ParseException
     */
    public boolean scheduleCronJob(String jobName, String groupName,
                                   Class<? extends Job> jobClass, String cronExp, boolean overwrite,
                                   Map<String, Object> jobData)
            throws SchedulerException, ParseException
    {
        // The trigger is named after the job in the same group, e.g. job "nightly" gets
        // "trigger.nightly". A bad expression throws ParseException here, before the scheduler is
        // touched.
        Trigger trigger = new CronTrigger(TRIGGER_PREFIX + jobName, groupName, jobName, groupName,
                cronExp, getTimeZone());
        // Firings missed while paused or down are skipped; the job next runs at its next scheduled
        // time.
        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);

        // Read before unscheduling so it can be restored if scheduling fails.
        Trigger oldTrigger = quartzScheduler.getTrigger(TRIGGER_PREFIX + jobName, groupName);

        JobDetail job = quartzScheduler.getJobDetail(jobName, groupName);
        final Class oldJobClass = job != null ? job.getJobClass() : null;

        if (job != null)
        {
            if (overwrite)
            {
                quartzScheduler.unscheduleJob(TRIGGER_PREFIX + jobName, groupName);
                job.setJobClass(jobClass);
                Logs.APP_LOG.debug("Rescheduling " + jobName + " " + groupName + " from");
            }
            else
            {
            	// Not overwriting leaves the existing trigger, resumed in case it was paused.
            	resumeJob(jobName, groupName);
                return false;
            }
        }
        else
        {
            job = new JobDetail(jobName, groupName, jobClass);
        }

        setJobData(job, jobData);

        try
        {
            quartzScheduler.scheduleJob(job, trigger);
        }
        catch (SchedulerException se)
        {
            // restore the previous schedule, if there was one
            if (oldTrigger != null)
            {
                job.setJobClass(oldJobClass);
                quartzScheduler.scheduleJob(job, oldTrigger);
            }
            throw se;
        }

        // System jobs are re-created in code, so only other groups are written to the file.
        if (!SYSTEM.equals(groupName))
        {
            props.setProperty(jobName + ";" + groupName, cronExp + ";" + jobClass.getName());
            writeProperties();
        }

        return true;
    }

    private void setJobData(final JobDetail job, final Map<String, Object> jobData)
    {
        // A null map leaves the job's existing data alone; otherwise the whole map is replaced.
        // Transient data allows non-serializable values.
        if (jobData != null)
        {
            JobDataMap jobDataMap = new JobDataMap();
            jobDataMap.setAllowsTransientData(true);
            jobDataMap.putAll(jobData);
            job.setJobDataMap(jobDataMap);
        }
    }

    /**
     * Schedule a "one-off" style job, created from the specified job class, that executes
     * once at the given date.
     *
     * @param jobName unique id for this job
     * @param groupName group this job belongs to
     * @param jobClass job class for job, used to create instance of the job
     * @param date when the job is to run
     * @throws SchedulerException
     */
    public void scheduleOneOffJob(String jobName, String groupName,
			  			 		  Class jobClass, Date date)
			          			  throws SchedulerException
    {
        // Not written to the properties file, so it does not survive a restart through start.
        JobDetail job = new JobDetail(jobName, groupName, jobClass);
        Trigger trigger = new SimpleTrigger(TRIGGER_PREFIX + jobName, groupName, date);
        quartzScheduler.scheduleJob(job, trigger);
    }

    public void schedulePeriodicJob(String jobName, String groupName,
                                    Class<? extends Job> jobClass, long period,
                                    boolean overwrite, Map<String, Object> jobData) throws SchedulerException
    {
        JobDetail job = quartzScheduler.getJobDetail(jobName, groupName);
        if (job == null)
        {
            job = new JobDetail(jobName, groupName, jobClass);
        }
        else if (overwrite)
        {
            quartzScheduler.deleteJob(jobName, groupName);
        }
        else
        {
            throw new SchedulerException("Job " + jobName + " in group " + groupName + " already exists");
        }

        setJobData(job, jobData);

        // Period is in milliseconds; repeats without end, starting now. Not written to the
        // properties file.
        SimpleTrigger trigger = new SimpleTrigger(TRIGGER_PREFIX + jobName, groupName,
                SimpleTrigger.REPEAT_INDEFINITELY, period);

        quartzScheduler.scheduleJob(job, trigger);
    }


    /**
     * Unschedule a job from the scheduler. Note, this does not delete the Job or Trigger Data, use {@link #deleteJob(String, String)} to do that
     * @param jobName unique id for this job
     * @param groupName group this job belongs to
     * @throws SchedulerException
     */
    public void unscheduleJob(String jobName, String groupName) throws SchedulerException
    {
        // Does nothing once the scheduler is shut down.
        if (quartzScheduler.isShutdown())
        {
            return;
        }
        
        JobDetail job = quartzScheduler.getJobDetail(jobName, groupName);
        if (job != null)
        {
            quartzScheduler.unscheduleJob(TRIGGER_PREFIX + jobName, groupName);
        }
    }

    /**
     * Pause a job temporarily. Job can be resumed with {@link #resumeJob(String, String)} for a given
     * jobName and groupName
     * @param jobName name of the job to pause
     * @param groupName group containing the job
     * @throws SchedulerException
     */
    public void pauseJob(String jobName, String groupName) throws SchedulerException
    {
        quartzScheduler.pauseTrigger(TRIGGER_PREFIX + jobName, groupName);
    }

    /**
     * Resume a job paused by {@link #pauseJob(String, String)}.
     * @param jobName name of job to resume
     * @param groupName group containing the job
     * @throws SchedulerException
     */
    public void resumeJob(String jobName, String groupName) throws SchedulerException
    {
        quartzScheduler.resumeTrigger(TRIGGER_PREFIX + jobName, groupName);
    }

    /**
     * Get the time zone for all cron schedules.
     */
    public TimeZone getTimeZone()
    {
        return AppConfig.getsConfig().getTimezone();
    }

    /**
     * Unschedule and remove the specified job's JobDetail (and thus JobDataMap)
     * @param jobName the unique name of the job to delete
     * @param groupName the unique group name of the job to delete
     * @throws SchedulerException
     */
    public void deleteJob(String jobName, String groupName) throws SchedulerException
    {
        unscheduleJob(jobName, groupName);

        // Fetched again because unscheduling may already have removed the job.
        JobDetail job = quartzScheduler.getJobDetail(jobName, groupName);

        if (job != null)
        {
            quartzScheduler.deleteJob(jobName, groupName);
        }
    }
}
