// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in, no links are configured.
package com.atlassian.applinks.api;

public interface EntityType
{
}
