// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the searchable properties of a group.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<String>() {
        public String getPropertyName() {
            return "name";
        }
    };

    private GroupTermKeys() {
    }
}
