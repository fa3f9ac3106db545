package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The items a search found, in order, with the errors of the providers (and of linked
 * applications) that failed.
 */
public class ActivityItemList {
    public static final ActivityItemList EMPTY = new ActivityItemList(Collections.<ActivityItem>emptyList());

    private final List<ActivityItem> items;
    private final List<Exception> exceptions;
    private final Map<ApplicationLink, Exception> applinkExceptions;

    public ActivityItemList(Collection<? extends ActivityItem> items, List<Exception> exceptions, Map<ApplicationLink, Exception> applinkExceptions) {
        this.items = Collections.unmodifiableList(new ArrayList<ActivityItem>(items));
        this.exceptions = exceptions;
        this.applinkExceptions = applinkExceptions;
    }

    public ActivityItemList(Collection<? extends ActivityItem> items, Map<ApplicationLink, Exception> applinkExceptions) {
        this(items, Collections.<Exception>emptyList(), applinkExceptions);
    }

    public ActivityItemList(Collection<? extends ActivityItem> items) {
        this(items, Collections.<Exception>emptyList(), Collections.<ApplicationLink, Exception>emptyMap());
    }

    /** A list holding only the error of a failed search. */
    public ActivityItemList(Exception e) {
        this(Collections.<ActivityItem>emptyList(), Collections.singletonList(e), Collections.<ApplicationLink, Exception>emptyMap());
    }

    public List<ActivityItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ActivityItem get(int i) {
        return items.get(i);
    }

    /** @return the first item, or null when there is none */
    public ActivityItem firstItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** @return the last item, or null when there is none */
    public ActivityItem lastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }

    public Map<ApplicationLink, Exception> getApplinkExceptions() {
        return applinkExceptions;
    }

    /** @return the same items in the opposite order, with the same errors */
    public ActivityItemList reverse() {
        List<ActivityItem> reversed = new ArrayList<ActivityItem>(items);
        Collections.reverse(reversed);
        return new ActivityItemList(reversed, exceptions, applinkExceptions);
    }
}
