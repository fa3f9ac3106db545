package com.atlassian.crucible.activity.review;

import com.atlassian.fisheye.activity.ActivityItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity items in search order, where an added item that belongs with one already in the list
 * (e.g. another reviewer completing the same review that day) is merged into it instead of being
 * listed again.
 */
public abstract class CoalescingList<T extends ActivityItem> {
    protected final List<T> items = new ArrayList<T>();
    private int added;

    /**
     * @return the item of the list that item merges into, or null to list it on its own
     */
    protected abstract T findCoalescable(T item);

    /** Merges item into target. */
    protected abstract void coalesce(T target, T item);

    public void add(T item) {
        added++;
        T target = findCoalescable(item);
        if (target == null) {
            items.add(item);
        } else {
            coalesce(target, item);
        }
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

    /** @return the number of items listed, after merging */
    public int size() {
        return items.size();
    }

    /** @return the number of items added, before merging */
    public int getAddedCount() {
        return added;
    }

    /** @return at most max of the items */
    public List<ActivityItem> getItems(int max) {
        return new ArrayList<ActivityItem>(items.subList(0, Math.min(max, items.size())));
    }
}
