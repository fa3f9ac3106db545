package com.evbevex.fisheye.syntax;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A span [start, end) of a text with properties, e.g. a keyword's style or a link's href.
 */
public class Region
{
    private final int start;
    private final int end;
    private final Map<String, String> properties;

    public Region(int start, int end)
    {
        this(start, end, Collections.<String, String>emptyMap());
    }

    public Region(int start, int end, Map<String, String> properties)
    {
        this.start = start;
        this.end = end;
        this.properties = new HashMap<String, String>(properties);
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public int length()
    {
        return end - start;
    }

    /**
     * @return the property's value, or null
     */
    public String getPropertyValue(String name)
    {
        return properties.get(name);
    }

    public Map<String, String> getProperties()
    {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * @return whether the other region lies within this one
     */
    public boolean nests(Region other)
    {
        return start <= other.start && other.end <= end;
    }

    @Override
    public String toString()
    {
        return "Region[" + start + "," + end + ")" + properties;
    }
}
