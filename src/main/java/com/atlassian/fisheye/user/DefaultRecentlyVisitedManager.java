/*
 * Records which entities each user recently visited, grouped by entity type, in a table reached
 * through Hibernate, and reads that history back. Recording runs on a thread-pool executor. Inside
 * one transaction it either refreshes the existing item's timestamp or trims older items and
 * creates a new one through the factory registered for the type. Reads return items newest first
 * and, unless told not to, ask each item's factory to load its entity, dropping items whose entity
 * cannot be loaded. Deleting or renaming a user runs bulk HQL statements on the table. Factories
 * are injected into a map keyed by type, and a type with no factory throws RuntimeException.
 */
package com.atlassian.fisheye.user;

import com.atlassian.crucible.resource.ThreadPool;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedItemFactory;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@AvailableToPlugins
@Service ("userHistoryManager")
public class DefaultRecentlyVisitedManager implements RecentlyVisitedManager
{
    // Per-type cap. The counter starts at 1, so with 5 the existing items at positions 5 and later
    // (newest first) are deleted; 4 old items plus the new one leave 5.
    private static int                                       HISTORY_TYPE_MAX_COUNT = 5;
    // Filled by setFactories; a later factory with the same type replaces an earlier one.
    private Map<RecentlyVisitedItem.Type, RecentlyVisitedItemFactory> factories             = new HashMap<RecentlyVisitedItem.Type, RecentlyVisitedItemFactory>();
    private Executor executor;

    @Autowired
    public DefaultRecentlyVisitedManager(ThreadPool threadPool)
    {
        // Taken from the pool at construction; setExecutor lets code in the same package
        // substitute another executor.
        this.executor = threadPool.getExecutor();
    }

    @Autowired
    public void setFactories(RecentlyVisitedItemFactory[] factoryArray)
    {
        for (RecentlyVisitedItemFactory f : factoryArray)
        {
            factories.put(f.getType(), f);
        }
    }

    public RecentlyVisitedItemFactory getFactory(RecentlyVisitedItem.Type type)
    {
        final RecentlyVisitedItemFactory f = factories.get(type);
        if (f == null)
        {
            throw new RuntimeException("No such history type '" + type + "'");
        }
        return f;
    }

    void setExecutor(Executor executor)
    {
        this.executor = executor;
    }

    // Maps the stored type string to the enum before lookup, so unknown strings end in the same
    // RuntimeException.
    private RecentlyVisitedItemFactory getFactory(String type)
    {
        return getFactory(RecentlyVisitedItem.Type.getByType(type));
    }

    public void addItemToHistory(final RecentlyVisitedItem.Type type, final User user, int entityId)
    {
        // Integer IDs are stored as their decimal string, so they match items recorded through the
        // String overload.
        addItemToHistory(type, user, String.valueOf(entityId));
    }

    public void addItemToHistory(final RecentlyVisitedItem.Type type, final User user, final String entityId)
    {
        // Check we are called properly

        if (StringUtil.nullOrEmpty(entityId) || type == null || user == null)
            throw new IllegalArgumentException("entityId, type and user must all be present: "+type + ", "+ user + ", " + entityId);

        final String username = user.getUsername();

        // Captured on the calling thread, so the stored time is when the visit happened, not when
        // the pool runs the task.
        final long lastViewed = System.currentTimeMillis();
        
        // Runs asynchronously; the caller gets no result, and failures are only logged inside the
        // task.
        executor.execute(new Runnable()
        {
            public void run()
            {
                // Read before the transaction starts and without loading entities, so the list
                // holds only stored rows, newest first, to be counted for trimming.
                List<RecentlyVisitedItem> items = getHistory(type, user, false); // Don't load the entities
                try
                {
                    int i = 1;
                    HibernateUtil.beginTransaction();
                    // The lookup by user, type and entity ID decides between refreshing a
                    // timestamp and creating a new row.
                    RecentlyVisitedItem historyItem = getHistoryItem(type, user, entityId);
                    if (historyItem == null)
                    {
                        // Create new history items - and delete old ones
                        // We don't reach here if the current item is in the DB
                        for (RecentlyVisitedItem item : items)
                        {
                            // Keep trimming if we are too many
                            if (i >= HISTORY_TYPE_MAX_COUNT)
                            {
                                // Example with 6 stored items: items 1 to 4 are kept, and items 5
                                // and 6 are deleted before the new one is added.
                                session().delete(item);
                            }
                            i++;
                        }
                        // Create the new item
                        historyItem = getFactory(type).createItem(username, entityId, lastViewed);
                    }
                    else
                    {
                        // If we found an existing one then refresh its lastViewed date
                        historyItem.setLastViewed(lastViewed);
                    }

                    if (historyItem != null)
                    {
                        session().saveOrUpdate(historyItem);
                    }
                    HibernateUtil.commitTransaction();
                }
                catch (HibernateException e)
                {
                    // constraint violations are ignored
                    if (!(e instanceof ConstraintViolationException))
                        Logs.APP_LOG.error("Could not add history item " + entityId + " type " + type + " for user " + user.getUsername(), e);
                }
                finally
                {
                    // After a successful commit the rollback has nothing to undo; the task always
                    // closes the session it used on the pool thread.
                    HibernateUtil.rollbackTransactionIfNotCommitted();
                    HibernateUtil.closeSession();
                }
            }
        });
    }

    private <T extends RecentlyVisitedItem> void loadHistory(List<T> historyItems)
    {
        // Uses the iterator explicitly so entries can be removed while iterating.
        for (Iterator<T> it = historyItems.iterator(); it.hasNext();)
        {
            RecentlyVisitedItem item = it.next();
            // Each item's own stored type picks its factory, which is what lets getAllHistory load
            // a list of mixed types.
            getFactory(item.getEntityType()).load(item);
            if (item.getEntity() == null)
            {
                // Remove the history item if its entity could not be loaded
                it.remove();
            }
        }
    }

    public <T extends RecentlyVisitedItem> List<T> getHistory(RecentlyVisitedItem.Type type, User user)
    {
        return getHistory(type, user, true);
    }

    private <T extends RecentlyVisitedItem> List<T> getHistory(RecentlyVisitedItem.Type type, User user, boolean loadHistory)
    {
        // Newest first; the trimming in addItemToHistory relies on this order to delete the oldest
        // items.
        Query q = session().createQuery("from RecentlyVisitedItem where username = :username and entityType = :entityType order by lastViewed desc");
        q.setString("username", user.getUsername());
        q.setString("entityType", type.getType());
        // The unchecked list is returned as List<T>, so the caller's T must match the mapped item
        // class.
        List<T> history = q.list();
        if (loadHistory)
            loadHistory(history);
        return history;
    }

    public <T extends RecentlyVisitedItem> List<T> getAllHistory(User user)
    {
        Query q = session().createQuery("from RecentlyVisitedItem where username = :username order by lastViewed desc");
        q.setString("username", user.getUsername());
        List<T> history = q.list();
        loadHistory(history);
        return history;
    }

    private RecentlyVisitedItem getHistoryItem(RecentlyVisitedItem.Type type, User user, String entityId)
    {
        Query q = session().createQuery("from RecentlyVisitedItem where username = :username and entityType = :entityType and entityId = :entityId");
        q.setString("username", user.getUsername());
        q.setString("entityType", type.getType());
        q.setString("entityId", entityId);
        // Returns null when no row matches, which addItemToHistory treats as a new visit; more
        // than one match makes Hibernate throw.
        return (RecentlyVisitedItem) q.uniqueResult();
    }

    public void removeHistoryForUser(User user)
    {
        try
        {
            HibernateUtil.beginTransaction();
            // A bulk HQL delete runs directly in the database and does not go through entities
            // already held in the session.
            Query q = session().createQuery("delete from RecentlyVisitedItem where username = :username");
            q.setString("username", user.getUsername());
            q.executeUpdate();
            HibernateUtil.commitTransaction();
            // ensure we flush to remove stuff
            session().flush();
        }
        catch (HibernateException e)
        {
            Logs.APP_LOG.error("Could not remove history for user " + user, e);
        }
        finally
        {
            // Unlike the asynchronous task, this leaves the session open for the calling thread.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    public void renameUser(String oldUsername, String newUsername)
    {
        try
        {
            HibernateUtil.beginTransaction();
            // update usernames
            Query q = session().createQuery("update RecentlyVisitedItem set username = :newUsername where username = :oldUsername");
            q.setString("newUsername", newUsername);
            q.setString("oldUsername", oldUsername);
            q.executeUpdate();
            // update user history items
            q = session().createQuery("update RecentlyVisitedItem set entityId = :newUsername where entityId = :oldUsername and entityType = :userType");
            q.setString("newUsername", newUsername);
            q.setString("oldUsername", oldUsername);
            q.setString("userType", RecentlyVisitedItem.Type.USER.getType());
            q.executeUpdate();
            HibernateUtil.commitTransaction();
            session().flush();
        }
        catch (HibernateException e)
        {
            Logs.APP_LOG.error("Could not rename user history for user " + oldUsername + " to " + newUsername, e);
        }
        finally
        {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    private Session session()
    {
        return HibernateUtil.currentSession();
    }
    
}
