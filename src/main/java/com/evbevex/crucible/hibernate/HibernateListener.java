package com.evbevex.crucible.hibernate;

import java.io.Serializable;

import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * Told of the entity changes and transaction ends of one session, through
 * {@link HibernateListenerInterceptor}.
 */
public interface HibernateListener {
    void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);

    void onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types);

    void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);

    void afterTransactionCommit(Transaction tx);

    void afterTransactionRollback(Transaction tx);
}
