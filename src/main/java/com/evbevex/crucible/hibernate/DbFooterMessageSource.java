/*
 * Builds database-related footer warnings for each web request. getMessages runs three checks in
 * turn: character encoding, transaction isolation, then embedded HSQL use. The first two checks
 * share one lazily opened connection, which is closed in a finally block. Their results are cached
 * in fields, so a successful answer is not queried again until resetTest clears it. The HSQL check
 * reads only the database type and the license, and needs no connection.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;
import com.evbevex.fisheye.web.filters.MessageSource;
import com.evbevex.fisheye.web.filters.SimpleMessage;
import com.evbevex.fisheye.web.filters.SystemMessage;

import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DbFooterMessageSource implements MessageSource {
    private final DBControlFactory dbControlFactory;
    /**
     * Null means the result is unknown, either because it was never checked or because the last
     * check threw; isDbTxIsolationOptimal follows the same rule.
     */
    private Boolean isDbCaseSensitive = null;
    private Boolean isDbTxIsolationOptimal = null;

    @Autowired
    public DbFooterMessageSource(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    public List<SystemMessage> getMessages(HttpServletRequest request) {
        List<SystemMessage> messages = new LinkedList<>();
        // A connection is opened only when a check actually queries, so a request with both
        // results cached, or with the database not started, opens none.
        LazyConnection lc = new LazyConnection();
        try {
            messages.addAll(getCaseSensitiveUTF8EncodingMessages(lc));
            messages.addAll(getTxIsolationMessages(lc));
            messages.addAll(getHSQLMessages());
        } finally {
            // Runs even if a check throws, so a connection opened by either check is released on
            // every request.
            lc.closeQuietly();
        }
        return Collections.unmodifiableList(messages);
    }

    private List<SystemMessage> getCaseSensitiveUTF8EncodingMessages(LazyConnection lc) {
        // Only a STARTED database is checked; otherwise no message is returned and the cached
        // value is left as it was.
        if (dbControlFactory.getCurrentControl().getInfo().state().equals(DBInfo.DBState.STARTED)) {
            if (isDbCaseSensitive == null) {
                try {
                    isDbCaseSensitive = dbControlFactory.getCurrentControl().getInfo().type().isUTF8(lc.getConnection());
                } catch (Exception e) {
                    Logs.APP_LOG.error("Error checking DB character set and case sensitivity", e);
                }
            }

            // Only a definite false produces the warning; an unknown result produces nothing.
            if (isDbCaseSensitive != null && !isDbCaseSensitive)
                return Collections.<SystemMessage>singletonList(new SimpleMessage(
                        "Your database is not using a case sensitive UTF8 encoding for character fields.",
                        "http://confluence.atlassian.com/display/FISHEYE/About+Database+Encoding", true, SimpleMessage.ShowIn.FOOTER));
        }

        return Collections.emptyList();
    }

    private List<SystemMessage> getTxIsolationMessages(LazyConnection lc) {
        if (dbControlFactory.getCurrentControl().getInfo().state().equals(DBInfo.DBState.STARTED)) {
            if (isDbTxIsolationOptimal == null) {
                try {
                    isDbTxIsolationOptimal = dbControlFactory.getCurrentControl().getInfo().type().isTxIsolationOptimal(lc.getConnection());
                } catch (Exception e) {
                    Logs.APP_LOG.error("Error checking DB tx isolation settings", e);
                }
            }
            if (isDbTxIsolationOptimal != null && !isDbTxIsolationOptimal)
                return Collections.<SystemMessage>singletonList(new SimpleMessage(
                        "Your database current transaction isolation level may lead to performance problems. Enable READ_COMMITTED_SNAPSHOT level.",
                        "https://confluence.atlassian.com/display/FISHEYE/Migrating+to+SQL+Server",
                        true, SimpleMessage.ShowIn.FOOTER));
        }

        return Collections.emptyList();
    }

    private List<SystemMessage> getHSQLMessages() {
        // Evaluated on every call with no caching, and regardless of the database state.
        if (dbControlFactory.getCurrentControl().getInfo().type() == DBType.HSQL) {
            String productName = AppConfig.getProductName();
            final String message;
            if (isEvaluation())
                message = String.format("This %s instance is using HSQLDB, which is only supported in evaluation environments", productName);
            else {
                message = String.format("This %s instance is using HSQLDB, which is not supported in production environments.", productName);
            }

            return Collections.<SystemMessage>singletonList(new SimpleMessage(
                    message,
                    "http://confluence.atlassian.com/display/FISHEYE/Supported+Platforms",
                    true, SimpleMessage.ShowIn.FOOTER));
        }

        return Collections.emptyList();
    }

    private boolean isEvaluation() {
        LicenseInfo licenseInfo = AppConfig.getsConfig().getLicense();
        // A missing license counts as not evaluation, so the production wording is shown.
        return licenseInfo != null && licenseInfo.isAllProductsInEval();
    }

    /**
     * Clearing both caches makes the next getMessages query the database again for encoding and
     * isolation.
     */
    public void resetTest() {
        isDbCaseSensitive = null;
        isDbTxIsolationOptimal = null;
    }

    /**
     * Opens at most one connection, reused by both checks in the same request.
     */
    class LazyConnection {
        private Connection connection;

        Connection getConnection() throws CruDBException {
            if (null == connection) {
                connection = dbControlFactory.getCurrentControl().getConnection();
            }
            return connection;
        }

        void closeQuietly() {
            JDBCHelper.closeQuietly(connection);
            // Reset after closing so that a later getConnection opens a new connection rather than
            // returning the closed one.
            connection = null;
        }
    }
}
