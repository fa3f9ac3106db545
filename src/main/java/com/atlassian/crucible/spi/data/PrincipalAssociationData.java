package com.atlassian.crucible.spi.data;

/**
 * An action a permission scheme grants to a kind of principal (all logged-in users, anonymous
 * users).
 */
public class PrincipalAssociationData {
    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
