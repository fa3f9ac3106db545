/*
 * Builds and holds the DBControl the application uses. getCurrentControl creates it on the first
 * call from the root config, or from the embedded default settings, and init starts it. Each
 * control made here is given this factory, so it can call changeState, which starts or stops the
 * notification manager. Start errors are collected in a list that any thread reads as a copy.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "dbControlFactory" bean. The database named in config.xml is used, or else the embedded
 * HSQLDB database under the instance folder. SQL scripts are read from the "sql" folder of the
 * application home.
 */
public class DBControlFactoryImpl implements DBControlFactory {
    private final File sqlDir;
    /**
     * Messages may be appended from any thread; readers only ever see the copy made by
     * getErrorMessages.
     */
    private final List<String> errorMessages = Collections.synchronizedList(new ArrayList<String>());
    private volatile DBControl currentControl;
    private volatile NotificationManager notificationManager;
    private volatile AdminOperator adminOperator;

    public DBControlFactoryImpl() {
        // The default SQL folder is "sql" under the application home; the other constructor
        // accepts any folder.
        this(new File(AppConfig.getAppHome(), "sql"));
    }

    public DBControlFactoryImpl(File sqlDir) {
        this.sqlDir = sqlDir;
    }

    /**
     * Starts the configured database: creates the schema of an empty one, upgrades an old one and
     * sets up Hibernate. A failure is kept in the error messages and the program runs on without
     * a database.
     */
    public void init() {
        DBControl control = getCurrentControl();
        try {
            // If the start fails, the error is logged and its message kept. A message that is null
            // is stored as null.
            control.start();
        } catch (Exception e) {
            Logs.APP_LOG.error("Unable to start the database: " + e.getMessage(), e);
            addErrorMessage(e.getMessage());
        }
    }

    public synchronized DBControl getCurrentControl() {
        // Creation is lazy: the first caller builds the control and later callers share it. The
        // method is synchronized so that two threads cannot each build one.
        if (currentControl == null) {
            RootConfig rootConfig = AppConfig.getsConfig();
            // Without a root config, the embedded default is used directly; with one,
            // makeControlFromDoc still falls back to the default when the document has no database
            // element.
            currentControl = rootConfig == null ? makeControl(getDefaultDBConfig()) : makeControlFromDoc(rootConfig.getConfigDocument());
        }
        return currentControl;
    }

    public synchronized void setCurrentControl(DBControl control) {
        currentControl = control;
    }

    public DBControl makeControl(DatabaseConfig dbConfig) {
        DefaultDBControl control = DefaultDBControl.newInstance(dbConfig, sqlDir);
        // Without this call, the control could not report its start and stop through changeState.
        control.setDbControlFactory(this);
        return control;
    }

    public DBControl makeControlFromDoc(ConfigDocument configDoc) {
        ConfigDocument.Config config = configDoc == null ? null : configDoc.getConfig();
        if (config != null && config.isSetDatabase()) {
            return makeControl(new DatabaseConfig(config.getDatabase()));
        }
        return makeControl(getDefaultDBConfig());
    }

    public DatabaseConfig getDefaultDBConfig() {
        DatabaseConfig dbConfig = new DatabaseConfig(DBType.HSQL);
        File dbDir = new File(AppConfig.getDataDir(), "crudb");
        // The database files sit under the data folder. For example, a data folder "/var/data"
        // gives the path "/var/data/crudb/crucible", which is filled into the HSQL URL template.
        dbConfig.setJdbcURL(DBType.HSQL.getUrlFromTemplate(new File(dbDir, "crucible").getAbsolutePath()));
        dbConfig.setUsername("sa");
        dbConfig.setPassword("");
        return dbConfig;
    }

    public List<String> getErrorMessages() {
        // Copying iterates over the list, and a synchronized list protects iteration only while
        // the caller holds its lock; the copy lets callers iterate while other threads keep
        // adding.
        synchronized (errorMessages) {
            return new ArrayList<String>(errorMessages);
        }
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void changeState(boolean running) {
        // The field is read once into a local, so a concurrent setNotificationManager(null)
        // between the check and the call cannot cause a NullPointerException.
        NotificationManager manager = notificationManager;
        if (manager != null) {
            if (running) {
                manager.start();
            } else {
                manager.stop();
            }
        }
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setAdminOperator(AdminOperator adminOperator) {
        this.adminOperator = adminOperator;
    }

    public AdminOperator getAdminOperator() {
        return adminOperator;
    }
}
