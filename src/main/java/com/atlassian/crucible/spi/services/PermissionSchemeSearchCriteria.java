package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.PermissionSchemeData;
import com.google.common.base.Predicate;

/**
 * Filter for a permission scheme search: the schemes whose name contains the given text, ignoring
 * case; a null text matches every scheme.
 */
public class PermissionSchemeSearchCriteria {
    private final String name;

    public PermissionSchemeSearchCriteria(String name) {
        this.name = name;
    }

    public Predicate<PermissionSchemeData> filterPredicate() {
        return new Predicate<PermissionSchemeData>() {
            public boolean apply(PermissionSchemeData scheme) {
                return SearchCriteriaUtil.containsIgnoreCase(scheme.getName(), name);
            }
        };
    }
}
