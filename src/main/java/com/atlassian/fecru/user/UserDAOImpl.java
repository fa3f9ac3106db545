/*
 * Reads and writes User and UserProfile rows through Hibernate, taking the session from the
 * injected provider on every call, so Spring must inject that provider before any method runs. A
 * user counts as active when fisheyeEnabled or crucibleEnabled is true, and most queries repeat
 * that condition in HQL or Criteria form. Single lookups return null when no row matches, and list
 * queries hand their results to HibernateUtil.typedList. Writes such as create, rename, delete and
 * deactivate combine a lookup or save of the user with work on its linked profile.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserSearchCriteria;
import com.evbevex.fisheye.util.EmailUtil;
import com.google.common.base.Strings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate-based DAO implementation for User entities.
 *
 * @see UserDAO
 * @see CurrentSessionProvider
 */
@Repository
final class UserDAOImpl implements UserDAO {

    /**
     * Stays null until Spring calls the setter below, so any DAO call made before injection fails
     * in session().
     */
    private CurrentSessionProvider currentSessionProvider;

    @Autowired
    public void setCurrentSessionProvider(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * The session is fetched on every call, never kept in a field, so each operation runs in
     * whatever session the provider returns at that moment.
     */
    private Session session() {
        return currentSessionProvider.currentSession();
    }

    /* *************************************************************************************************************
     * ACTIVE CHECKS - SHALLOW
     * ************************************************************************************************************/

    public boolean exists(String username) {
        try {
            // Selecting the constant 1 only tests whether a row exists; uniqueResult gives null
            // when no active user has this name, which maps to false.
            Query q = session().createQuery("select 1 from User where username = :username and (fisheyeEnabled = true or crucibleEnabled = true)")
                    .setCacheable(true);
            q.setString("username", username);
            return q.uniqueResult() != null;
        }
        catch (HibernateException e) {
            // Any Hibernate error is logged and reported as false, so callers cannot tell a
            // database failure from a missing user.
            Logs.APP_LOG.warn("An error occurred from hibernate. Failing silently", e);
            return false;
        }
    }

    public boolean existsAny(String username) {
        try {
            // Same test as exists but without the enabled filter and not cacheable, so deactivated
            // users still count as present.
            Query q = session().createQuery("select 1 from User where username = :username");
            q.setString("username", username);
            return q.uniqueResult() != null;
        }
        catch (HibernateException e) {
            Logs.APP_LOG.warn("An error occurred from hibernate. Failing silently", e);
            return false;
        }
    }

    /* *************************************************************************************************************
     * DML statements
     * ************************************************************************************************************/

    public void create(User user) {
        // The user is saved before its profile, which points back to it.
        session().save(user);

        if (user.getUserProfile() == null) {
            // setUserProfile also links the new profile back to this user, so a user created
            // without a profile always ends up with a default one.
            user.setUserProfile(new UserProfile(user));
        }
        session().save(user.getUserProfile());
    }

    public void create(UserProfile profile) {
        session().save(profile);
        User user = profile.getUser();
        if (user != null) {
            // Dropping the in-memory user makes a later load in this session read it from the
            // database instead of returning the instance held in the session.
            session().evict(user);  // cached user must be evicted
        }
    }

    /**
     * User.rename makes a shallow clone that keeps the id and sets the new name. Merging that
     * clone then updates the row with the same id: user 7 "alice" renamed to "bob" rewrites row 7.
     * The flush writes the change at once, so later queries by the new name find it.
     */
    public User rename(User oldUser, String username) {
        User newUser = oldUser.rename(username);
        // merge returns the managed instance rather than the clone passed in, so the reassignment
        // gives the caller the persistent object.
        newUser = merge(newUser);
        session().flush();
        return newUser;
    }

    public void update(User user) {
        session().update(user);
    }

    /**
     * Unlike update, merge leaves its argument detached and copies its state onto the managed
     * instance with the same id, which it returns.
     */
    public User merge(User user) {
        return (User) session().merge(user);
    }

    public void update(UserProfile profile) {
        session().update(profile);
    }

    public void delete(String username) {
        // The lookup ignores active state, and a null or empty name also yields null here, which
        // raises the exception below.
        User user = getByUsername(username);
        if (user == null)
            throw new IllegalStateException("Can not delete a non-existent user: " + username);

        if (user.getUserProfile() != null) {
            // The profile is removed before the user it points to.
            session().delete(user.getUserProfile());
        }

        session().delete(user);
    }

    public void deactivate(String username) {
        // Only active users are found, so deactivating a user who is already inactive throws.
        User user = getActiveByUsername(username);
        if (user == null)
            throw new IllegalStateException("Can not deactivate a non-existent user: " + username);

        // no matter if they were disabled - set them as completely inactive, fresh state

        user.setFisheyeEnabled(false);
        user.setCrucibleEnabled(false);
        // The stored password hash is cleared as well, so a later reactivation starts without the
        // old password.
        user.setPasswordHash(null);

        session().update(user);
    }

    /* *************************************************************************************************************
     * Direct lookups
     * ************************************************************************************************************/

    public User getActiveByUsername(String username) {
        Query q = session().createQuery("from User where username = :username and (fisheyeEnabled = true or crucibleEnabled = true)")
                .setCacheable(true);
        q.setString("username", username);
        return (User) q.uniqueResult();
    }

    public User getActiveByUserKey(int key) {
        Query q = session().createQuery("from User where id = :id and (fisheyeEnabled = true or crucibleEnabled = true)")
                .setCacheable(true);
        q.setInteger("id", key);
        return (User) q.uniqueResult();
    }


    /* *************************************************************************************************************
     * FULL SET LOOKUPS - DEEP
     * ************************************************************************************************************/

    public User getByUserKey(int key) {
        Query q = session().createQuery("from User where id = :id")
                .setCacheable(true);
        q.setInteger("id", key);
        return (User) q.uniqueResult();
    }

    public User getByUsername(final String username) {
        // emptyToNull maps both null and "" to null, so either returns null without running a
        // query.
        if (Strings.emptyToNull(username) == null)
            return null;

        final Criteria query = session().createCriteria(User.class)
                .add(Restrictions.eq("username", username))
                .setCacheable(true);
        return (User) query.uniqueResult();
    }

    public User getInactiveByUsername(String username) {
        // Inactive means both flags are false, the exact complement of the active condition.
        Query q = session().createQuery("from User where username = :username and (fisheyeEnabled = false and crucibleEnabled = false)")
                .setCacheable(true);
        q.setString("username", username);
        return (User) q.uniqueResult();
    }

    public String getUsernameByEmail(String email) {
        // Only active users are searched, and uniqueResult throws if two active users share the
        // address.
        Query q = session().createQuery("select username from User where email = :email and (fisheyeEnabled = true or crucibleEnabled = true)")
                .setCacheable(true);
        q.setString("email", email);
        return (String) q.uniqueResult();
    }

    /**
     * List the active users.
     */
    public List<User> listActive() {
        // There is no order by clause, so row order is left to the database.
        Query q = session().createQuery("from User where fisheyeEnabled = true or crucibleEnabled = true");
        return HibernateUtil.typedList(q);
    }

    public List<User> list(final int start, final int limit, @Nullable UserSearchCriteria userSearchCriteria) {

        Criteria query = session().createCriteria(User.class);

        Criterion fisheyeEnabledCriteria = Restrictions.eq("fisheyeEnabled", true);
        Criterion crucibleEnabledCriteria = Restrictions.eq("crucibleEnabled", true);

        // Every result must be active; the optional criteria below are ANDed on top. For example,
        // crucibleEnabled set to false narrows the list to users with FishEye only.
        query.add(Restrictions.or(fisheyeEnabledCriteria, crucibleEnabledCriteria));

        if (userSearchCriteria != null) {
            if (userSearchCriteria.isAuthTypeSet()) {
                query.add(Restrictions.eq("authType", userSearchCriteria.authType()));
            }
            if (userSearchCriteria.isCrucibleEnableSet()) {
                query.add(Restrictions.eq("crucibleEnabled", userSearchCriteria.crucibleEnabled()));
            }
        }

        // Paging applies to the username-sorted result: start 20 with limit 10 returns rows 21 to
        // 30.
        query.setFirstResult(start);
        query.setMaxResults(limit);
        query.addOrder(Order.asc("username"));

        return HibernateUtil.typedList(query);
    }

    public List<User> listFishEyeEnabled() {
        Query q = session().createQuery("from User where fisheyeEnabled = true");
        return HibernateUtil.typedList(q);
    }

    public List<User> listCrucibleEnabled() {
        Query q = session().createQuery("from User where crucibleEnabled = true");
        return HibernateUtil.typedList(q);
    }

    public List<User> fuzzyFind(String prefix, UserSet userSet, int maxResults) {

        // Lowercasing matches the lower() applied to every column in the query.
        prefix = prefix.toLowerCase();

        // mind where() vs and()!!
        String constraint;
        // Each constraint starts with "and" because it is appended after the existing where
        // clause; ALL adds no filter.
        switch (userSet) {
            case CRUCIBLE:
                constraint = "and crucibleEnabled = true";
                break;
            case FISHEYE:
                constraint = "and fisheyeEnabled = true";
                break;
            case ALL_ACTIVE:
                constraint = "and (fisheyeEnabled = true or crucibleEnabled = true)";
                break;
            case ALL:
                constraint = "";
                break;
            default:
                throw new IllegalArgumentException("Invalid value for UserSet:" + userSet);
        }

        // query $constraint($prefix% | % $prefix%) matches for all 3 lc input fields
        Query q = session().createQuery("from User where ((lower(username) like :prefix or lower(email) like :prefix or lower(displayName) like :prefix) or lower(displayName) like :wordPrefix) " + constraint +" order by username");

        // Match at the beginning
        q.setString("prefix", prefix + '%');

        // And match the start of the next word in displayname
        q.setString("wordPrefix", "% " + prefix + '%');

        q.setMaxResults(maxResults);
        return HibernateUtil.typedList(q);
    }

    /**
     * Predicate counterpart to the fuzzyFind query above
     * @param user the user that we need to logically evaluate
     * @param prefix the prefix to match
     * @return true if any of the fuzzyFind clauses match for the user (i.e. the user
     *              matches the query)
     */
    public boolean fuzzyPredicate(User user, String prefix) {
        //Same treatment as in fuzzyFind
        prefix = prefix.toLowerCase();
        // startsWithIgnoreCase gives false for a null email or username instead of throwing.
        boolean matchUsername = StringUtils.startsWithIgnoreCase(user.getUsername(), prefix);
        boolean matchEmail = StringUtils.startsWithIgnoreCase(user.getEmail(), prefix);
        // getDisplayName falls back to the username when the display name is blank.
        return matchUsername || matchEmail || prefixIn(user.getDisplayName(), prefix);
    }

    private boolean prefixIn(String displayName, String prefix) {
        if (StringUtils.isNotEmpty(displayName)) {
            // the prefix is matched literally at a word boundary
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(prefix));
            // The \b before the quoted prefix matches it at the start of any word, and quoting
            // keeps regex characters in the prefix literal: "jo" is found in "mary jones".
            Matcher matcher = pattern.matcher(displayName.toLowerCase());
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    public User getImplicitUserForCommitter(String committerName) {

        // For a committer name in "name <email>" form this yields the email; a plain username may
        // give an empty value, so only the username test is used.
        String email = EmailUtil.extractEmail(committerName);

        Criteria query = session().createCriteria(User.class);
        // only those enabled in FishEye
        Criterion c1 = Restrictions.ilike("username", committerName);
        // ilike with no added wildcards compares case-insensitively, so "Alice" matches a username
        // stored as "alice".
        if (StringUtils.isNotEmpty(email)) {
            c1 = Restrictions.or(c1, Restrictions.ilike("email", email));
        }
        // The name or email test is ANDed with fisheyeEnabled, and at most one row is fetched.
        query.add(Restrictions.and(c1, Restrictions.eq("fisheyeEnabled", true)))
             .setMaxResults(1);

        List<User> results = HibernateUtil.typedList(query);
        // With the one-row cap, a non-empty result always holds exactly one user; an empty one
        // gives null.
        return results.size() == 1 ? results.get(0) : null;
    }

    /* *************************************************************************************************************
     * Simple usernames listing
     * ************************************************************************************************************/

    public List<String> listUsernames() {
        // This list includes inactive users as well.
        Query q = session().createQuery("select username from User order by username");
        return HibernateUtil.typedList(q);
    }

    public List<String> listActiveUsernames() {
        Query q = session().createQuery("select username from User where fisheyeEnabled = true or crucibleEnabled = true order by username");
        return HibernateUtil.typedList(q);
    }

    public List<String> listFishEyeUsernames() {
        Query q = session().createQuery("select username from User where fisheyeEnabled = true order by username");
        return HibernateUtil.typedList(q);
    }

    public List<String> listCrucibleUsernames() {
        Query q = session().createQuery("select username from User where crucibleEnabled = true order by username");
        return HibernateUtil.typedList(q);
    }

    /* *************************************************************************************************************
     * Size statistics
     * ************************************************************************************************************/

    public int countActiveUsers() {
        Query countQuery = session().createQuery("select count(id) from User where fisheyeEnabled = true or crucibleEnabled = true");
        // Hibernate returns the count as a Long, and intValue narrows it to int.
        return ((Long) countQuery.uniqueResult()).intValue();
    }

    public int countFishEyeUsers() {
        Query countQuery = session().createQuery("select count(id) from User where fisheyeEnabled = true");
        return ((Long) countQuery.uniqueResult()).intValue();
    }

    public int countCrucibleUsers() {
        Query countQuery = session().createQuery("select count(id) from User where crucibleEnabled = true");
        return ((Long) countQuery.uniqueResult()).intValue();
    }


}
