/*
 * Admin action that runs a database migration in the background and lets the page poll for how it
 * is going. execute builds a DBEditHelper without an ActionSupport and wraps it in an
 * AsynchronousMigrater. It registers that migrater with the control factory as the admin operator,
 * then submits it to the thread pool inside a maintenance run, and returns straight away.
 * doProgress later reads the migrater back from the factory, and the getters report its done flag,
 * success flag and log.
 */
package com.atlassian.crucible.actions.admin.database;

import com.atlassian.crucible.maintenance.MaintenanceTask;
import com.evbevex.crucible.hibernate.AdminOperator;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.DbFooterMessageSource;
import com.evbevex.fisheye.logging.Logs;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

public class MigrateDatabaseAction extends BaseDatabaseAction {
    private AsynchronousMigrater migrator;
    @Resource(type= DbFooterMessageSource.class)
    private DbFooterMessageSource dbFooterMessageSource;

    /**
     * Holds a migration's outcome for polls made on other threads. done and success are volatile,
     * and success is always written before done, so a poll that sees done true also sees the final
     * success.
     */
    public static class AsynchronousMigrater implements AdminOperator {
        private final DBEditHelper helper;
        private final DbFooterMessageSource messageSource;
        private volatile boolean done = false;
        private volatile boolean success;

        public AsynchronousMigrater(DBEditHelper helper, DbFooterMessageSource messageSource) {
            this.helper = helper;
            this.messageSource = messageSource;
        }

        public String getOperation() {
            return helper.getOperation();
        }

        public String getStatusMessage() {
            return helper.getStatusMessage();
        }

        public boolean isSuccess() {
            return success;
        }

        public DBControl getSourceDBControl() {
            return helper.getSourceDBControl();
        }

        public DBControl getTargetDBControl() {
            return helper.getTargetDBControl();
        }

        public boolean isDone() {
            return done;
        }

        /**
         * The finally marks the migration done even when helper.migrateToDB throws, and sets
         * success to false in that case. resetTest runs only after a normal return.
         */
        public boolean migrateToDB() {
            boolean exceptionOccured = true;
            try {
                success = helper.migrateToDB();
                exceptionOccured = false;
            } finally {
                if (exceptionOccured){
                    success = false;
                }
                done = true;
            }
            messageSource.resetTest();

            return success;
        }
    }

    public DBControl getSourceDBControl() {
        return migrator.getSourceDBControl();
    }

    public DBControl getTargetDBControl() {
        return migrator.getTargetDBControl();
    }

    public boolean isFinished() {
        return migrator.isDone();
    }

    /**
     * success is false until the migration ends, so this reports failed while it is still running;
     * read it only once isFinished is true.
     */
    public boolean isFailed() {
        return !migrator.isSuccess();
    }

    public String getStatusMessage() {
        return migrator.getStatusMessage();
    }

    /**
     * The page's poll: reads back the migrator that execute stored, so the migration's outcome
     * shows once it ends.
     */
    public String doProgress() {
        // Relies on execute having registered an AsynchronousMigrater as the factory's admin
        // operator; any other operator type makes this cast throw.
        migrator = (AsynchronousMigrater) dbControlFactory.getAdminOperator();
        return "success";
    }

    public String execute() {
        maybeUseCurrentPassword();

        if (dbConfig.getType().equals(DBType.HSQL)) {
            // an HSQL target always uses the built-in connection settings
            copyHSQLConnectionProperties(dbConfig);
        }

        // A null ActionSupport means the helper's action errors are kept privately; the status log
        // is the only place they show.
        migrator = new AsynchronousMigrater(new DBEditHelper(dbConfig, dbControlFactory, null, threadPool.getExecutor()), dbFooterMessageSource);

        ExecutorService executor = threadPool.getExecutor();
        final AsynchronousMigrater finalMigrator = migrator;
        dbControlFactory.setAdminOperator(finalMigrator);
        executor.submit(new Runnable() {
            public void run() {
                try {
                    // The migration runs inside a maintenance run on a pool thread. Exceptions
                    // that escape are only logged, since execute has already returned to the page.
                    maintenanceManager.doMaintenance("Migrating the database.", new MaintenanceTask<Boolean, Exception>() {
                        public Boolean perform() throws Exception {
                            return finalMigrator.migrateToDB();
                        }
                    });
                } catch (Exception e) {
                    Logs.APP_LOG.error("Unexpected error migrating databases.", e);
                }
            }
        });

        return "success";
    }

    private void copyHSQLConnectionProperties(DatabaseConfig dbConfig) {
        dbConfig.setJdbcURL(getBuiltInConfig().getJdbcURL());
        dbConfig.setUsername(getBuiltInConfig().getUsername());
        dbConfig.setPassword(getBuiltInConfig().getPassword());
        dbConfig.setDriverSource(getBuiltInConfig().getDriverSource());
    }

}
