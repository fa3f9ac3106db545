package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.evbevex.fisheye.user.UserManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The "crucibleUserManager" bean: finds the users that reviews refer to, by name or id, and the
 * members of groups. The static lookups use the instance Spring created last.
 */
public class CrucibleUserManager {
    private static volatile CrucibleUserManager instance;

    private final UserDAO userDAO;
    private final UserManager userManager;

    public CrucibleUserManager(UserDAO userDAO, UserManager userManager) {
        this.userDAO = userDAO;
        this.userManager = userManager;
        instance = this;
    }

    private static CrucibleUserManager get() {
        if (instance == null) {
            throw new IllegalStateException("crucibleUserManager has not been created");
        }
        return instance;
    }

    /**
     * @return the user, active or not, or null for an unknown (or null) name
     */
    public static User getUserByName(String username) {
        return username == null ? null : get().userDAO.getByUsername(username);
    }

    /**
     * @return the user, or null for an unknown (or null) id
     */
    public static User getUserById(Integer id) {
        return id == null ? null : get().userDAO.getByUserKey(id);
    }

    /**
     * Makes sure a user of that name exists, creating it if not.
     */
    public static User createUser(String username) {
        UserDAO dao = get().userDAO;
        User user = dao.getByUsername(username);
        if (user == null) {
            dao.create(new User(username));
            user = dao.getByUsername(username);
        }
        return user;
    }

    /**
     * @return the user, active or not, or null for an unknown (or null) name
     */
    public User findUserByName(String username) {
        return username == null ? null : userDAO.getByUsername(username);
    }

    /**
     * @return the known users in the group; names without a user are left out
     */
    public Set<User> getGroupOfUsers(String groupName) {
        Set<User> users = new LinkedHashSet<User>();
        for (String username : userManager.getUsersInGroup(groupName)) {
            User user = userDAO.getByUsername(username);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }
}
