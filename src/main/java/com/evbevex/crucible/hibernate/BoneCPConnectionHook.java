package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.AcquireFailConfig;

/**
 * Set on the database connection pools (Config): logs failures to get a connection and
 * connections found broken, which would otherwise go unreported until a query fails.
 */
public class BoneCPConnectionHook extends AbstractConnectionHook {
    @Override
    public boolean onAcquireFail(Throwable t, AcquireFailConfig acquireConfig) {
        Logs.APP_LOG.warn("Failed to get a database connection: " + t.getMessage()
                + " (" + acquireConfig.getAcquireRetryAttempts().get() + " attempts left)");
        return super.onAcquireFail(t, acquireConfig);
    }

    @Override
    public boolean onConnectionException(ConnectionHandle connection, String state, Throwable t) {
        Logs.APP_LOG.warn("Database connection error (SQL state " + state + "): " + t.getMessage());
        return super.onConnectionException(connection, state, t);
    }
}
