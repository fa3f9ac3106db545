package com.evbevex.crucible.hibernate.upgrade;

/**
 * Finds the SQL id of a user by name, for data migrated from the old embedded database.
 */
public interface UserIdResolver {
    /**
     * @return the user's id, or null if there is no such user
     */
    Integer resolve(String username);
}
