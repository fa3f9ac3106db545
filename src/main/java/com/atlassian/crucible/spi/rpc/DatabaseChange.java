package com.atlassian.crucible.spi.rpc;

import com.evbevex.crucible.hibernate.EmptyHibernateListener;
import com.evbevex.fisheye.util.Pair;

import org.hibernate.Transaction;
import org.hibernate.type.Type;

import java.io.Serializable;
import java.util.Date;

/**
 * Marks the last committed change to the database as a whole (time and tag), so a client can
 * skip fetching data again while nothing has changed.
 */
public final class DatabaseChange {
    private static final Object LOCK = new Object();

    private static Pair<Date, String> lastChange = newMarker(0);

    private static long seq = 0;

    private DatabaseChange() {
    }

    public static Pair<Date, String> getLastChange() {
        synchronized (LOCK) {
            return lastChange;
        }
    }

    private static void markChanged() {
        synchronized (LOCK) {
            lastChange = newMarker(++seq);
        }
    }

    private static Pair<Date, String> newMarker(long sequence) {
        long now = System.currentTimeMillis();
        return Pair.newInstance(new Date(now), now + "-" + sequence);
    }

    /**
     * One per session: a transaction that saved, updated or deleted an entity moves the marker
     * when it commits.
     */
    public static class HibernateUpdateListener extends EmptyHibernateListener {
        private boolean changed;

        @Override
        public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            changed = true;
        }

        @Override
        public void onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            changed = true;
        }

        @Override
        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            changed = true;
        }

        @Override
        public void afterTransactionCommit(Transaction tx) {
            if (changed) {
                changed = false;
                markChanged();
            }
        }

        @Override
        public void afterTransactionRollback(Transaction tx) {
            changed = false;
        }
    }
}
