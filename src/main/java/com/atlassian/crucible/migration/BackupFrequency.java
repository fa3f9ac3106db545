package com.atlassian.crucible.migration;

/**
 * How often a scheduled backup runs. Each gives the day-of-month, month and day-of-week fields
 * of its cron expression; the time of day comes first.
 */
public enum BackupFrequency {
    DAILY("* * ?"),
    WEEKDAYS("? * MON-FRI"),
    WEEKLY("? * SUN"),
    MONTHLY("1 * ?");

    private final String cronExpression;

    BackupFrequency(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
