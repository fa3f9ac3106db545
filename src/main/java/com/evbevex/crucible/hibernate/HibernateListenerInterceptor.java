package com.evbevex.crucible.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * The interceptor of a session opened by HibernateUtil: passes each event to the listeners in
 * order. Listeners only observe, so no entity state is reported as modified.
 */
public class HibernateListenerInterceptor extends EmptyInterceptor {
    private final List<HibernateListener> listeners;

    public HibernateListenerInterceptor(List<? extends HibernateListener> listeners) {
        this.listeners = new ArrayList<HibernateListener>(listeners);
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        for (HibernateListener listener : listeners) {
            listener.onSave(entity, id, state, propertyNames, types);
        }
        return false;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        for (HibernateListener listener : listeners) {
            listener.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }
        return false;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        for (HibernateListener listener : listeners) {
            listener.onDelete(entity, id, state, propertyNames, types);
        }
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        boolean committed = tx.wasCommitted();
        for (HibernateListener listener : listeners) {
            if (committed) {
                listener.afterTransactionCommit(tx);
            } else {
                listener.afterTransactionRollback(tx);
            }
        }
    }
}
