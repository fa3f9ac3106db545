package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.hibernate.Session;

/**
 * Debugging aid (crucible.track.sessions): remembers where each open session was opened, so that
 * sessions left open can be reported with the stack of their opener.
 */
public class SessionTracker {
    private final Map<Session, Throwable> openers = new IdentityHashMap<Session, Throwable>();

    public synchronized void sessionOpened(Session session) {
        openers.put(session, new Throwable("Session opened by " + Thread.currentThread().getName()));
    }

    public synchronized void sessionClosed(Session session) {
        openers.remove(session);
    }

    public synchronized void reportOpenSessions(Collection<Session> sessions) {
        for (Session session : sessions) {
            Throwable opener = openers.get(session);
            if (opener != null) {
                Logs.APP_LOG.warn("Open session " + Integer.toHexString(System.identityHashCode(session)), opener);
            } else {
                Logs.APP_LOG.warn("Open session " + Integer.toHexString(System.identityHashCode(session)) + " (opener unknown)");
            }
        }
    }
}
