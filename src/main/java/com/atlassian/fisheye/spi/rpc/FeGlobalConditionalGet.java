/*
 * Serves as the base for conditional GETs whose change marker is shared across all repositories.
 * checkForUpdate scans every repository handle under one static lock, keeps the latest
 * modification time, and replaces the static pair only when that time moves forward. The pair's
 * tag joins the time and a running sequence number: a latest time of 5000 with seq at 3 gives
 * "5000-3", and seq becomes 4.
 */
package com.atlassian.fisheye.spi.rpc;

import com.atlassian.crucible.spi.rpc.ConditionalGet;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;

import java.util.Date;

public abstract class FeGlobalConditionalGet<T> implements ConditionalGet<T> {
    private static final Object LOCK = new Object();

    private static Pair<Date,String> lastModified = null;
    
    private static long seq = 0;

    public Pair<Date, String> getLastChange() throws NotFoundException {
        checkForUpdate();
        return lastModified;
    }

    public static void checkForUpdate() {
        synchronized (LOCK) {

            RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
            // Starting at zero means an empty handle list yields a time of zero.
            long newLastModified = 0;
            for ( RepositoryHandle handle : rm.getHandles() ) {
                newLastModified = Math.max( handle.getLastModified(), newLastModified);
            }

            // Only a strictly newer time replaces the pair, so an unchanged scan keeps the same
            // tag and seq does not advance; the first call always creates the pair.
            if ( lastModified == null || lastModified.getFirst().getTime() < newLastModified ) {
                lastModified = Pair.newInstance( new Date(newLastModified),
                        String.format("%d-%d", newLastModified, seq++));
            }

        }
    }

}
