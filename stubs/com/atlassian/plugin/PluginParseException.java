// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException
{
    public PluginParseException(String message)
    {
        super(message);
    }
}
