// Stand-in for the vendor's plugin framework (com.atlassian.plugin.elements):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.elements;

public interface ResourceDescriptor
{
}
