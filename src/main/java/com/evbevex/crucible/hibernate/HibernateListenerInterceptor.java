package com.evbevex.crucible.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * The interceptor of a session opened by HibernateUtil: passes each event to the listeners in
 * order. Listeners only observe, so no entity state is reported as modified. A save whose id comes
 * from an identity column has no id yet when Hibernate reports it; it is passed on at the next
 * event, after the insert has set the id, so listeners always see the saved entity's id.
 */
public class HibernateListenerInterceptor extends EmptyInterceptor {
    private final List<HibernateListener> listeners;
    private final List<Object[]> pendingSaves = new ArrayList<Object[]>();

    public HibernateListenerInterceptor(List<? extends HibernateListener> listeners) {
        this.listeners = new ArrayList<HibernateListener>(listeners);
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        firePendingSaves();
        if (id == null) {
            pendingSaves.add(new Object[]{entity, state, propertyNames, types});
        } else {
            fireSave(entity, id, state, propertyNames, types);
        }
        return false;
    }

    private void fireSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        for (HibernateListener listener : listeners) {
            listener.onSave(entity, id, state, propertyNames, types);
        }
    }

    private void firePendingSaves() {
        while (!pendingSaves.isEmpty()) {
            Object[] save = pendingSaves.remove(0);
            Object entity = save[0];
            Serializable id;
            try {
                // this session is the thread's current one
                id = HibernateUtil.currentSession().getIdentifier(entity);
            } catch (HibernateException e) {
                id = null;
            }
            fireSave(entity, id, (Object[]) save[1], (String[]) save[2], (Type[]) save[3]);
        }
    }

    @Override
    public void preFlush(Iterator entities) {
        firePendingSaves();
    }

    @Override
    public void postFlush(Iterator entities) {
        firePendingSaves();
    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        firePendingSaves();
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        firePendingSaves();
        for (HibernateListener listener : listeners) {
            listener.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }
        return false;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        firePendingSaves();
        for (HibernateListener listener : listeners) {
            listener.onDelete(entity, id, state, propertyNames, types);
        }
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        pendingSaves.clear();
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
