/*
 * Reads and saves per-user profiles through the user DAO, and substitutes a default profile when a
 * user has none stored. Every lookup goes through getUser, which accepts only active users, and
 * saves run inside the transaction template.
 */
package com.atlassian.fecru.user;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.rep.DbException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

/**
 * Default implementation of the UserProfile manager.
 * Handles null UserProfiles and saving to DB.
 */
@Service("userProfileManager")
public class DefaultUserProfileManager implements UserProfileManager {

    private final UserDAO userDAO;
    private final TxTemplate txTemplate;

    @Autowired
    public DefaultUserProfileManager(UserDAO userDAO, TxTemplate txTemplate) {
        this.userDAO = userDAO;
        this.txTemplate = txTemplate;
    }

    @Override
    public UserProfile getProfile(String username) throws DbException {
        User user = getUser(username);
        // A missing stored profile yields a new UserProfile built from DEFAULT_PROFILE. It is not
        // saved here, so a later setProfile call creates it.
        UserProfile profile = user.getUserProfile();
        if (profile == null) {
            return new UserProfile(user, DEFAULT_PROFILE);
        }
        return profile;
    }

    @Override
    public void setProfile(final String username, final UserProfile profile) throws DbException {

        // Simple join the tx to save the user
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) throws Exception {
                // The user is reloaded inside the transaction and linked to the profile. Whether
                // the user already has a stored profile decides between create and update.
                User user = getUser(username);
                profile.setUser(user);

                if (user.getUserProfile() == null) {
                    userDAO.create(profile);
                } else {
                    userDAO.update(profile);
                }
                return null;
            }
        });

    }

    /**
     * Default profile with no user details.
     *
     * @return default UserProfile.
     */
    @Override
    public UserProfile getDefaultProfile() {
        return new UserProfile(null, DEFAULT_PROFILE);
    }

    /**
     * Throws IllegalStateException for a username with no active user, so callers never receive
     * null.
     */
    private User getUser(String username) {
        User user = userDAO.getActiveByUsername(username);
        if (user == null) {
            throw new IllegalStateException("Unknown user: " + username);
        }
        return user;
    }

}
