package com.evbevex.fisheye.support;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * Reports operating system resources used by the program (file descriptors). Values the platform
 * does not report are null.
 */
@Component("SystemResourceMonitor")
public class SystemResourceMonitor
{
    /**
     * @return the most file descriptors the process may open, or null when unknown
     */
    public Long getMaxFileDescriptorCount()
    {
        return readLong("getMaxFileDescriptorCount");
    }

    /**
     * @return the file descriptors the process has open, or null when unknown
     */
    public Long getOpenFileDescriptorCount()
    {
        return readLong("getOpenFileDescriptorCount");
    }

    /**
     * Reads a value that only some platforms' operating system beans offer (Unix ones offer these).
     */
    private static Long readLong(String getter)
    {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        for (Class<?> type : os.getClass().getInterfaces())
        {
            try
            {
                Method m = type.getMethod(getter);
                Object value = m.invoke(os);
                return value instanceof Number ? ((Number) value).longValue() : null;
            }
            catch (NoSuchMethodException e)
            {
                // try the next interface
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }
}
