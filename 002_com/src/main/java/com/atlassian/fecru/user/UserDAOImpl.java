/*
 * Implements UserDAO with Hibernate queries and criteria on the User entity, all run on the
 * current session from HibernateUtil. A user is active when fisheyeEnabled or crucibleEnabled is
 * true, and most lookups, lists and counts filter on that rule. Only rename flushes; other writes
 * reach the database when the caller's session flushes. Prefix search exists twice, as the
 * fuzzyFind database query and the fuzzyPredicate in-memory test, and the two match words
 * differently.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.EmailUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
final class UserDAOImpl implements UserDAO
{
    /**
     * The session is fetched on each call rather than cached, so every method uses whichever
     * session is current at that moment.
     */
    private static Session session()
    {
        return HibernateUtil.currentSession();
    }

    /**
     * Only active users count. Any HibernateException is logged and reported as false, so a
     * database error looks the same as a missing user.
     */
    public boolean exists(final String username)
    {
        try
        {
            final Query query = session().createQuery("select 1 from User where username = :username and (fisheyeEnabled = true or crucibleEnabled = true)");
            query.setString("username", username);
            return query.uniqueResult() != null;
        }
        catch (HibernateException e)
        {
            Logs.APP_LOG.warn("An error occurred from hibernate. Failing silently", e);
        }

        return false;
    }

    public boolean existsAny(final String username)
    {
        try
        {
            final Query query = session().createQuery("select 1 from User where username = :username");
            query.setString("username", username);
            return query.uniqueResult() != null;
        }
        catch (HibernateException e)
        {
            Logs.APP_LOG.warn("An error occurred from hibernate. Failing silently", e);
        }

        return false;
    }

    /**
     * The user is saved before its profile. When no profile is attached, a new one is created, and
     * setUserProfile links it back to the user.
     */
    public void create(final User user)
    {
        session().save(user);
        if (user.getUserProfile() == null)
        {
            user.setUserProfile(new UserProfile(user));
        }
        session().save(user.getUserProfile());

    }

    /**
     * After the profile is saved, its user is evicted. Later changes to that User object are not
     * tracked by this session unless it is updated or merged again.
     */
    public void create(final UserProfile userProfile)
    {
        session().save(userProfile);
        final User user = userProfile.getUser();
        if (user != null)
        {
            // detach the user from the session
            session().evict(user);
        }
    }


    /**
     * The rename is applied to a copy, not the given instance. merge returns the session-managed
     * user, and the flush writes the new username at once, so callers need the returned object.
     */
    public User rename(final User user, final String username)
    {
        User renamedUser = user.rename(username);

        renamedUser = merge(renamedUser);
        session().flush();

        return renamedUser;
    }

    public void update(final User user)
    {
        session().update(user);
    }
    
    public User merge(final User user)
    {
        return (User)session().merge(user);
    }

    public void update(final UserProfile userProfile)
    {
        session().update(userProfile);
    }

    /**
     * Returns null when no active user has that name. uniqueResult throws if more than one row
     * matches.
     */
    public User getByUsername(final String username)
    {
        final Query query = session().createQuery("from User where username = :username and (fisheyeEnabled = true or crucibleEnabled = true)");
        query.setString("username", username);
        return (User) query.uniqueResult();
    }

    /**
     * Uses the opposite filter: only users with both flags false.
     */
    public User getInactiveByUsername(final String username)
    {
        final Query query = session().createQuery("from User where username = :username and (fisheyeEnabled = false and crucibleEnabled = false)");
        query.setString("username", username);
        return (User) query.uniqueResult();
    }

    public String getUsernameByEmail(final String email)
    {
        final Query query = session().createQuery("select username from User where email = :email and (fisheyeEnabled = true or crucibleEnabled = true)");
        query.setString("email", email);
        return (String) query.uniqueResult();

    }

    /**
     * The lookup goes through getByUsername, so deleting an inactive user throws
     * IllegalStateException just as a missing user does. The profile is deleted before the user.
     */
    public void delete(final String username)
    {
        final User user = getByUsername(username);

        if (user == null)
        {
            throw new IllegalStateException("Can not delete a non-existent user: " + username);
        }
        if (user.getUserProfile() != null) {
            session().delete(user.getUserProfile());
        }

        session().delete(user);
    }

    /**
     * Also finds active users only. Clearing both flags makes the user inactive for every query
     * here, while the row and its profile are kept.
     */
    public void deactivate(final String username)
    {
        final User user = getByUsername(username);
        if (user == null)
        {
            throw new IllegalStateException("Can not deactivate a non-existent user: " + username);
        }
        user.setFisheyeEnabled(false);
        user.setCrucibleEnabled(false);
        user.setPasswordHash(null);
        session().update(user);
    }

    public List<User> listAll()
    {
        final Query query = session().createQuery("from User");
        return query.list();
    }

    public List<User> listActive()
    {
        final Query query = session().createQuery("from User where fisheyeEnabled = true or crucibleEnabled = true");
        return query.list();
    }
    
    public List<User> listFishEyeEnabled()
    {
        final Query query = session().createQuery("from User where fisheyeEnabled = true");
        return query.list();
    }
    
    public List<User> listCrucibleEnabled()
    {
        final Query query = session().createQuery("from User where crucibleEnabled = true");
        return query.list();
    }


    /**
     * The lower-cased input is matched against the start of the username, email or display name,
     * or against the start of any word after a space in the display name. For "jo", prefix becomes
     * "jo%" and wordPrefix "% jo%", so the display name "Big Joe" matches. A null prefix throws
     * NullPointerException.
     */
    public List<User> fuzzyFind(String prefix, UserSet userSet, int maxResults)
    {
        final String s = prefix.toLowerCase();

        String activityClause;
        switch (userSet) {
            case FISHEYE: activityClause = "and fisheyeEnabled = true"; break;
            case CRUCIBLE: activityClause = "and crucibleEnabled = true"; break;
            case ALL_ACTIVE: activityClause = "and (fisheyeEnabled = true or crucibleEnabled = true)"; break;
            case ALL: activityClause = ""; break;
            default: throw new IllegalArgumentException("Invalid value for UserSet:" + userSet);
        }
        final Query query = session().createQuery("from User where " +
                "((lower(username) like :prefix or lower(email) like :prefix or lower(displayName) like :prefix) " +
                "or lower(displayName) like :wordPrefix) " + activityClause);
        query.setString("prefix", s + '%');
        query.setString("wordPrefix", "% " + s + '%');
        // Caps the number of rows returned. No ordering is set, so which matches are kept when the
        // cap is reached is left to the database.
        query.setMaxResults(maxResults);
        return query.list();
    }

    /**
     * This is the in-memory version of fuzzyFind's text test, without the activity filter.
     * startsWithIgnoreCase returns false for a null email.
     */
    public boolean fuzzyPredicate(final User user, String prefix)
    {
        prefix = prefix.toLowerCase();

        final boolean matchUsername = StringUtils.startsWithIgnoreCase(user.getUsername(), prefix);
        final boolean matchEmail = StringUtils.startsWithIgnoreCase(user.getEmail(), prefix);

        return matchUsername || matchEmail || prefixIn(user.getDisplayName(), prefix);
    }

    private boolean prefixIn(final String displayName, final String prefix)
    {
        if (StringUtils.isNotEmpty(displayName))
        {
            // The \b before the quoted prefix requires the match to start a word, and a word can
            // start after any non-word character, not only after a space. So "ca" matches both
            // "joe camelcase" and "x-case". Pattern.quote keeps characters such as "." literal.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(prefix));
            Matcher matcher = p.matcher(displayName.toLowerCase());
            if (matcher.find())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a FishEye-enabled user whose username matches the committer string with a
     * case-insensitive like, or whose email matches the email extracted from it when one is found.
     * Crucible-only users are never returned. When several users match, setMaxResults(1) keeps
     * one, chosen by the database because no ordering is given. When none match, the method
     * returns null.
     */
    public User getImplicitUserForCommitter(final String committer)
    {
        final String extractedEmail = EmailUtil.extractEmail(committer);

        final Criteria criteria = session().createCriteria(User.class);
        Criterion c = Restrictions.ilike("username", committer);
        if (StringUtils.isNotEmpty(extractedEmail))
        {
            c = Restrictions.or(c, Restrictions.ilike("email", extractedEmail));
        }
        criteria.add(Restrictions.and(c, Restrictions.eq("fisheyeEnabled", true))).setMaxResults(1);
        final List<User> results = criteria.list();
        if (results.size() == 1)
        {
            return results.get(0);
        }

        return null;
    }

    /**
     * The database sorts username lists by username.
     */
    public List<String> listUsernames()
    {
        final Query query = session().createQuery("select username from User order by username");
        return query.list();
    }


    public List<String> listActiveUsernames()
    {
        final Query query = session().createQuery("select username from User where fisheyeEnabled = true or crucibleEnabled = true order by username");
        return query.list();
    }
    
    public List<String> listFishEyeUsernames()
    {
        final Query query = session().createQuery("select username from User where fisheyeEnabled = true order by username");
        return query.list();
    }    

    public List<String> listCrucibleUsernames()
    {
        final Query query = session().createQuery("select username from User where crucibleEnabled = true order by username");
        return query.list();
    }
    
    /**
     * The count comes back as a Long and is narrowed to int.
     */
    public int countActiveUsers() {
        final Query countQuery = session().createQuery("select count(id) from User where fisheyeEnabled = true or crucibleEnabled = true");
        return ((Long) countQuery.uniqueResult()).intValue();
    }
    
    public int countFishEyeUsers() {
        final Query countQuery = session().createQuery("select count(id) from User where fisheyeEnabled = true");
        return ((Long) countQuery.uniqueResult()).intValue();
    }

    public int countCrucibleUsers() {
        final Query countQuery = session().createQuery("select count(id) from User where crucibleEnabled = true");
        return ((Long) countQuery.uniqueResult()).intValue();
    }


}
