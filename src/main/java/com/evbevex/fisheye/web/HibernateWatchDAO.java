/*
 * Stores and queries Watch records through the Hibernate session supplied by an injected
 * CurrentSessionProvider. Every method fetches that session again through session(), so the
 * provider must be set before any call. Lookups use Criteria queries on the rep, user or watchKey
 * properties, while the bulk deletes use HQL delete statements. Key lookups build the key with
 * Watch.watchKey from user, repository, path and optional constraint, so a lookup by key and a
 * lookup by user, rep and path reach the same record.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.fisheye.Path;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of WatchDAO
 *
 */
@Repository
public class HibernateWatchDAO implements WatchDAO {
    private CurrentSessionProvider currentSessionProvider;

    @Autowired
    public void setCurrentSessionProvider(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * Asks the provider on every call, so no session is kept in this object; if the setter was
     * never called this throws a NullPointerException.
     */
    private Session session() {
        return currentSessionProvider.currentSession();
    }

    public Long add(Watch watch) {
        session().save(watch);
        // The id is read after save, which relies on save having assigned the identifier to the
        // entity.
        return watch.getId();
    }

    public boolean delete(Long watchId) {
        // get returns null for an unknown id, which becomes a false result rather than an
        // exception.
        Watch watch = (Watch) session().get(Watch.class, watchId);
        if (watch != null) {
            session().delete(watch);
            return true;
        }

        return false;
    }

    public boolean deleteByKey(String watchKey) {
        // The HQL delete runs in the database without loading entities. It returns true when at
        // least one row matched, and it removes every row that shares the key.
        return session().
                createQuery("delete from Watch w where w.watchKey = :watchKey").
                setParameter("watchKey", watchKey).
                executeUpdate() > 0;
    }

    @SuppressWarnings("unchecked")
    public List<Watch> getWatches() {
        return session().createCriteria(Watch.class).list();
    }

    @SuppressWarnings("unchecked")
    public List<Watch> getWatchesForRep(String rep) {
        return session().createCriteria(Watch.class).add(Restrictions.eq("rep", rep)).list();
    }

    @SuppressWarnings("unchecked")
    public List<Watch> getWatchesForUser(User user) {
        return session().createCriteria(Watch.class).add(Restrictions.eq("user", user)).list();
    }

    public Watch getWatchForUserRepPath(User user, String rep, Path path) {
        // A null constraint yields the key of a watch with no wayback constraint.
        return getWatchForUserRepPathConstraint(user, rep, path, null);
    }

    public Watch getWatchForUserRepPathConstraint(User user, String rep, Path path, WaybackSpec constraint) {
        String watchKey = Watch.watchKey(user, rep, path, constraint);
        return getWatchForKey(watchKey);
    }

    public Watch getWatchForKey(final String watchKey) {
        // uniqueResult gives null when nothing matches and throws if more than one row has the
        // key.
        return (Watch) session().createCriteria(Watch.class).add(Restrictions.eq("watchKey", watchKey)).uniqueResult();
    }

    public void removeWatchesForUser(User user) {
        // Matches on the user's id only, so the passed User needs nothing else filled in.
        session().
                createQuery("delete from Watch w where w.user.id = :id").
                setParameter("id", user.getId()).
                executeUpdate();
    }

    public Watch load(Long watchId) {
        // Unlike get, load may return an uninitialised proxy, so a missing id shows up as an
        // exception only when the proxy is first used.
        return (Watch) session().load(Watch.class, watchId);
    }

    public void update(Watch watch) {
        // Only cacheSerialOfLastRevisionSent, lastRevisionSent and lastChecked are copied onto the
        // session-bound instance, and they are written when the session flushes. Other changes on
        // the passed watch are ignored, and an unknown id is skipped without error.
        Watch existing = (Watch) session().get(Watch.class, watch.getId());
        if (existing != null) {
            existing.setCacheSerialOfLastRevisionSent(watch.getCacheSerialOfLastRevisionSent());
            existing.setLastRevisionSent(watch.getLastRevisionSent());
            existing.setLastChecked(watch.getLastChecked());
        }
    }
}
