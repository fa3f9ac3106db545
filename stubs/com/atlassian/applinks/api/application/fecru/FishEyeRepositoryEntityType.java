// Stand-in for the vendor's application links library (com.atlassian.applinks.api.application.fecru):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.EntityType;

public interface FishEyeRepositoryEntityType extends EntityType
{
}
