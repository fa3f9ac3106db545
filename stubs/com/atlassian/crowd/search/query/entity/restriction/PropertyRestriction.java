// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a condition on one property of an entity.
package com.atlassian.crowd.search.query.entity.restriction;

public interface PropertyRestriction<V> extends SearchRestriction {

    Property<V> getProperty();

    MatchMode getMatchMode();

    V getValue();
}
