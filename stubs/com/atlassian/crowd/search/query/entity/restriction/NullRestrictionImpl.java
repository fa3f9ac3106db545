// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the condition every entity meets.
package com.atlassian.crowd.search.query.entity.restriction;

public final class NullRestrictionImpl implements SearchRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
