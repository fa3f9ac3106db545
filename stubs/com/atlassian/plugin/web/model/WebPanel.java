// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.model):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel
{
    String getHtml(Map<String, Object> context);
}
