// Stand-in for the vendor's event library (com.atlassian.event.api): publishes events to the
// registered listeners.
package com.atlassian.event.api;

public interface EventPublisher
{
    /**
     * Delivers the event to every @EventListener method of the registered listeners whose
     * parameter type the event is an instance of.
     */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
