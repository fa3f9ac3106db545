// Stand-in for the vendor's core utilities (com.atlassian.core.util): loads a class by name through
// the thread's context class loader, then the loader of a given class, then Class.forName.
package com.atlassian.core.util;

public final class ClassLoaderUtils
{
    private ClassLoaderUtils()
    {
    }

    public static Class loadClass(String className, Class callingClass) throws ClassNotFoundException
    {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null)
        {
            try
            {
                return context.loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                // try the next loader
            }
        }
        if (callingClass != null && callingClass.getClassLoader() != null)
        {
            try
            {
                return callingClass.getClassLoader().loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                // try the next loader
            }
        }
        return Class.forName(className);
    }
}
