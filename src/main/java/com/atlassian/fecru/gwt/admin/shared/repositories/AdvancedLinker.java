/*
 * Serializable advanced linker: the base-class description plus the raw syntax definition text
 * that the server validator parses.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A linker given by a full syntax definition.
 */
public class AdvancedLinker extends AbstractLinker {
    private String syntaxDef;

    /**
     * No-argument constructor needed for GWT serialization.
     */
    protected AdvancedLinker() {
    }

    public AdvancedLinker(String description, String syntaxDef) {
        super(description);
        this.syntaxDef = syntaxDef;
    }

    public String getSyntaxDef() {
        return syntaxDef;
    }
}
