package com.evbevex.crucible.model.managers;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.UserAppLink;

import java.util.List;

import org.hibernate.Session;

/**
 * Finds and creates users' settings for application links, in the current session.
 */
public class UserAppLinkManager {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * @return the user's setting for the link, or null if the user has none
     */
    public UserAppLink getUserAppLink(User user, ApplicationLink applicationLink) {
        return (UserAppLink) session().createQuery("from UserAppLink l where l.user = :user and l.appLinkId = :appLinkId")
                .setEntity("user", user)
                .setString("appLinkId", applicationLink.getId().get())
                .uniqueResult();
    }

    /**
     * @return the user's setting for the link, created if the user had none
     */
    public UserAppLink getOrCreateUserAppLink(User user, ApplicationLink applicationLink) {
        UserAppLink link = getUserAppLink(user, applicationLink);
        if (link == null) {
            link = new UserAppLink(user, applicationLink.getId().get());
            session().save(link);
        }
        return link;
    }

    @SuppressWarnings("unchecked")
    public List<UserAppLink> getUserAppLinks(User user) {
        return session().createQuery("from UserAppLink l where l.user = :user").setEntity("user", user).list();
    }
}
