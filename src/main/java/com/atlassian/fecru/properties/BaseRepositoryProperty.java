/*
 * Holds a repository name, a property name and a string value, plus an Integer id. The protected
 * no-argument constructor lets subclasses and mapping code build an empty instance, and the other
 * constructor fills every field except the id. All fields have plain setters.
 */
package com.atlassian.fecru.properties;

/**
 * A named value kept for one repository; the mapped subclasses say for whom it is kept.
 */
public abstract class BaseRepositoryProperty {
    /**
     * Boxed, so it stays null until setId is called; neither constructor sets it.
     */
    private Integer id;
    private String repository;
    private String name;
    private String value;

    protected BaseRepositoryProperty() {
    }

    protected BaseRepositoryProperty(String repository, String name, String value) {
        this.repository = repository;
        this.name = name;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
