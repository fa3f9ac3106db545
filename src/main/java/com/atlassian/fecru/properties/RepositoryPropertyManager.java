/*
 * Reads and writes one string value per repository and name through the Hibernate session of the
 * current transaction. Both public methods look the row up with find, which matches repository and
 * name exactly. saveProperty inserts a new RepositoryProperty when nothing matches and otherwise
 * changes the loaded entity in place.
 */
package com.atlassian.fecru.properties;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps named values per repository in the database; the callers run inside a transaction.
 */
@Component("repositoryPropertyManager")
public class RepositoryPropertyManager {
    /**
     * Asked for the session on every call rather than holding one, so each lookup uses the session
     * that is current at that moment.
     */
    private final CurrentSessionProvider currentSessionProvider;

    @Autowired
    public RepositoryPropertyManager(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * @return the value, or null when none is stored
     */
    public String loadProperty(String repository, String name) {
        RepositoryProperty property = find(repository, name);
        return property == null ? null : property.getValue();
    }

    /**
     * Stores the value, replacing the one stored before.
     */
    public void saveProperty(String repository, String name, String value) {
        RepositoryProperty property = find(repository, name);
        if (property == null) {
            session().save(new RepositoryProperty(repository, name, value));
        } else {
            // There is no explicit save here because the entity was loaded by this session, so
            // Hibernate writes the changed value when the session flushes.
            property.setValue(value);
        }
    }

    private RepositoryProperty find(String repository, String name) {
        // uniqueResult expects at most one row per repository and name, and gives null when there
        // is none.
        return (RepositoryProperty) session().createCriteria(RepositoryProperty.class)
                .add(Restrictions.eq("repository", repository))
                .add(Restrictions.eq("name", name))
                .uniqueResult();
    }

    private Session session() {
        return currentSessionProvider.currentSession();
    }
}
