package com.atlassian.crucible.spi.data;

/**
 * An action a permission scheme grants to a named principal (user, group or review role).
 */
public class NamedPrincipalAssociationData extends PrincipalAssociationData {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
