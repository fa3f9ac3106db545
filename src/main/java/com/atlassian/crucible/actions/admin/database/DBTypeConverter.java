package com.atlassian.crucible.actions.admin.database;

import com.evbevex.crucible.hibernate.DBType;
import com.opensymphony.webwork.util.WebWorkTypeConverter;

import java.util.Map;

/**
 * The database type as the admin pages post it: the enum constant name, e.g. "POSTGRESQL" (the
 * keys of BaseDatabaseAction.getDbTypes), made into the DBType that DatabaseConfig.setType takes.
 * Registered for DBType in xwork-conversion.properties.
 */
public class DBTypeConverter extends WebWorkTypeConverter {
    public Object convertFromString(Map context, String[] values, Class toClass) {
        // Matches the constant name exactly and is case sensitive; an unknown name fails the
        // conversion.
        return DBType.valueOf(values[0]);
    }

    public String convertToString(Map context, Object o) {
        return ((DBType) o).name();
    }
}
