// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a named, typed property of an entity.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {

    String getPropertyName();
}
