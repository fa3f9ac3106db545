/*
 * Supplies comparators for activity items. Ascending order sorts by date and breaks ties by opaque
 * id; descending order is the exact reverse of that. Both are shared static instances, cast to
 * whatever ActivityItem subtype the caller needs.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.guava.collect.Ordering;

import java.util.Comparator;

public class ActivityItemComparators {

    private static final Comparator<ActivityItem> ASC = new Comparator<ActivityItem>() {
        public int compare(ActivityItem o1, ActivityItem o2) {
            int result = o1.getDate().compareTo(o2.getDate());
            // Items with equal dates fall back to the opaque id, so the order of such items does
            // not depend on their input order.
            if (0 == result) {
                result = o1.getOpaqueId().compareTo(o2.getOpaqueId());
            }
            return result;
        }
    };
    
    private static final Comparator<ActivityItem> DESC = Ordering.from(ASC).reverse();

    
    /**
     * The unchecked cast holds because the comparator only calls ActivityItem methods, which every
     * subtype T has.
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends ActivityItem>Comparator<T> asc() {
    	return (Comparator<T>)ASC;
    }
    
    @SuppressWarnings({"unchecked"})
    public static <T extends ActivityItem>Comparator<T> desc() {
    	return (Comparator<T>)DESC;
    }
    

}
