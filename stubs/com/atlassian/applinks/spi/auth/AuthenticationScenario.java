// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.auth):
// plain stand-in, no links are configured.
package com.atlassian.applinks.spi.auth;

public interface AuthenticationScenario
{
    boolean isCommonUserBase();

    boolean isTrusted();
}
