package com.evbevex.fisheye.syntax;

/**
 * A reference by name to a context definition, resolved against the enclosing definition.
 */
public class ContextReference
{
    private final String name;

    public ContextReference(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "context " + name;
    }
}
