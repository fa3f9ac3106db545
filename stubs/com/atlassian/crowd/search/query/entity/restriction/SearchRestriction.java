// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a condition on the entities a search returns.
package com.atlassian.crowd.search.query.entity.restriction;

public interface SearchRestriction {
}
