package com.atlassian.fisheye.quartz;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * A scheduled job with its trigger and, for cron triggers, the cron expression (empty otherwise).
 */
public class JobInfo
{
    private final JobDetail jobDetail;
    private final Trigger trigger;
    private final String cronExpression;

    public JobInfo(JobDetail jobDetail, Trigger trigger, String cronExpression)
    {
        this.jobDetail = jobDetail;
        this.trigger = trigger;
        this.cronExpression = cronExpression;
    }

    public JobDetail getJobDetail()
    {
        return jobDetail;
    }

    public Trigger getTrigger()
    {
        return trigger;
    }

    public String getCronExpression()
    {
        return cronExpression;
    }
}
