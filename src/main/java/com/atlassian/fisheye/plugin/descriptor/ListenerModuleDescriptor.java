/*
 * Links a listener module's lifecycle to the EventManager using the module's complete key.
 * Registration happens after the base enable step, and unregistration happens before the base
 * disable step.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.StateAware;

/**
 * Registers the event listener defined by the class attribute with the {@link com.atlassian.event.EventManager}
 */
@Deprecated
public class ListenerModuleDescriptor extends BaseModuleDescriptor<EventListener> implements StateAware
{
    /**
     * Must be set through the setter before enabled() runs, or that call throws
     * NullPointerException.
     */
    private EventManager eventManager;

    public void setEventManager(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    @Override
    public void enabled()
    {
        super.enabled();

        eventManager.registerListener(getCompleteKey(), getModule());
    }

    @Override
    public void disabled()
    {
        eventManager.unregisterListener(getCompleteKey());

        super.disabled();
    }

}
