// Stand-in for the vendor's application links library (com.atlassian.applinks.api.auth):
// plain stand-in, no links are configured.
package com.atlassian.applinks.api.auth;

/**
 * Requests made without authentication.
 */
public interface Anonymous
{
}
