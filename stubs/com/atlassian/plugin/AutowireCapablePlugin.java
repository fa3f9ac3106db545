// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

public interface AutowireCapablePlugin
{
    enum AutowireStrategy
    {
        AUTOWIRE_BY_NAME, AUTOWIRE_BY_TYPE, AUTOWIRE_BY_CONSTRUCTOR, AUTOWIRE_AUTODETECT
    }

    <T> T autowire(Class<T> clazz, AutowireStrategy strategy);
}
