// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.conditions):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.conditions;

public class ConditionLoadingException extends Exception
{
    public ConditionLoadingException(String message)
    {
        super(message);
    }

    public ConditionLoadingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
