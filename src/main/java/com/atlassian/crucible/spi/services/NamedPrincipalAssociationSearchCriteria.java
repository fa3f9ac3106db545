package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.google.common.base.Predicate;

/**
 * Filter for a named principal association search: the associations of the given action whose
 * principal name contains the given text, ignoring case; null fields match everything.
 */
public class NamedPrincipalAssociationSearchCriteria {
    private final String name;
    private final String action;

    public NamedPrincipalAssociationSearchCriteria(String name, String action) {
        this.name = name;
        this.action = action;
    }

    public Predicate<NamedPrincipalAssociationData> filterPredicate() {
        return new Predicate<NamedPrincipalAssociationData>() {
            public boolean apply(NamedPrincipalAssociationData association) {
                return SearchCriteriaUtil.containsIgnoreCase(association.getName(), name)
                        && (action == null || action.equals(association.getAction()));
            }
        };
    }
}
