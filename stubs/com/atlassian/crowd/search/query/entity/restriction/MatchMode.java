// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// how a property value is compared.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    STARTS_WITH
}
