// Stand-in for the vendor's plugin framework (com.atlassian.plugin.module):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.module;

public interface ContainerAccessor
{
    <T> T createBean(Class<T> clazz);
}
