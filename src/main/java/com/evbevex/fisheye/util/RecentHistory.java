package com.evbevex.fisheye.util;

import com.evbevex.fisheye.rep.activity.ActivityLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activities a repository is running now, and the most recent ones that have ended (up to a
 * limit, older ones are dropped). Shared between threads.
 */
public class RecentHistory<T extends ActivityLog>
{
    private final int maxArchived;
    private final List<T> running = new ArrayList<T>();
    private final LinkedList<T> archived = new LinkedList<T>();

    /**
     * @param maxArchived how many ended activities are kept
     */
    public RecentHistory(int maxArchived)
    {
        this.maxArchived = maxArchived;
    }

    /**
     * Records an activity that has started.
     */
    public synchronized void add(T item)
    {
        running.add(item);
    }

    /**
     * Moves an activity that has ended to the archive.
     */
    public synchronized void archive(T item)
    {
        running.remove(item);
        archived.addFirst(item);
        while (archived.size() > maxArchived)
        {
            archived.removeLast();
        }
    }

    /**
     * @return the running activities, then the ended ones, newest first
     */
    public synchronized ActivityLog[] getAllItems()
    {
        List<T> all = new ArrayList<T>(running.size() + archived.size());
        for (int i = running.size() - 1; i >= 0; i--)
        {
            all.add(running.get(i));
        }
        all.addAll(archived);
        return all.toArray(new ActivityLog[all.size()]);
    }
}
