package com.evbevex.crucible.hibernate;

import org.hibernate.Session;

/**
 * Gives the Hibernate session of the current thread.
 */
public class CurrentSessionProvider {
    public Session currentSession() {
        return HibernateUtil.currentSession();
    }
}
