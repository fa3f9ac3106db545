/*
 * Keeps one string value per user, repository and name, in the same way as the repository-level
 * manager but with the user as a third key. Every lookup goes through find on the current
 * transaction's Hibernate session. saveProperty inserts a UserRepositoryProperty when no row
 * matches and otherwise updates the loaded one.
 */
package com.atlassian.fecru.properties;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps named values per user and repository in the database; the callers run inside a
 * transaction.
 */
@Component("userRepositoryPropertyManager")
public class UserRepositoryPropertyManager {
    /**
     * Asked for the session on every call, so work always joins whichever transaction is current.
     */
    private final CurrentSessionProvider currentSessionProvider;

    @Autowired
    public UserRepositoryPropertyManager(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * @return the value, or null when none is stored
     */
    public String loadProperty(User user, String repository, String name) {
        UserRepositoryProperty property = find(user, repository, name);
        return property == null ? null : property.getValue();
    }

    /**
     * Stores the value, replacing the one stored before.
     */
    public void saveProperty(User user, String repository, String name, String value) {
        UserRepositoryProperty property = find(user, repository, name);
        if (property == null) {
            session().save(new UserRepositoryProperty(user, repository, name, value));
        } else {
            // The entity is attached to the session, so the new value is written on flush without
            // calling save.
            property.setValue(value);
        }
    }

    private UserRepositoryProperty find(User user, String repository, String name) {
        // All three keys must match; uniqueResult expects at most one such row and gives null when
        // there is none.
        return (UserRepositoryProperty) session().createCriteria(UserRepositoryProperty.class)
                .add(Restrictions.eq("user", user))
                .add(Restrictions.eq("repository", repository))
                .add(Restrictions.eq("name", name))
                .uniqueResult();
    }

    private Session session() {
        return currentSessionProvider.currentSession();
    }
}
