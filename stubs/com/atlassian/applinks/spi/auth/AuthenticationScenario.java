// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.auth):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.auth;

public interface AuthenticationScenario
{
    boolean isCommonUserBase();

    boolean isTrusted();
}
