package com.atlassian.crucible.maintenance;

/**
 * Work done while the site is down for maintenance (see MaintenanceManager.doMaintenance).
 *
 * @param <T> the result of the work
 * @param <E> the exception the work may throw
 */
public interface MaintenanceTask<T, E extends Throwable> {
    T perform() throws E;
}
