/*
 * Marker event with no state; an instance only signals that the server has started.
 */
package com.atlassian.fisheye.event;

public class ApplicationStartedEventImpl implements ApplicationStartedEvent {
}
