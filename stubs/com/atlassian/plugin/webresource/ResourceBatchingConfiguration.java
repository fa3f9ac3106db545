// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource;

import java.util.List;

public interface ResourceBatchingConfiguration
{
    boolean isSuperBatchingEnabled();

    List<String> getSuperBatchModuleCompleteKeys();

    boolean isContextBatchingEnabled();
}
