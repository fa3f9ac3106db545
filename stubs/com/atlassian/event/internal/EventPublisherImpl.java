// Stand-in for the vendor's event library (com.atlassian.event.internal): the publisher the
// application context creates as bean "eventPublisher". Delivery is synchronous, on the
// publishing thread; an exception thrown by one listener is logged and does not stop delivery to
// the others.
package com.atlassian.event.internal;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventPublisherImpl implements EventPublisher
{
    private static final Logger LOG = Logger.getLogger(EventPublisherImpl.class);

    /** listener -> its @EventListener methods, in registration order */
    private final Map<Object, List<Method>> listeners = new LinkedHashMap<Object, List<Method>>();

    public void publish(Object event)
    {
        if (event == null)
        {
            throw new NullPointerException("event");
        }
        List<Map.Entry<Object, List<Method>>> snapshot;
        synchronized (listeners)
        {
            snapshot = new ArrayList<Map.Entry<Object, List<Method>>>(listeners.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : snapshot)
        {
            for (Method method : entry.getValue())
            {
                if (method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(entry.getKey(), event);
                    }
                    catch (InvocationTargetException e)
                    {
                        LOG.error("Listener " + entry.getKey().getClass().getName() + "." + method.getName()
                                + " failed on " + event, e.getCause());
                    }
                    catch (IllegalAccessException e)
                    {
                        LOG.error("Cannot call listener method " + method, e);
                    }
                }
            }
        }
    }

    public void register(Object listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("listener");
        }
        List<Method> methods = new ArrayList<Method>();
        for (Method method : listener.getClass().getMethods())
        {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1)
            {
                method.setAccessible(true);
                methods.add(method);
            }
        }
        synchronized (listeners)
        {
            // A listener without any @EventListener method is stored here with an empty list and
            // never receives an event. The library's publisher rejects such a listener with
            // IllegalArgumentException instead.
            listeners.put(listener, methods);
        }
    }

    public void unregister(Object listener)
    {
        synchronized (listeners)
        {
            // A null listener is quietly ignored here, while the library's unregister throws
            // NullPointerException.
            listeners.remove(listener);
        }
    }
}
