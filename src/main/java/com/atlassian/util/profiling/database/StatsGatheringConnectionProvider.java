/*
 * Wraps a BoneCP connection provider for Hibernate and logs, at debug level, how many nanoseconds
 * each connection fetch and release takes in the delegate. Each log line is tagged with a number
 * unique to the instance. Configuration and the aggressive-release query go straight to the
 * delegate. Each instance also registers a JVM shutdown hook that shuts down the log4j logger
 * repository.
 */
package com.atlassian.util.profiling.database;

import com.jolbox.bonecp.provider.BoneCPConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

        public class StatsGatheringConnectionProvider implements ConnectionProvider {

    private Logger log = Logger.getLogger("connProviderStats");
    /**
     * Shared by all instances so that each provider gets its own id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();
    private final int instanceId;

    ConnectionProvider delegate = new BoneCPConnectionProvider();

    public StatsGatheringConnectionProvider() {

        // Ids are 1 for the first instance, 2 for the second, and so on; the atomic increment
        // stops two threads constructing at once from getting the same id.
        instanceId = instanceCounter.incrementAndGet();

        // One hook is added per instance, so three providers register three hooks, and each shuts
        // down the log4j repository at exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                LogManager.getLoggerRepository().shutdown();
            }
        });
        log.debug("[" + instanceId + "] StatsGatheringConnectionProvider created");
    }

    @Override
    public void configure(Properties props) throws HibernateException {
        delegate.configure(props);
        log.debug("StatsGatheringConnectionProvider configured.");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Only the delegate call is timed; if it throws, nothing is logged and the exception
        // propagates.
        long startTime = System.nanoTime();
        Connection result = delegate.getConnection();
        long time = System.nanoTime() - startTime;
        log.debug("[" + instanceId + "] getConnection took (ns):     " + time);
        return result;
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        long startTime = System.nanoTime();
        delegate.closeConnection(conn);
        long time = System.nanoTime() - startTime;
        log.debug("[" + instanceId + "] closeConnection took (ns):   " + time);
    }

    public void close() throws HibernateException {
        log.debug("[" + instanceId + "] StatsGatheringConnectionProvider closed.");

    }

    @Override
    public boolean supportsAggressiveRelease() {
        return delegate.supportsAggressiveRelease();
    }
}
