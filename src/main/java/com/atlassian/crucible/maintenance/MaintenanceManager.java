package com.atlassian.crucible.maintenance;

import com.evbevex.fisheye.logging.Logs;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

@Component("maintenanceManager")
public class MaintenanceManager {
    private static final String DEFAULT_MESSAGE = "It looks like you caught us doing maintenance. Please try again in a bit.";
    private String message = DEFAULT_MESSAGE;
    /**
     * This is a counter rather than a flag, so overlapping maintenance runs keep the site down
     * until the last one ends.
     */
    private AtomicInteger counter = new AtomicInteger();

    /**
     * MBean exposing the maintenance message and state of the enclosing manager.
     */
    public class Maintenance implements MaintenanceMBean {
        public String getMessage() {
            // This returns the raw field, which can be null, unlike getMessage() on the manager.
            return MaintenanceManager.this.message;

        }

        public void setMessage(String message) {
            MaintenanceManager.this.message = message;
        }

        public boolean isDownForMaintenance() {
            return MaintenanceManager.this.isDownForMaintenance();
        }

        public void setDownForMaintenance(boolean down) {
            MaintenanceManager.this.setDownForMaintenance(down);
        }
    }

    /** Supported MBean interface: */
    public interface MaintenanceMBean {
        public String getMessage();
        public void setMessage(String message);
        public boolean isDownForMaintenance();
        public void setDownForMaintenance(boolean down);
    }

    public MaintenanceManager() {
        Logs.APP_LOG.debug("Registering Maintenance MBean");
        MBeanServer server;
        try {
            server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.atlassian.crucible.maintenance:type=MaintenanceMBeanImpl");

            // A bean already under this name is replaced, so constructing the manager again does
            // not fail on a duplicate registration.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }

            server.registerMBean(new Maintenance(), name);
        } catch (Exception e) {
            Logs.APP_LOG.info("Unable to register the maintenance page MBean.", e);
        }
    }

    /**
     * @return the message being displayed to the client wanting to do something
     *         on the website, or the default message if none is set.
     */
    public String getMessage() {
        if (message == null) {
            return DEFAULT_MESSAGE;
        }
        return message;
    }

    /**
     * @param message may be <code>null</code>
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return whether the website is currently down for maintenance, i.e. at
     *         least one maintenance is in progress.
     */
    public boolean isDownForMaintenance() {
        return counter.get() > 0;
    }

    /**
     * Sets the message and performs the task of maintenance. Will ensure the
     * state is set to <code>true</code> and afterwards <code>false</code>
     *
     * @param message will be set on the private <code>message</code> field.
     * @param task will be performed. Might do bulk deletes and stuff, which
     *        should not be screwed up.
     * @return the return value of the task.
     * @throws E any exception that the <b>task </b> might throw (if the
     *         {@link MaintenanceTask#perform()} throws any exception, it will
     *         be delegated here)
     */
    public <T, E extends Throwable> T doMaintenance(String message, MaintenanceTask<T, E> task) throws E {
        // The message is shared. Overlapping runs overwrite each other's text, and the first one
        // to finish resets it to the default.
        setMessage(message);
        setDownForMaintenance(true);
        try {
            return task.perform();
        } finally {
            // This runs even when the task throws, so a failed task never leaves the counter
            // raised.
            setDownForMaintenance(false);
            setMessage(null);
        }
    }

    /**
     * Calls must be paired. An extra false drives the counter below zero, and the site then reads
     * as up until enough true calls balance it.
     */
    public void setDownForMaintenance(boolean down) {
        if (down) {
            counter.incrementAndGet();
        } else {
            counter.decrementAndGet();
        }
    }
}
