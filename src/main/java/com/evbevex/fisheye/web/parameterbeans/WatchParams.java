package com.evbevex.fisheye.web.parameterbeans;

/**
 * Whether the signed-in user watches the page's path.
 */
public class WatchParams {
    private boolean watching;

    public boolean isWatching() {
        return watching;
    }

    public void setWatching(boolean watching) {
        this.watching = watching;
    }
}
