/*
 * Base for the database admin actions: it holds the current connection settings as an editable
 * DatabaseConfig, plus the choices the form lists. Injecting the DBControlFactory triggers
 * initDBConfig, which copies the current connection info, marks the matching DBType as selected
 * and lists the driver sources. execute fills in built-in settings for HSQL, copies the factory's
 * error messages into action errors, and returns "edit" or success depending on editMode.
 */
package com.atlassian.crucible.actions.admin.database;

import com.atlassian.crucible.maintenance.MaintenanceManager;
import com.atlassian.crucible.resource.ThreadPool;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.DriverSource;
import com.opensymphony.xwork.ActionSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseDatabaseAction extends ActionSupport {
    /**
     * These fields can also be set through the setters below; only setDbControlFactory also loads
     * the config state.
     */
    @Resource
    protected DBControlFactory dbControlFactory;
    @Resource
    protected ThreadPool threadPool;
    @Resource
    protected MaintenanceManager maintenanceManager;

    protected boolean passwordChanged;
    protected DatabaseConfig dbConfig;
    /**
     * Keyed by the DBType constant name, with exactly one option selected when the current type
     * matches a constant.
     */
    protected HashMap<String, DbTypeOption> dbTypes;

    private Map<String, String> driverSources;
    private boolean editMode = false;

    private static final String EDIT = "edit";


    public DatabaseConfig getBuiltInConfig() {
        return dbControlFactory.getDefaultDBConfig();
    }


    public static class DbTypeOption {
        DBType dbType;
        boolean selected = false;

        public DbTypeOption(DBType dbType, boolean selected) {
            this.dbType = dbType;
            this.selected = selected;
        }

        public DBType getDbType() {
            return dbType;
        }

        /**
         * Returns attribute text ready to drop into an option tag, or an empty string when not
         * selected.
         */
        public String getSelected() {
            return selected ? "selected='true'" : "";
        }
    }

    private void initDBConfig() {
        // Needs dbControlFactory already set, so dbConfig, dbTypes and driverSources stay null
        // until that setter runs.
        dbConfig = new DatabaseConfig(dbControlFactory.getCurrentControl().getInfo().getConnectionInfo());
        DBType selectedDBType = dbConfig.getType();

        dbTypes = new HashMap<String, DbTypeOption>();
        for (DBType t : DBType.values()) {
            dbTypes.put(t.name(), new DbTypeOption(t, t.equals(selectedDBType)));
        }

        driverSources = new LinkedHashMap<String, String>();
        // A LinkedHashMap keeps User Supplied listed before Bundled.
        driverSources.put(DriverSource.USER.toString(), "User Supplied - FISHEYE_INST/lib");
        // Bundled is offered only when the bundled driver directory exists on disk.
        if (AppConfig.getBundledDriverDir().exists()) {
            driverSources.put(DriverSource.BUNDLED.toString(), "Bundled");
        }
    }


    @Autowired
    public void setDbControlFactory(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
        initDBConfig();
    }

    @Autowired
    public void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    @Autowired
    public void setMaintenanceManager(MaintenanceManager maintenanceManager) {
        this.maintenanceManager = maintenanceManager;
    }

    public DatabaseConfig getDbConfig() {
        return dbConfig;
    }

    public Map<String, DbTypeOption> getDbTypes() {
        return dbTypes;
    }

    public Map<String, String> getDriverSources() {
        return driverSources;
    }

    public boolean isBuiltIn() {
        return DBType.HSQL.equals(dbConfig.getType());
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    protected void maybeUseCurrentPassword() {
        if (!passwordChanged) {
            // When the form did not change the password, this puts back the stored one, so a save
            // without retyping keeps it.
            dbConfig.setPassword(dbControlFactory.getCurrentControl().getInfo().getConnectionInfo().getPassword());
        }
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        ensureDBConfigPropsIfHSQL();
        addDbErrors();

        if (editMode) {
            return EDIT;
        }
        return SUCCESS;
    }

    private void ensureDBConfigPropsIfHSQL() {
        if (dbConfig.getType() == DBType.HSQL) {
            // For HSQL the URL, driver source and credentials come from the factory's default
            // config instead of the current connection info.
            DatabaseConfig builtInConfig = getBuiltInConfig();
            dbConfig.setJdbcURL(builtInConfig.getJdbcURL());
            dbConfig.setDriverSource(builtInConfig.getDriverSource());
            dbConfig.setUsername(builtInConfig.getUsername());
            dbConfig.setPassword(builtInConfig.getPassword());
        }
    }

    public void addDbErrors() {
        // Each message from the factory becomes a separate action error shown on the page.
        List<String> errors = dbControlFactory.getErrorMessages();
        for (String err : errors) {
            addActionError(err);
        }
    }

    protected HttpServletRequest request;


}
