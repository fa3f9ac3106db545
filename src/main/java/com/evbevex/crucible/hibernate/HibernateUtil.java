/*
 * Manages the process-wide Hibernate setup. setUp builds a main session factory and a small
 * separate retriable factory from one pool config, and a volatile dbstate (stopped, running or
 * read-only) gates access to both. Each thread gets its own session, wrapped in a SessionState
 * held in a ThreadLocal and opened lazily by currentState with a chain of listener interceptors;
 * every such session is also recorded in a shared set guarded by LOCK, so destroy and makeReadOnly
 * can wait for them to close. Transaction helpers delegate to the thread's SessionState,
 * withRetriableTransaction reruns a callback after transient failures, and repairList fixes
 * index-ordered lists. setUp must run first, because currentState throws while dbstate is STOPPED.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.crucible.spi.rpc.DatabaseChange;
import com.atlassian.fisheye.event.FisheyeEventPublisher;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.logging.Logs;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.Serializable;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.naming.NamingException;
import javax.naming.Reference;

import org.apache.log4j.NDC;
import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.SessionStatistics;
import org.hibernate.stat.Statistics;

public class HibernateUtil {
    /**
     * Default attempt count for withRetriableTransaction; the loop runs the callback at most this
     * many times in total, so 10 means one try plus up to nine retries.
     */
    public final static int MAX_RETRIES = 10;
    /**
     * Number of connections setUp asks to move from the main pool into the retriable pool.
     */
    public static final int DESIRED_RETRIABLE_POOL_SIZE = 3;

    /**
     * Per-thread session and transaction state, set by currentState and cleared by closeSession.
     */
    private static final ThreadLocal<SessionState> threadSessionState = new ThreadLocal<SessionState>();
    /**
     * Guards setUp, the sessions set, session opening in currentState and the factory teardown in
     * destroy.
     */
    private static final Object LOCK = new Object();
    private static final Object SINGLETON_SESSION_LOCK = new Object();
    private static SessionFactory sessionFactory;

    /**
     * Built over the connections taken from the main pool; in this class only
     * withRetriableTransaction opens sessions on it.
     */
    private static SessionFactory retriableSessionFactory;

    /**
     * Returns the delegating wrapper rather than the raw factory, so a caller that keeps the
     * reference always reaches whatever sessionFactory currently holds, including a new one built
     * by a later setUp.
     */
    public static SessionFactory getSessionFactory() {
        return delegatingSessionFactory;
    }

    private static SessionFactory delegatingSessionFactory = new DelegatingSessionFactory();

    private static Configuration cfg;

    private static final int STOPPED = 0;
    private static final int RUNNING = 1;
    private static final int READONLY = 2;

    /**
     * Volatile so that changes made by destroy, makeReadOnly or makeWritable are seen by threads
     * polling it in beginTransaction without taking LOCK.
     */
    private static volatile int dbstate = STOPPED;

    /**
     * Holds every session opened through currentState until closeSession removes it;
     * waitForSessions polls it for emptiness.
     */
    private static final Set<Session> sessions = new HashSet<Session>();
    /**
     * Enabled by a system property or by turnSessionTrackingOn; while it is null, opening and
     * closing sessions skip tracking and reportOpenSessions does nothing.
     */
    private static SessionTracker debugTracker = CrucibleSysProps.TRACK_SESSIONS ? new SessionTracker() : null;

    public static void turnSessionTrackingOn() {
        debugTracker = new SessionTracker();
    }

    public static void turnSessionTrackingOff() {
        debugTracker = null;
    }

    /**
     * Does nothing unless the state is STOPPED, so repeated calls while running are ignored. Any
     * failure, including Errors, is logged and rethrown as CruDBException.
     */
    public static void setUp(DatabaseConfig dbConfig) throws CruDBException {
        synchronized (LOCK) {
            if (dbstate == STOPPED) {
                try
                {
                    DatabaseConfig mainPoolConfig = new DatabaseConfig(dbConfig);
                    DatabaseConfig retriablePoolConfig = mainPoolConfig.stealConnections(DESIRED_RETRIABLE_POOL_SIZE);

                    // A retriable pool smaller than desired only produces a warning; setup still
                    // continues with whatever size was obtained.
                    if (retriablePoolConfig.getMaxPoolSize() < DESIRED_RETRIABLE_POOL_SIZE) {
                        Logs.APP_LOG.warn("The Maximum Pool Connection setting is too small to dedicate sufficient " +
                                "connections to retriable pool, this may lead to poor performance.\n" +
                                "Increase this parameter as described in https://confluence.atlassian.com/display/FISHEYE/" +
                                "Configuring+the+database+connection+pool");
                    }

                    if (Logs.APP_LOG.isDebugEnabled()) {
                        Logs.APP_LOG.debug(String.format("Configuring db pools with (min/max connections): main(%1$d,%2$d), retriable(%3$d,%4$d).",
                                mainPoolConfig.getMinPoolSize(), mainPoolConfig.getMaxPoolSize(),
                                retriablePoolConfig.getMinPoolSize(), retriablePoolConfig.getMaxPoolSize()));
                    }

                    // Only the main pool's Configuration is kept for getCfg; the retriable
                    // factory's is discarded after building.
                    cfg = Config.getConfig(mainPoolConfig, "mainPool");
                    sessionFactory = cfg.buildSessionFactory();

                    retriableSessionFactory = Config.getConfig(retriablePoolConfig, 1, false, "retriablePool").buildSessionFactory();

                    // Set only after both factories are built, so a failure leaves dbstate STOPPED
                    // and a later setUp may try again.
                    dbstate = RUNNING;
                } catch (Throwable ex) {
                    Logs.APP_LOG.error("Crucible Database setup failed.", ex);
                    throw new CruDBException(ex);
                }
            }
        }
    }

    /**
     * Takes a raw connection straight from the main factory's connection provider, outside any
     * session and outside the thread's transaction, with auto-commit on. The cast requires
     * sessionFactory to be a SessionFactoryImpl.
     */
    public static Connection getActiveObjectsConnection() throws SQLException {
        Connection c = ((SessionFactoryImpl) sessionFactory).getConnectionProvider().getConnection();
        c.setAutoCommit(true);
        return c;
    }

    /**
     * Unchecked cast; the element types are not checked here.
     */
    public static <T> List<T> typedList(Query q) {
        return (List<T>) q.list();
    }

    public static <T> List<T> typedList(Criteria c) {
        return (List<T>) c.list();
    }

    /**
     * Read-only counts as running, so currentState still opens sessions in that state; only
     * beginTransaction waits.
     */
    public static boolean isRunning() {
        return dbstate == RUNNING || dbstate == READONLY;
    }

    public static boolean isReadOnly() {
        return dbstate == READONLY;
    }

    private static boolean anySessionsActive() {
        synchronized (LOCK) {
            return !sessions.isEmpty();
        }
    }

    /**
     * True once currentState has run on this thread and closeSession has not run since; the
     * session itself may already be closed.
     */
    public static boolean isCurrentSession() {
        return threadSessionState.get() != null;
    }

    public static Session currentSession() throws HibernateException {
        return currentState().getSession();
    }

    /**
     * Default read-only plus MANUAL flush mode means entities loaded afterwards are not flushed
     * unless flush is called explicitly.
     */
    public static void markSessionReadOnly() {
        currentSession().setDefaultReadOnly(true);
        currentSession().setFlushMode(FlushMode.MANUAL);
    }

    /**
     * The fast path reads only the ThreadLocal; LOCK is taken only when the thread has no state or
     * its session was closed elsewhere. The state check inside LOCK makes currentState refuse new
     * sessions once destroy has set STOPPED.
     */
    private static SessionState currentState() throws HibernateException {
        SessionState sstate = threadSessionState.get();
        if (sstate == null || !sstate.getSession().isOpen()) {
            synchronized (LOCK) {
                if (!isRunning()) throw new HibernateException("Hibernate has been shutdown");

                final AuditListener auditListener = new AuditListener();                
                // Every new session gets fresh listener instances; the audit listener also needs
                // the session, so it is kept in a local and given the session right after opening.
                Interceptor interceptor = new HibernateListenerInterceptor(Arrays.asList(
                                    auditListener,
                                    new ReviewItemIndexListener(),
                                    new PropertyLengthCheckerListener(),
									new DatabaseChange.HibernateUpdateListener(),
									new PostTransactionEventPublicationListener()
                ));

                Session s = sessionFactory.openSession(interceptor);
                auditListener.setSession(s);

                sstate = new SessionState(s);
                threadSessionState.set(sstate);
                sessions.add(s);
                if (debugTracker != null) debugTracker.sessionOpened(s);
            }
        }
        return sstate;
    }

    /**
     * Reads the shared set without LOCK, so the count can be stale.
     */
    public static int getSessionCount() {
        return sessions.size();
    }

    /**
     * Detaches all entities from the thread's session without closing it; does nothing if the
     * thread has no state.
     */
    public static void clearSession() {
        SessionState state = threadSessionState.get();
        if (state != null) {
            state.getSession().clear();
        }
    }

    /**
     * The ThreadLocal is cleared even when there was no state. Removal from the set happens after
     * close, so waitForSessions keeps waiting until the close has returned; if close throws,
     * neither the removal nor the ThreadLocal reset happens.
     */
    public static void closeSession() throws HibernateException {
        SessionState state = threadSessionState.get();
        if (state != null) {
            Session s = state.getSession();
            s.close();
            synchronized (LOCK) {
                sessions.remove(s);
                if (debugTracker != null) debugTracker.sessionClosed(s);
            }
        }
        threadSessionState.set(null);
    }

    /**
     * Commits every open transaction of the thread's session, then starts a fresh one on the same
     * session.
     */
    public static void bounceTransaction() {
        commitAllTransactions();
        beginTransaction();
    }

    public static void logSessionStats(Session s) {
        if (Logs.APP_LOG.isDebugEnabled()) {
            SessionStatistics stats = s.getStatistics();
            Logs.APP_LOG.debug("Session: collections: " + stats.getCollectionCount() + ", Entities: " + stats.getEntityCount());
        }
    }

    /**
     * Waits in 100 ms steps for as long as the DB stays read-only, with no upper bound, logging
     * after each step; after three sleeps the log says "Waited 300ms". An interrupt ends the wait
     * and the transaction is begun anyway.
     */
    public static void beginTransaction() {
        int count = 0;
        while (dbstate == READONLY) {
            try {
                if (count == 0) Logs.APP_LOG.warn("Waiting for DB to become writeable.");
                count++;
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }
            Logs.APP_LOG.warn("Waited " + (count * 100) + "ms");
        }
        SessionState state = currentState();
        state.beginTx();
    }

    /**
     * Does nothing when the thread has no state. On a runtime failure the whole session is closed
     * and its state dropped before rethrowing, so the next call on this thread starts with a new
     * session.
     */
    public static void commitTransaction() {
        SessionState state = threadSessionState.get();
        if (state == null) return;

        try {
            state.commitTx();
        } catch (RuntimeException e) {
            closeSession();
            throw e;
        }
    }

    public static void commitAllTransactions() {
        SessionState state = threadSessionState.get();
        if (state != null) {
            state.commitAllTx();
        }
    }

    public static void rollbackTransactionIfNotCommitted() {
        SessionState state = threadSessionState.get();
        if (state != null) {
            state.rollbackIfNotCommitedTx();
        }
    }

    public static void forceRollbackTransaction() {
        SessionState state = threadSessionState.get();
        if (state != null) {
            state.forceRollbackTx();
        }
    }

    /**
     * The state is set to STOPPED first so that currentState refuses new sessions while this
     * method waits up to 20 s for open ones. The caller's own session is closed before the wait,
     * both factories after it. Always returns true.
     */
    public static boolean destroy() {
        dbstate = STOPPED;
        Logs.APP_LOG.info("Shutting down DB.");
        closeSession();
        waitForSessions();

        synchronized (LOCK) {
            if (sessionFactory != null) {
                sessionFactory.close();
                sessionFactory = null;
            }

            if (retriableSessionFactory != null) {
                retriableSessionFactory.close();
                retriableSessionFactory = null;
            }

            cfg = null;
        }

        return true;
    }

    /**
     * Only the caller's own session is closed; other threads keep theirs while this method waits
     * up to 20 s for them. New sessions can still be opened, since read-only counts as running.
     */
    public static void makeReadOnly() {
        if (!isRunning()) throw new IllegalStateException("DB must be running to make readonly");
        dbstate = READONLY;
        Logs.APP_LOG.info("DB going read only.");
        closeSession();
        waitForSessions();
    }

    /**
     * Setting RUNNING releases threads waiting in beginTransaction, which poll dbstate every 100
     * ms.
     */
    public static void makeWritable() {
        if (!isRunning()) throw new IllegalStateException("DB must be running to make writable");
        dbstate = RUNNING;
        Logs.APP_LOG.info("DB going writable.");
    }

    /**
     * Polls every 500 ms until the session set is empty, giving up after 20 s and reporting open
     * sessions when tracking is on; an interrupt also ends the wait. It never closes sessions
     * itself.
     */
    public static void waitForSessions() {
        final long closePauseTime = 500;
        final long closeAttemptTimeout = 20000;
        long stopTryingAt = System.currentTimeMillis() + closeAttemptTimeout;
        while (anySessionsActive()) {
            if (System.currentTimeMillis() > stopTryingAt) {
                Logs.APP_LOG.error("Timed out waiting on " + sessions.size() + " sessions to close, forcing shutdown");
                reportOpenSessions();
                break;
            } else {
                Logs.APP_LOG.info("Stopping DB, waiting for " + sessions.size() + " sessions to close.");
            }
            try {
                Thread.sleep(closePauseTime);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    public static void reportOpenSessions() {
        synchronized (LOCK) {
            if (debugTracker != null) {
                debugTracker.reportOpenSessions(sessions);
            }
        }
    }

    /**
     * Opens the thread's session if needed, then leaves to SessionState.ensureTx whether a
     * transaction is started.
     */
    public static void ensureTransaction() {
        SessionState state = currentState();
        state.ensureTx();
    }

    public static Configuration getCfg() {
        return cfg;
    }

    public interface WithSessionVisitor<T> {
        T withSession(Session session);
    }

    public static <T> T withRetriableTransaction(WithSessionVisitor<T> closure) throws MaxRetriesReachedException {
        return withRetriableTransaction(closure, MAX_RETRIES);
    }

    /**
     * Each attempt opens a fresh session on the retriable factory, runs the callback and commits.
     * Constraint violations, lock failures and JDBC errors caused by a BatchUpdateException are
     * retried; any other exception propagates at once. Example with maxRetries 3: retried becomes
     * 1, 2, 3, the warnings say 2, 1, 0 more times, and after the third failure
     * MaxRetriesReachedException is thrown. With maxRetries 0 the loop never runs and it throws
     * straight away.
     */
    public static <T> T withRetriableTransaction(
            WithSessionVisitor<T> closure, final int maxRetries) throws MaxRetriesReachedException {
        int retried = 0;

        // Labels log lines from this call with the callback; the outer finally pops it even when
        // an exception escapes.
        NDC.push("withRetriableTransaction:" + closure.toString());
        try {
            RuntimeException e = null;
            while (retried++ < maxRetries) {
                final Session s = retriableSessionFactory.openSession();
                Transaction tx;
                try {
                    tx = s.beginTransaction();
                } catch (RuntimeException beginEx) {
                    s.close();
                    throw beginEx;
                }
                try {
                    final T retval = closure.withSession(s);

                    tx.commit();

                    return retval;
                } catch (ConstraintViolationException cve) {
                    Logs.APP_LOG.warn(
                            "Caught ConstraintViolationException while executing:" + closure + ". " +
                                    "Going to retry " + (maxRetries - retried) + " more times"
                    );
                    e = cve;

                } catch (LockAcquisitionException lae) {
                    Logs.APP_LOG.warn(
                            "Caught LockAcquisitionException while executing:" + closure + ". " +
                                    "Going to retry " + (maxRetries - retried) + " more times"
                    );
                    e = lae;
                } catch (GenericJDBCException jdbce) {
                    // Only batch update failures count as transient; other generic JDBC errors are
                    // rethrown after the finally rolls back and closes.
                    if (jdbce.getCause() != null && jdbce.getCause() instanceof BatchUpdateException) {
                        Logs.APP_LOG.warn(
                                "Caught BatchUpdateException while executing:" + closure + ". " +
                                        "Going to retry " + (maxRetries - retried) + " more times"
                        );
                        e = jdbce;
                    }
                    else
                    {
                        throw jdbce;
                    }
                } finally {
                    // Runs on every path, including a successful return, rolling back any
                    // uncommitted transaction and closing the session.
                    try {
                        if (!tx.wasCommitted() && !tx.wasRolledBack()) {
                            tx.rollback();
                        }
                    } finally {
                        s.close();
                    }
                }
            }
            // The last caught failure is logged as the cause but is not attached to the thrown
            // exception.
            final String msg = "Unable to execute " + closure +
                    " after " + maxRetries + " retries. Giving up";
            Logs.APP_LOG.error(msg, e);
            throw new MaxRetriesReachedException(msg);
        } finally {
            NDC.pop();
        }
    }

    /**
     * Uses a separate session from the main factory rather than the thread's session, so it leaves
     * the current transaction alone; no transaction is begun and the session is closed even if the
     * callback throws.
     */
    public static <T> T withReadOnlySession(WithSessionVisitor<T> closure) {

        Session s = sessionFactory.openSession();
        s.setDefaultReadOnly(true);
        try {
            final T retval = closure.withSession(s);

            return retval;
        } finally {
            s.close();
        }
    }


    /**
     * Lets repairList read and rewrite the stored position of each element of an index-ordered
     * list and obtain a comparator for re-sorting it.
     */
    public interface ListAccessor<T> {
        void resetIndexOf(T t, int i);

        int getIndexOf(T t);

        /**
         * May return null if no comparator applies.
         *
         * @param t the property being sorted
         * @return null or a comparator for t's actual type
         */
        Comparator<? super T> getComparator(@Nonnull T t);
    }

    /**
     * First removes nulls and renumbers the rest from 0; then, if two elements share a stored
     * index, sorts and renumbers them. A transaction is ensured only when one of these changes is
     * needed. Example: stored indices 0, 1, 1 are repeated, so the list is sorted and renumbered
     * 0, 1, 2.
     */
    public static <T> void repairList(List<T> ts, ListAccessor<T> setter) {
        if (ts.contains(null)) {
            ensureTransaction();
            doRemoveNulls(ts, setter);
        }
        if (hasRepeatedIndices(ts, setter)) {
            ensureTransaction();
            // keep the original order so it can be restored if reordering fails
            List<T> backup = new ArrayList<T>(ts);
            try {
                doReorderRevisions(ts, setter);
            } catch (Exception e) {
                Logs.APP_LOG.debug("Deferring list repair");
                // Overwrites the list in place from the backup (sorting keeps the size, so the
                // sizes match), then renumbers in that order.
                Collections.copy(ts, backup);
                setIndices(ts, setter);
            }
        }
    }

    /**
     * The comparator comes from the first element and is used for the whole list. With no
     * comparator nothing is sorted or renumbered, so repeated indices remain.
     */
    protected static <T> void doReorderRevisions(List<T> ts, ListAccessor<T> setter) {
        if (ts.size() > 0) {
            Comparator<? super T> comparator = setter.getComparator(ts.get(0));
            if (comparator != null) {
                Collections.sort(ts, setter.getComparator(ts.get(0)));
                setIndices(ts, setter);
            }
        }
    }

    private static <T> void setIndices(List<T> ts, ListAccessor<T> setter) {
        for (int i = 0; i < ts.size(); i++) {
            setter.resetIndexOf(ts.get(i), i);
        }
    }

    /**
     * Stops at the first duplicate; an empty list returns false.
     */
    protected static <T> boolean hasRepeatedIndices(List<T> ts, ListAccessor<T> setter) {
        IntOpenHashSet indexes = new IntOpenHashSet(ts.size());
        for (T t : ts) {
            if (!indexes.add(setter.getIndexOf(t))) return true;
        }
        return false;
    }

    /**
     * remove(null) drops one occurrence per pass, so the loop repeats until none are left; the
     * survivors are then renumbered 0 to size minus one.
     */
    protected static <T> void doRemoveNulls(List<T> ts, ListAccessor<T> setter) {
        while (ts.contains(null)) {
            ts.remove(null);
        }
        for (int i = 0; i < ts.size(); i++) {

            setter.resetIndexOf(ts.get(i), i);
        }
    }

    /**
     * Compares the dialect's class name with each DBType's dialect string; returns null when the
     * factory is not a SessionFactoryImplementor or no type matches.
     */
    public static DBType getTypeForSession(Session session) {
        if (session.getSessionFactory() instanceof SessionFactoryImplementor) {
            Dialect dialect = ((SessionFactoryImplementor) session.getSessionFactory()).getDialect();
            for (DBType dbType : DBType.values()) {
                if (dialect.getClass().getName().equals(dbType.getDialect())) {
                    return dbType;
                }
            }
        }
        return null;
    }

	/**
	 * Queues the event on the thread's state only when a transaction is already active and returns
	 * true; otherwise returns false and the event is not queued.
	 */
	public static boolean enqueueEvent(FisheyeEventPublisher.EventPublication event) {
		if (isCurrentSession())
		{
			SessionState sessionState = currentState();
			// only check for an existing transaction, without creating one
			final Transaction currentTx = sessionState.getTx();
			if (currentTx != null && currentTx.isActive())
			{
				sessionState.enqueueEvent(event);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty list when the thread has no state, without opening a session.
	 */
	public static Iterable<FisheyeEventPublisher.EventPublication> drainSessionEventQueue() {
		if (isCurrentSession())
		{
			return currentState().drainQueuedEvents();
		}
		return Collections.emptyList();

	}

	/**
	 * Forwards each call to whatever sessionFactory holds at call time; after destroy sets it to
	 * null, any call throws NullPointerException.
	 */
	private static class DelegatingSessionFactory implements SessionFactory {
        public Reference getReference() throws NamingException {
            return sessionFactory.getReference();
        }

        public org.hibernate.classic.Session openSession() throws HibernateException {
            return sessionFactory.openSession();
        }

        public org.hibernate.classic.Session openSession(Interceptor interceptor) throws HibernateException {
            return sessionFactory.openSession(interceptor);
        }

        public org.hibernate.classic.Session openSession(Connection connection) {
            return sessionFactory.openSession(connection);
        }

        public org.hibernate.classic.Session openSession(Connection connection, Interceptor interceptor) {
            return sessionFactory.openSession(connection, interceptor);
        }

        public org.hibernate.classic.Session getCurrentSession() throws HibernateException {
            return sessionFactory.getCurrentSession();
        }

        public StatelessSession openStatelessSession() {
            return sessionFactory.openStatelessSession();
        }

        public StatelessSession openStatelessSession(Connection connection) {
            return sessionFactory.openStatelessSession(connection);
        }

        public ClassMetadata getClassMetadata(Class entityClass) {
            return sessionFactory.getClassMetadata(entityClass);
        }

        public ClassMetadata getClassMetadata(String entityName) {
            return sessionFactory.getClassMetadata(entityName);
        }

        public CollectionMetadata getCollectionMetadata(String roleName) {
            return sessionFactory.getCollectionMetadata(roleName);
        }

        public Map getAllClassMetadata() {
            return sessionFactory.getAllClassMetadata();
        }

        public Map getAllCollectionMetadata() {
            return sessionFactory.getAllCollectionMetadata();
        }

        public Statistics getStatistics() {
            return sessionFactory.getStatistics();
        }

        public void close() throws HibernateException {
            sessionFactory.close();
        }

        public boolean isClosed() {
            return sessionFactory.isClosed();
        }

        public Cache getCache() {
            return sessionFactory.getCache();
        }

        public void evict(Class persistentClass) throws HibernateException {
            sessionFactory.evict(persistentClass);
        }

        public void evict(Class persistentClass, Serializable id) throws HibernateException {
            sessionFactory.evict(persistentClass, id);
        }

        public void evictEntity(String entityName) throws HibernateException {
            sessionFactory.evictEntity(entityName);
        }

        public void evictEntity(String entityName, Serializable id) throws HibernateException {
            sessionFactory.evictEntity(entityName, id);
        }

        public void evictCollection(String roleName) throws HibernateException {
            sessionFactory.evictCollection(roleName);
        }

        public void evictCollection(String roleName, Serializable id) throws HibernateException {
            sessionFactory.evictCollection(roleName, id);
        }

        public void evictQueries(String cacheRegion) throws HibernateException {
            sessionFactory.evictQueries(cacheRegion);
        }

        public void evictQueries() throws HibernateException {
            sessionFactory.evictQueries();
        }

        public Set getDefinedFilterNames() {
            return sessionFactory.getDefinedFilterNames();
        }

        public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
            return sessionFactory.getFilterDefinition(filterName);
        }

        public boolean containsFetchProfileDefinition(String name) {
            return sessionFactory.containsFetchProfileDefinition(name);
        }
    }
}
