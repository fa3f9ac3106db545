/*
 * Wraps a name-to-value map of checkout URL attributes. The map is copied on the way in and by
 * toMap on the way out, and a null map stays null.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of a repository's checkout URL, as name and value pairs.
 */
public class CheckoutURLAttributes implements com.google.gwt.user.client.rpc.IsSerializable {
    private Map<String, String> attributes;

    protected CheckoutURLAttributes() {
    }

    /**
     * Returns the stored map itself, unlike toMap, which returns a copy.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public CheckoutURLAttributes(Map<String, String> attributes) {
        // Storing a copy means later changes to the caller's map do not reach this object.
        this.attributes = attributes == null ? null : new HashMap<String, String>(attributes);
    }

    public Map<String, String> toMap() {
        return attributes == null ? null : new HashMap<String, String>(attributes);
    }
}
