/*
 * Turns each HibernateListener callback it overrides into a single audit line through the shared
 * log helper, tagged with the session given to setSession. Save, update and delete lines name the
 * entity's class and id. Commit and rollback lines pass no entity and so carry only the operation
 * name.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * Logs, at debug level on the "fisheye.audit" logger, each entity a session saves, updates or
 * deletes, and how its transactions end.
 */
public class AuditListener extends EmptyHibernateListener {
    private static final Logger AUDIT_LOG = Logger.getLogger(Logs.APP_LOG.getName() + ".audit");

    /**
     * The session stays null until setSession is called; until then, lines show "-" as the
     * session.
     */
    private Session session;

    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        log("save", entity, id);
    }

    @Override
    public void onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        log("update", entity, id);
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        log("delete", entity, id);
    }

    @Override
    public void afterTransactionCommit(Transaction tx) {
        log("commit", null, null);
    }

    @Override
    public void afterTransactionRollback(Transaction tx) {
        log("rollback", null, null);
    }

    private void log(String operation, Object entity, Serializable id) {
        // This check skips building the message string when debug logging is off, which matters
        // because every save, update and delete passes through here.
        if (AUDIT_LOG.isDebugEnabled()) {
            // The identity hash in hex gives lines from the same session the same label, for
            // example "session 1b6d3586: save pkg.Review#42". The hash is not guaranteed to be
            // unique across sessions.
            String sessionId = session == null ? "-" : Integer.toHexString(System.identityHashCode(session));
            AUDIT_LOG.debug("session " + sessionId + ": " + operation
                    + (entity == null ? "" : " " + entity.getClass().getName() + "#" + id));
        }
    }
}
