// Stand-in for the vendor's shared access layer (com.atlassian.sal.api.message):
// called members only.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver
{
    String getText(String key, Serializable... arguments);
}
