/*
 * Gives every HibernateListener callback an empty body, so a subclass such as AuditListener
 * overrides only the events it needs, and HibernateListenerInterceptor can call all five on any
 * listener.
 */
package com.evbevex.crucible.hibernate;

import java.io.Serializable;

import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * A listener that ignores everything; subclasses override what they need.
 */
public class EmptyHibernateListener implements HibernateListener {
    /**
     * These callbacks return nothing, unlike the interceptor's own onSave, so a listener has no
     * way to tell Hibernate that it changed the entity state.
     */
    public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
    }

    public void onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
    }

    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
    }

    public void afterTransactionCommit(Transaction tx) {
    }

    public void afterTransactionRollback(Transaction tx) {
    }
}
