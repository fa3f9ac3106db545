// Stand-in for the vendor's application links library (com.atlassian.applinks.api.application.jira):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.EntityType;

public interface JiraProjectEntityType extends EntityType
{
}
