// Stand-in for the vendor's application links library (its type registry): the application and
// entity types are marker interfaces here, so each requested type is one plain instance of it.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.spi.util.TypeAccessor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultTypeAccessor implements TypeAccessor
{
    private final ConcurrentMap<Class<?>, Object> types = new ConcurrentHashMap<Class<?>, Object>();

    public <T extends ApplicationType> T getApplicationType(Class<T> typeClass)
    {
        return getType(typeClass);
    }

    public <T extends EntityType> T getEntityType(Class<T> typeClass)
    {
        return getType(typeClass);
    }

    private <T> T getType(final Class<T> typeClass)
    {
        Object type = types.get(typeClass);
        if (type == null)
        {
            // Any requested class gets a proxy here whose other methods all answer with the class
            // name, unlike the library, which returns the full type implementations it has
            // registered.
            type = Proxy.newProxyInstance(typeClass.getClassLoader(), new Class<?>[] { typeClass }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("equals"))
                    {
                        return proxy == args[0];
                    }
                    if (method.getName().equals("hashCode"))
                    {
                        return System.identityHashCode(proxy);
                    }
                    return typeClass.getName();
                }
            });
            Object existing = types.putIfAbsent(typeClass, type);
            if (existing != null)
            {
                type = existing;
            }
        }
        return typeClass.cast(type);
    }
}
