package com.atlassian.fecru.utils;

/**
 * A Spring component told when the application's debug logging is switched on or off.
 */
public interface DebugAware {
    void setDebug(boolean debug);
}
