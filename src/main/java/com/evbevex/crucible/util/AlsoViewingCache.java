package com.evbevex.crucible.util;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.util.MultiMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Provides a method to check who else is viewing a review.
 */
@Component
public class AlsoViewingCache {

    /**
     * The number of milliseconds before a user is no longer thought to be viewing the review.
     */
    private static final long TTL = 25 * 1000;

    private static final long MIN_PURGE_DELAY = 5 * 60 * 1000;
    private static final int PURGE_THRESHOLD = 100;

    private MultiMap<String, UserHolder> cache = new MultiMap<String, UserHolder>();
    private long lastPurgeTimeStamp = 0;

    /**
     * Returns a list of who else is viewing the review specified.  The current user is recorded to be viewing
     * the review (and is not returned in the list returned).
     *
     * @param reviewKey   the key of the review viewed.
     * @param currentUser the user currently viewing the review.
     * @return List of users currently viewing review
     */
    public synchronized List<User> updateAndGetUsersViewingReview(String reviewKey, User currentUser) {
        // Purging happens only inside this synchronized method, so it runs under the same lock
        // that guards the cache.
        purge();
        List<UserHolder> cached = cache.get(reviewKey);
        List<User> users = new ArrayList<User>();

        // A null user records nothing, but the other viewers are still returned and expired ones
        // are still pruned.
        UserHolder newEntry = currentUser == null ? null : new UserHolder(currentUser);

        if (cached != null) {
            boolean touched = false;

            for (Iterator<UserHolder> it = cached.iterator(); it.hasNext();) {
                UserHolder holder = it.next();
                // equals compares users only, so the caller's existing holder is refreshed in
                // place and never listed. Every other holder is dropped once expired; a list
                // emptied this way stays until purge removes it.
                if (holder.equals(newEntry)) {
                    holder.touch();
                    touched = true;
                } else {
                    if (holder.isExpired()) {
                        it.remove();
                    } else {
                        users.add(holder.user);
                    }
                }
            }
            if (!touched && newEntry != null) {
                cached.add(newEntry);
            }
        } else if (newEntry != null) {
            cache.add(reviewKey, newEntry);
        }

        return users;
    }

    /**
     * As this map is populated it may build up and not be cleaned up. Here we are periodically going through and
     * finding keys that have completely expired entries. This will not detect cases where some users have expired,
     * that gets cleaned up in updateAndGetUsersViewingReview - but this will make sure we aren't taking up an
     * unlimited amount of memory.
     */
    private void purge() {
        // The full scan runs only when more than 100 reviews are tracked and more than 5 minutes
        // have passed since the last scan. Starting lastPurgeTimeStamp at 0 lets the first
        // qualifying call purge at once.
        if (cache.entrySet().size() > PURGE_THRESHOLD) {
            if (System.currentTimeMillis() > lastPurgeTimeStamp + MIN_PURGE_DELAY) {
                for (Iterator<Map.Entry<String, List<UserHolder>>> it = cache.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry<String, List<UserHolder>> e = it.next();
                    // An empty list counts as all expired, so keys emptied by
                    // updateAndGetUsersViewingReview are removed too.
                    boolean allExpired = true;
                    for (final UserHolder holder : e.getValue()) {
                        if (!holder.isExpired()) {
                            allExpired = false;
                            break;
                        }
                    }
                    if (allExpired)
                        it.remove();
                }
                lastPurgeTimeStamp = System.currentTimeMillis();
            }
        }
    }

    private static class UserHolder {
        final User user;
        long expiry;

        private UserHolder(User user) {
            // Null is rejected so hashCode can call user.hashCode() without a check.
            if (user == null) {
                throw new NullPointerException("Can not cache null user!");
            }
            this.user = user;
            touch();
        }

        private void touch() {
            // A viewer drops out 25 seconds after the last call that refreshed it.
            expiry = System.currentTimeMillis() + TTL;
        }

        private boolean isExpired() {
            return System.currentTimeMillis() > expiry;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserHolder holder = (UserHolder) o;

            if (user != null ? !user.equals(holder.user) : holder.user != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return user.hashCode();
        }
    }
}
