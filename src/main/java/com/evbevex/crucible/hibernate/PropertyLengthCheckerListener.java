package com.evbevex.crucible.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.type.Type;

/**
 * Refuses to write a text property longer than the column length its mapping declares, with a
 * message naming the property, rather than leaving the database to fail or truncate.
 */
public class PropertyLengthCheckerListener extends EmptyHibernateListener {
    @Override
    public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        check(entity, state, propertyNames);
    }

    @Override
    public void onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        check(entity, currentState, propertyNames);
    }

    private void check(Object entity, Object[] state, String[] propertyNames) {
        for (int i = 0; i < propertyNames.length; i++) {
            if (state[i] instanceof String) {
                Integer max = Config.getLength(entity.getClass(), propertyNames[i]);
                int length = ((String) state[i]).length();
                if (max != null && length > max) {
                    throw new HibernateException(String.format("%s.%s is %d characters long, longer than the maximum of %d",
                            entity.getClass().getSimpleName(), propertyNames[i], length, max));
                }
            }
        }
    }
}
