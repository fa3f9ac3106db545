/*
 * Holds the latest activity item per user, and per committer within each repository, and merges in
 * other results keeping the newest item for each key. The user map is keyed by name; the committer
 * map is keyed by repository and then by committer.
 */
package com.atlassian.fisheye.activity;

import java.util.Collections;
import java.util.Map;

public class PeopleSearchResult {

    /**
     * EMPTY_INSTANCE and the two factories use immutable empty maps, so only an instance built
     * with mutable maps can be the target of merge; putting into an immutable empty map throws
     * UnsupportedOperationException.
     */
    public static final PeopleSearchResult EMPTY_INSTANCE = new PeopleSearchResult(Collections.<String, ActivityItem>emptyMap(), Collections.<String, Map<String, ActivityItem>>emptyMap());
    private final Map<String, ActivityItem> userMap;
    private final Map<String, Map<String, ActivityItem>> committerMap;

    public PeopleSearchResult(Map<String, ActivityItem> userMap, Map<String, Map<String, ActivityItem>> committerMap) {
        this.userMap = userMap;
        this.committerMap = committerMap;
    }

    public static PeopleSearchResult newUserInstance(Map<String, ActivityItem> userMap) {
        return new PeopleSearchResult(userMap, Collections.<String, Map<String, ActivityItem>>emptyMap());
    }

    public static PeopleSearchResult newCommitterInstance(Map<String, Map<String, ActivityItem>> committerMap) {
        return new PeopleSearchResult(Collections.<String, ActivityItem>emptyMap(), committerMap);
    }

    public Map<String, ActivityItem> getUserMap() {
        return userMap;
    }

    public Map<String, Map<String, ActivityItem>> getCommitterMap() {
        return committerMap;
    }

    public void merge(PeopleSearchResult newMaps) {
        merge(userMap, newMaps.getUserMap());
        mergeMulti(committerMap, newMaps.getCommitterMap());
    }

    private void merge(Map<String, ActivityItem> existingMap, Map<String, ActivityItem> newMap) {
        for (Map.Entry<String, ActivityItem> entry : newMap.entrySet()) {
            String user = entry.getKey();
            ActivityItem newItem = entry.getValue();

            ActivityItem existingItem = existingMap.get(user);
            // The strictly newer date wins and ties keep the existing item. With an existing item
            // at 1000 ms, a new one at 1000 ms is ignored and one at 1001 ms replaces it.
            if (existingItem == null || existingItem.getDate().getTime() < newItem.getDate().getTime())
                existingMap.put(user, newItem);
        }
    }

    private void mergeMulti(Map<String, Map<String, ActivityItem>> existingMap, Map<String, Map<String, ActivityItem>> newMap) {
        for (Map.Entry<String, Map<String, ActivityItem>> e : newMap.entrySet()) {
            String rep = e.getKey();
            Map<String, ActivityItem> committers = e.getValue();

            if (existingMap.containsKey(rep)) {
                merge(existingMap.get(rep), committers);
            } else {
                // A repository not yet present takes the incoming inner map object itself, not a
                // copy, so later merges into that repository also write into the map the other
                // result holds.
                existingMap.put(rep, committers);
            }
        }
    }
}
