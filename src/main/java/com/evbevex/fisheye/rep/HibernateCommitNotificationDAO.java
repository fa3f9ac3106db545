package com.evbevex.fisheye.rep;

import com.evbevex.crucible.hibernate.HibernateUtil;

import org.hibernate.Query;
import org.springframework.stereotype.Component;

/**
 * Keeps the commit notification state in the database, one row a repository. Runs inside the
 * caller's transaction.
 */
@Component
public class HibernateCommitNotificationDAO implements CommitNotificationDAO {

    public CommitNotification getCommitNotification(String repName) {
        Query q = HibernateUtil.currentSession().createQuery("from CommitNotification where rep = :rep");
        q.setString("rep", repName);
        return (CommitNotification) q.uniqueResult();
    }

    public void saveOrUpdateCommitNotification(CommitNotification commitNotification) {
        HibernateUtil.currentSession().saveOrUpdate(commitNotification);
    }
}
