// Stand-in for the vendor's older event library (com.atlassian.event): keeps listeners by key.
package com.atlassian.event;

public interface EventManager
{
    void registerListener(String listenerKey, EventListener listener);

    void unregisterListener(String listenerKey);
}
