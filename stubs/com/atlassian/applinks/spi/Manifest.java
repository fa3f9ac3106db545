// Stand-in for the vendor's application links library (com.atlassian.applinks.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi;

import com.atlassian.applinks.spi.application.TypeId;

public interface Manifest
{
    TypeId getTypeId();
}
