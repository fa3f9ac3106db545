package com.atlassian.fisheye.event;

/**
 * The server has started (published by the launcher once the web server is up).
 */
public interface ApplicationStartedEvent {
}
