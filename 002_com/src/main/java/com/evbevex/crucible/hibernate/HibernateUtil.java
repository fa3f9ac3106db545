/*
 * Manages the database connection for the program: setUp builds one Hibernate session factory for
 * per-thread sessions and a second one for serialized singleton sessions, and destroy tears both
 * down. Each thread gets its own Session through a ThreadLocal SessionState, opened lazily by
 * currentState with a fixed set of listeners, and every open session is recorded in a shared set
 * guarded by LOCK. A volatile dbstate moves between STOPPED, RUNNING and READONLY: sessions can
 * only be opened while running or read-only, beginTransaction blocks while read-only, and destroy
 * and makeReadOnly wait up to 20 seconds for other threads' sessions to close. Callers are
 * expected to begin, commit or roll back, and then close the session on the same thread.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.crucible.spi.rpc.DatabaseWideConditionalGet;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.logging.Logs;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.apache.commons.lang.exception.Nestable;
import org.hibernate.Cache;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.SessionStatistics;
import org.hibernate.stat.Statistics;

public class HibernateUtil {

    /**
     * One SessionState per thread; it is cleared by closeSession and replaced by currentState when
     * its session has been closed.
     */
    private static final ThreadLocal<SessionState> threadSessionState = new ThreadLocal<SessionState>();
    /**
     * Guards setUp, destroy, the sessions set and the opening of new per-thread sessions.
     */
    private static final Object LOCK = new Object();
    /**
     * Serializes withSingletonSession so only one singleton session is open at a time.
     */
    private static final Object SINGLETON_SESSION_LOCK = new Object();
    /**
     * The real factory for per-thread sessions; it is null before setUp and after destroy.
     */
    private static SessionFactory sessionFactory;

    public static SessionFactory getSessionFactory() {
        return delegatingSessionFactory;
    }

    /**
     * Handed out by getSessionFactory in place of the real factory, so callers keep a working
     * reference after destroy and a later setUp replace it.
     */
    private static SessionFactory delegatingSessionFactory = new DelegatingSessionFactory();
    private static SessionFactory singletonSessionFactory;
    private static Configuration cfg;
    
    private static final int STOPPED = 0;
    private static final int RUNNING = 1;
    private static final int READONLY = 2;

    /**
     * Volatile because beginTransaction polls it without taking LOCK while other threads switch
     * the mode.
     */
    private static volatile int dbstate = STOPPED;
    
    /**
     * Every per-thread session opened by currentState and not yet closed through closeSession;
     * waitForSessions polls it to decide when shutdown may proceed.
     */
    private static final Set<Session> sessions = new HashSet<Session>();

    private static SessionTracker debugTracker;

    static {
        // Tracking is on from class load only when the system property asks for it; otherwise
        // debugTracker stays null and no open or close is reported.
        debugTracker = CrucibleSysProps.TRACK_SESSIONS ? new SessionTracker() : null;
    }
    /**
     * Installs a fresh tracker; sessions that were opened before this call were never reported to
     * it.
     */
    public static void turnSessionTrackingOn() {
        debugTracker = new SessionTracker();
    }

    public static void turnSessionTrackingOff() {
        debugTracker = null;
    }


    /**
     * Does nothing unless the state is STOPPED, so a second call while running or read-only leaves
     * the existing factories in place.
     */
    public static void setUp(DatabaseConfig dbConfig) throws CruDBException {

        // connect to the db

        synchronized (LOCK) {
            if (dbstate == STOPPED) {

                try {

                    // The main factory is built from the full configuration; the singleton factory
                    // below uses the same DatabaseConfig with different arguments.
                    cfg = Config.getConfig(dbConfig);
                    sessionFactory = cfg.buildSessionFactory();

                    // create the SessionFactory used for singleton sessions
                    Configuration singletonConfig = Config.getConfig(dbConfig,1,1,false);
                    singletonSessionFactory = singletonConfig.buildSessionFactory();

                    // The state changes only after both factories are built, so if either build
                    // fails the state remains STOPPED.
                    dbstate=RUNNING;

                } catch (Throwable ex) {
                    // Any failure, including errors, is logged and rethrown wrapped in
                    // CruDBException.
                    Logs.APP_LOG.error("Crucible Database setup failed.",ex);
                    throw new CruDBException(ex);
                }
            }
        }
    }

    public static boolean isRunning() {
        // Read-only still counts as running: sessions can be opened and reads can proceed, only
        // new transactions wait.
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
     * True only while this thread holds a SessionState; the session inside it may already have
     * been closed.
     */
    public static boolean isCurrentSession() {
        return threadSessionState.get()!=null;
    }

    public static Session currentSession() throws HibernateException {
        return currentState().getSession();
    }


    // Get the session state associated with the current thread. Create a new session and SessionState if there is no
    // SessionState for the current thread.
    private static SessionState currentState() throws HibernateException {
        SessionState sstate = threadSessionState.get();

        // A new session is opened when the thread has none or when its session was closed
        // elsewhere, for example by a failed commit.
        if (sstate == null || !sstate.getSession().isOpen()) {
            synchronized (LOCK) {
                //if not running we cant open session
                if (!isRunning()) throw new HibernateException("Hibernate has been shutdown");

                // create session and delegate a state object for it.
                AuditListener auditListener = new AuditListener();

                // Each session gets its own listener instances, so state such as the review
                // changes gathered by ReviewItemIndexListener belongs to one session.
                Interceptor interceptor = new HibernateListenerInterceptor(Arrays.asList(
                        auditListener,
                        new ReviewItemIndexListener(),
                        new PropertyLengthCheckerListener(),
                        new DatabaseWideConditionalGet.HibernateUpdateListener()
                        ));
                Session s = sessionFactory.openSession(interceptor);
                // The audit listener can only be given the session after openSession returns,
                // because the session is created with the interceptor that holds it.
                auditListener.setSession(s);
                sstate = new SessionState(s);

                threadSessionState.set(sstate);

                sessions.add(s);
                // if tracking, report that this session has been opened.
                if (debugTracker!=null) debugTracker.sessionOpened(s);
            }
        }
        return sstate;
    }

    public static void setCurrentSessionReadOnly() {
    	// Entities loaded afterwards are read-only by default, and MANUAL flush mode stops
    	// Hibernate from flushing on its own.
    	currentSession().setDefaultReadOnly(true);
        currentSession().setFlushMode(FlushMode.MANUAL);
    }
    
    public static int getSessionCount() {
        // Read without taking LOCK, so the count is a snapshot that may already be out of date.
        return sessions.size();
    }

    public static void clearSession() {
        SessionState state = threadSessionState.get();
        if (state != null) {
            state.getSession().clear();
        }
    }


    /**
     * The session is closed before it is removed from the set, and the ThreadLocal is cleared even
     * when the thread had no state.
     */
    public static void closeSession() throws HibernateException {
        SessionState state = threadSessionState.get();
        if (state != null) {
            Session s = state.getSession();
            s.close();
            synchronized (LOCK) {
                sessions.remove(s);
                // if tracking, report that this session has been closed.
                if (debugTracker!=null) debugTracker.sessionClosed(s);
            }
        }
        threadSessionState.set(null);
    }


    public static void bounceTransaction() {
        // Calling currentSession here opens a session when the thread had none, in which case the
        // commit below has nothing to commit.
        logSessionStats(currentSession());

        // commit everything done so far
        commitAllTransactions();

        // start a new transaction
        beginTransaction();
    }


    public static void logSessionStats(Session s) {
        if (Logs.APP_LOG.isDebugEnabled()) {

            SessionStatistics stats = s.getStatistics();
            Logs.APP_LOG.debug("Session: collections: " + stats.getCollectionCount() + ", Entities: " + stats.getEntityCount());
        }
    }


    /**
     * While the database is read-only this polls every 100 ms until makeWritable switches it back;
     * an interrupt ends the wait and the transaction is begun anyway.
     */
    public static void beginTransaction() {
        int count=0;
        while (dbstate == READONLY) {
            try {
                // The waiting warning is written only on the first pass, since count is raised
                // from 0 to 1 only once.
                if (count==0) {
                    Logs.APP_LOG.warn("Waiting for DB to become writeable.");
                    count+=1;
                }
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }
            Logs.APP_LOG.warn("Waited "+100*count+"ms");
        }

        // Opens the thread's session if needed; this throws HibernateException when the database
        // is stopped.
        SessionState state = currentState();
        state.beginTx();
    }


    /**
     * A thread with no session state has nothing to commit, so the call returns quietly.
     */
    public static void commitTransaction() {
        SessionState state = threadSessionState.get();
        if (state == null) return;

        try {
            state.commitTx();
        } catch (RuntimeException e) {
            // Exceptions implementing the commons-lang Nestable interface carry the messages of
            // their nested causes, and each is logged with its index before the stack trace.
            if (e instanceof Nestable) {
                Nestable he = (Nestable) e;
                for (int i = 0; i < he.getMessages().length; i++) {
                    String s = he.getMessages()[i];
                    Logs.APP_LOG.error("Commit fail msg-" + i + ":" +s);                    
                }
            }
            Logs.APP_LOG.error("Commit failed. Rolling back.", e);
            // After a failed commit the transaction is rolled back and the session closed, so the
            // thread's next call starts from a new session; the original exception is then
            // rethrown.
            forceRollbackTransaction();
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
     * The state is set to STOPPED first so that currentState refuses new sessions while the
     * existing ones drain; the factories are closed even if other sessions are still open when the
     * wait times out, and the method always returns true.
     */
    public static boolean destroy() {
        dbstate=STOPPED;
        Logs.APP_LOG.info("Shutting down DB.");
        // close this thread's session
        closeSession();

        waitForSessions();

        synchronized (LOCK) {
            if (sessionFactory != null) {
                sessionFactory.close();
                sessionFactory = null;
            }
            
            if (singletonSessionFactory != null) {
            	singletonSessionFactory.close();
            	singletonSessionFactory = null;
            }

            // With cfg cleared, getCfg returns null until the next setUp.
            cfg = null;
        }
        return true;
    }

    /**
     * Throws when stopped. After the switch, new transactions wait in beginTransaction. This closes
     * the calling thread's own session, then waits up to 20 s for other open sessions.
     */
    public static void makeReadOnly() {
        if (!isRunning()) {
            throw new IllegalStateException("DB must be running to make readonly");
        }
        dbstate = READONLY;
        Logs.APP_LOG.info("DB going read only.");

        // The caller's own session is closed first; otherwise waitForSessions would wait the full
        // timeout for it.
        closeSession();

        waitForSessions();
    }

    public static void makeWritable() {
        // Either running state is accepted, so calling this while already writable just logs
        // again.
        if (!isRunning()) {
            throw new IllegalStateException("DB must be running to make writable");
        }
        dbstate = RUNNING;
        Logs.APP_LOG.info("DB going writable.");
    }

    /**
     * Polls every 500 ms for at most 20000 ms, about 40 checks; on timeout it logs the remaining
     * count, asks the tracker to report the open sessions and returns without closing them. An
     * interrupt also ends the wait early.
     */
    public static void waitForSessions() {
        //wait for sessions to close
        final long closePauseTime = 500L;
        final long closeAttemptTimeout = 20000L;
        long stopTryingAt = System.currentTimeMillis() + closeAttemptTimeout;
        while (anySessionsActive()) {
            if (System.currentTimeMillis() > stopTryingAt) {
                Logs.APP_LOG.error("Timed out waiting on " + sessions.size() + " sessions to close, forcing shutdown");
                reportOpenSessions();
                break;
            } else {
                Logs.APP_LOG.info("Stopping DB, waiting for " + sessions.size() + " sessions to close.");
                try {
                    Thread.sleep(closePauseTime);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    /**
     * Reports only when tracking is on; with no tracker this does nothing.
     */
    public static void reportOpenSessions() {
        synchronized (LOCK) {
            if (debugTracker!=null) debugTracker.reportOpenSessions(sessions);
        }
    }

    /**
     * Like beginTransaction, but without waiting for read-only mode, and it hands the decision
     * whether to start a transaction to the SessionState.
     */
    public static void ensureTransaction() {
        SessionState state = currentState();
        state.ensureTx();
    }

    public static Configuration getCfg() { return cfg; }


    /**
     * Callback run by withSingletonSession with an open session inside a transaction; its return
     * value is passed through.
     */
    public interface WithSessionVisitor<T> {
        T withSession(Session s);
    }    
    
	/**
	 * Runs the callback in a session from the singleton factory, outside the per-thread sessions,
	 * the listeners and the sessions set. The transaction is committed when the callback returns;
	 * if the callback or the commit throws, the finally block rolls back, and the session is
	 * always closed.
	 */
	public static <T> T withSingletonSession(WithSessionVisitor<T> closure) {
		synchronized (SINGLETON_SESSION_LOCK) {
			Session s = singletonSessionFactory.openSession();
			try {
				Transaction tx = s.beginTransaction();
				try {
					T retval = closure.withSession(s);
					tx.commit();
					return retval;
				} finally {
					if (!tx.wasCommitted()) {
						tx.rollback();
					}
				}
			} finally {
				s.close();
			}
		}
	}

    /**
     * Removes null entries from the list and resets the index of each remaining element.
     */
    public static <T> void removeNulls(List<T> ts, SetListIndex<T> setter) {
        // A transaction is ensured only when there is something to remove, so lists with no nulls
        // are left untouched.
        if (ts.contains(null)) {
            ensureTransaction();
            doRemoveNulls(ts, setter);
        }
    }

    protected static <T> void doRemoveNulls(List<T> ts, SetListIndex<T> setter) {
        // List.remove(null) removes only the first null, hence the loop; for example [a, null, b,
        // null] becomes [a, b].
        while (ts.contains(null)) {
            ts.remove(null);
        }
        // Every remaining element is told its new position, so after the example above a gets 0
        // and b gets 1.
        for (int i = 0; i < ts.size(); i++) {
            setter.resetIndexOf(ts.get(i), i);
        }
    }

    /**
     * The dialect class name must equal a DBType's dialect name exactly; a subclass of a listed
     * dialect, a factory that is not a SessionFactoryImplementor, or no match all give null.
     */
    public static DBType getTypeForSession(Session session) {
    	if (session.getSessionFactory() instanceof SessionFactoryImplementor) {
    		SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor)session.getSessionFactory();
    		Dialect dialect = sessionFactory.getDialect();
    		for (DBType dbType : DBType.values()) {
    			if (dialect.getClass().getName().equals(dbType.getDialect())) {
    				return dbType;
    			}
    		}
    	}
    	return null;
    }

    /**
     * Each method reads HibernateUtil.sessionFactory when it is called, not when the delegate is
     * created, so it always forwards to the factory built by the most recent setUp.
     */
    private static class DelegatingSessionFactory implements SessionFactory {
        public Reference getReference() throws NamingException {
            return HibernateUtil.sessionFactory.getReference();
        }

        public org.hibernate.classic.Session openSession() throws HibernateException {
            return HibernateUtil.sessionFactory.openSession();
        }

        public org.hibernate.classic.Session openSession(Interceptor interceptor) throws HibernateException {
            return HibernateUtil.sessionFactory.openSession(interceptor);
        }

        public org.hibernate.classic.Session openSession(Connection connection) {
            return HibernateUtil.sessionFactory.openSession(connection);
        }

        public org.hibernate.classic.Session openSession(Connection connection, Interceptor interceptor) {
            return HibernateUtil.sessionFactory.openSession(connection, interceptor);
        }

        public org.hibernate.classic.Session getCurrentSession() throws HibernateException {
            return HibernateUtil.sessionFactory.getCurrentSession();
        }

        public StatelessSession openStatelessSession() {
            return HibernateUtil.sessionFactory.openStatelessSession();
        }

        public StatelessSession openStatelessSession(Connection connection) {
            return HibernateUtil.sessionFactory.openStatelessSession(connection);
        }

        public ClassMetadata getClassMetadata(Class entityClass) {
            return HibernateUtil.sessionFactory.getClassMetadata(entityClass);
        }

        public ClassMetadata getClassMetadata(String entityName) {
            return HibernateUtil.sessionFactory.getClassMetadata(entityName);
        }

        public CollectionMetadata getCollectionMetadata(String roleName) {
            return HibernateUtil.sessionFactory.getCollectionMetadata(roleName);
        }

        public Map getAllClassMetadata() {
            return HibernateUtil.sessionFactory.getAllClassMetadata();
        }

        public Map getAllCollectionMetadata() {
            return HibernateUtil.sessionFactory.getAllCollectionMetadata();
        }

        public Statistics getStatistics() {
            return HibernateUtil.sessionFactory.getStatistics();
        }

        public void close() throws HibernateException {
            HibernateUtil.sessionFactory.close();
        }

        public boolean isClosed() {
            return HibernateUtil.sessionFactory.isClosed();
        }

        public Cache getCache() {
            return HibernateUtil.sessionFactory.getCache();
        }

        public void evict(Class persistentClass) throws HibernateException {
            HibernateUtil.sessionFactory.evict(persistentClass);
        }

        public void evict(Class persistentClass, Serializable id) throws HibernateException {
            HibernateUtil.sessionFactory.evict(persistentClass, id);
        }

        public void evictEntity(String entityName) throws HibernateException {
            HibernateUtil.sessionFactory.evictEntity(entityName);
        }

        public void evictEntity(String entityName, Serializable id) throws HibernateException {
            HibernateUtil.sessionFactory.evictEntity(entityName, id);
        }

        public void evictCollection(String roleName) throws HibernateException {
            HibernateUtil.sessionFactory.evictCollection(roleName);
        }

        public void evictCollection(String roleName, Serializable id) throws HibernateException {
            HibernateUtil.sessionFactory.evictCollection(roleName, id);
        }

        public void evictQueries(String cacheRegion) throws HibernateException {
            HibernateUtil.sessionFactory.evictQueries(cacheRegion);
        }

        public void evictQueries() throws HibernateException {
            HibernateUtil.sessionFactory.evictQueries();
        }

        public Set getDefinedFilterNames() {
            return HibernateUtil.sessionFactory.getDefinedFilterNames();
        }

        public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
            return HibernateUtil.sessionFactory.getFilterDefinition(filterName);
        }

        public boolean containsFetchProfileDefinition(String name) {
            return HibernateUtil.sessionFactory.containsFetchProfileDefinition(name);
        }
    }

    /**
     * Callback used by removeNulls to record each element's new index after nulls are removed.
     */
    public static interface SetListIndex<T> {
        public void resetIndexOf(T ts, int position);
    }

}
