// Stand-in for the vendor's application links library (com.atlassian.applinks.api.auth.types):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api.auth.types;

public interface BasicAuthenticationProvider
{
}
