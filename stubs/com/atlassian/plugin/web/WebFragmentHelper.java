// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.web.conditions.ConditionLoadingException;

import java.util.List;
import java.util.Map;

public interface WebFragmentHelper
{
    Condition loadCondition(String className, Plugin plugin) throws ConditionLoadingException;

    ContextProvider loadContextProvider(String className, Plugin plugin) throws ConditionLoadingException;

    String getI18nValue(String key, List<?> arguments, Map<String, Object> context);

    String renderVelocityFragment(String fragment, Map<String, Object> params);
}
