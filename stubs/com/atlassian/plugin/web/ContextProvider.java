// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web;

public interface ContextProvider
{
}
