package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.PrincipalAssociationData;
import com.google.common.base.Predicate;

/**
 * Filter for a principal association search: the associations of the given action; a null
 * action matches every association.
 */
public class PrincipalAssociationSearchCriteria {
    private final String action;

    public PrincipalAssociationSearchCriteria(String action) {
        this.action = action;
    }

    public Predicate<PrincipalAssociationData> filterPredicate() {
        return new Predicate<PrincipalAssociationData>() {
            public boolean apply(PrincipalAssociationData association) {
                return action == null || action.equals(association.getAction());
            }
        };
    }
}
