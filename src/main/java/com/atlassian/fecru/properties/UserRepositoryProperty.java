package com.atlassian.fecru.properties;

import com.atlassian.fecru.user.User;

/**
 * A named value a user keeps for one repository, such as the branch last selected there.
 */
public class UserRepositoryProperty {
    private Integer id;
    private User user;
    private String repository;
    private String name;
    private String value;

    public UserRepositoryProperty() {
    }

    public UserRepositoryProperty(User user, String repository, String name, String value) {
        this.user = user;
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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
