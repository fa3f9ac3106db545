package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A linker given by a regular expression and the link it makes.
 */
public class SimpleLinker extends AbstractLinker {
    private String href;
    private String regex;

    protected SimpleLinker() {
    }

    public SimpleLinker(String description, String href, String regex) {
        super(description);
        this.href = href;
        this.regex = regex;
    }

    public String getHref() {
        return href;
    }

    public String getRegex() {
        return regex;
    }
}
