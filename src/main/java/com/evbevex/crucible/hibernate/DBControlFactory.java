package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.util.List;

/**
 * Makes the {@link DBControl}s of the configured database and of databases being tested or
 * migrated to, and holds the one in use.
 */
public interface DBControlFactory {
    DBControl getCurrentControl();

    void setCurrentControl(DBControl control);

    DBControl makeControl(DatabaseConfig dbConfig);

    DBControl makeControlFromDoc(ConfigDocument configDoc);

    /**
     * @return the settings of the embedded database that an instance without database settings uses
     */
    DatabaseConfig getDefaultDBConfig();

    List<String> getErrorMessages();

    void addErrorMessage(String message);

    /**
     * Called by the current control when it has started (true) or is about to stop (false).
     */
    void changeState(boolean running);

    void setNotificationManager(NotificationManager notificationManager);

    void setAdminOperator(AdminOperator adminOperator);

    AdminOperator getAdminOperator();
}
