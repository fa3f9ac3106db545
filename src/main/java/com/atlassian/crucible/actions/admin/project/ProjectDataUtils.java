/*
 * Static helpers that turn user objects into UserData holding id, username and display name,
 * either one at a time or for a whole collection.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.fecru.user.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ProjectDataUtils {
	/**
	 * A null user maps to null, not to an empty UserData.
	 */
	public static UserData crucibleUserToUserData(User user) {
		return user == null ? null : new UserData(user.getId(), user.getUsername(), user.getDisplayName());
	}

	/**
	 * The input collection must not be null; a null element becomes a null entry in the resulting
	 * set.
	 */
	public static Set<UserData> crucibleUsersToUserDataSet(Collection<User> users) {
		Set<UserData> names = new HashSet<UserData>();
		for (User u : users) {
            names.add(crucibleUserToUserData(u));
        }
		return names;
	}
}
