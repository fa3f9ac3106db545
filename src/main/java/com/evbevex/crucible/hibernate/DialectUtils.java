package com.evbevex.crucible.hibernate;

import org.hibernate.Session;

/**
 * SQL that differs between the databases. Large text (clob) columns cannot be compared with "="
 * on Oracle or SQL Server.
 */
public abstract class DialectUtils {
    private static final DialectUtils DEFAULT = new DialectUtils() {
        public String getClobsEqualExpression(String column, String value) {
            return column + " = " + value;
        }
    };

    private static final DialectUtils ORACLE = new DialectUtils() {
        public String getClobsEqualExpression(String column, String value) {
            return "dbms_lob.compare(" + column + ", " + value + ") = 0";
        }
    };

    private static final DialectUtils SQLSERVER = new DialectUtils() {
        public String getClobsEqualExpression(String column, String value) {
            return "cast(" + column + " as nvarchar(max)) = " + value;
        }
    };

    public static DialectUtils getFor(Session session) {
        DBType type = HibernateUtil.getTypeForSession(session);
        if (type == DBType.ORACLE) {
            return ORACLE;
        } else if (type == DBType.SQLSERVER2005 || type == DBType.SQLSERVER2008 || type == DBType.SQLSERVER2012) {
            return SQLSERVER;
        }
        return DEFAULT;
    }

    /**
     * @param column the column (or property) name
     * @param value  the value expression, usually a named parameter such as ":name"
     * @return a boolean SQL expression, true when the column equals the value
     */
    public abstract String getClobsEqualExpression(String column, String value);
}
