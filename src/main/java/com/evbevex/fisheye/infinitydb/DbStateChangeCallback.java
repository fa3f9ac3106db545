package com.evbevex.fisheye.infinitydb;

/**
 * Told when an {@link InfinityDbHandle} opens or closes its database file.
 */
public interface DbStateChangeCallback {

    /**
     * @param cacheSize the cache size the file was opened with
     */
    void onOpen(long cacheSize);

    /**
     * @param cacheSize the cache size the file had been opened with
     */
    void onClose(long cacheSize);
}
