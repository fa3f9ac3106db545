package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.logging.Logs;

import java.io.Serializable;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.hibernate.cache.entry.CollectionCacheEntry;

/**
 * Ehcache listener that logs every element event at info level, for inspecting what a cache holds.
 */
public class InspectCacheEventListener implements
        CacheEventListener {

    /**
     * Called immediately after an element has been removed.
     */
    public void notifyElementRemoved(Ehcache cache, Element element)
            throws CacheException {
        logit("removed", cache, element);
    }

    private void logit(String msg, Ehcache cache, Element element) {
        StringBuilder b = new StringBuilder();
        // The cache name and event word are joined with no separator.
        b.append(cache.getName()).append(msg).append(element);
        Serializable v = element.getValue();
        // For Hibernate collection entries, this logs the size of the cached state and then each
        // element in it.
        if (v instanceof CollectionCacheEntry) {
            CollectionCacheEntry e = (CollectionCacheEntry) v;
            b.append("entry value [").append(e.getState().length).append("]\n");
            for (Serializable s : e.getState()) {
                b.append(s).append(" ");
            }

        }
        Logs.APP_LOG.info(b.toString());
    }

    /**
     * Called immediately after an element is put into the cache. The
     * {@link net.sf.ehcache.Element} may or may not be already present in the Cache. This is notification is not
     * called for updates.
     */
    public void notifyElementPut(Ehcache cache, Element element)
            throws CacheException {
        logit("added", cache, element);

    }

    /**
     * Called immediately after an element is updated. The {@link net.sf.ehcache.Element} will already have been
     * updated in the Cache when this notification is made.
     */
    public void notifyElementUpdated(Ehcache cache, Element element)
            throws CacheException {

        logit("updated", cache, element);
    }

    /**
     * Called when an element has expired.
     */
    public void notifyElementExpired(Ehcache cache, Element element) {

        logit("expired", cache, element);
    }

    /**
     * Called when an element is evicted from the cache.
     */
    public void notifyElementEvicted(Ehcache cache, Element element) {
        logit("evicted", cache, element);
    }

    /**
     * Called immediately after all Elements have been removed, whether
     * through programmatic removal, eviction to reach zero space, or validity
     * (ie expiration, ttl etc).
     */
    public void notifyRemoveAll(Ehcache cache) {
        // There is no element to describe here, so only the cache name is logged.
        Logs.APP_LOG.info(cache.getName() + " removed all");
    }

    /**
     * Nothing to clean up.
     */
    public void dispose() {
    }

    /**
     * Cloning is not supported.
     */
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        // Always throws, even when super.clone succeeds, so the listener is never copied.
        throw new CloneNotSupportedException();
    }

}
