/*
 * Keeps one BucketData per label in an insertion-ordered map, and add merges data that shares a
 * label into the existing entry. consolidateAndSort applies label renames and ranks labels by
 * their sort values. It keeps the top entries and folds the remainder into a single "Other" entry.
 * The first and last bucket across all labels give the overall time range.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.Multimap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class BucketDataCollection<D extends BucketData<E>, E extends BucketDataElement> {
    final PeriodUnit periodUnit;
    final TimeZone timeZone;

    /**
     * Linked hash map, so getFirst, getLast and getValueList follow insertion order.
     */
    protected final Object2ObjectLinkedOpenHashMap<String, D> data = new Object2ObjectLinkedOpenHashMap<String, D>();

    public BucketDataCollection(PeriodUnit periodUnit, TimeZone timeZone) {
        this.periodUnit = periodUnit;
        this.timeZone = timeZone;
    }

    /**
     * When the label already exists, the incoming object is merged into the stored one and is not
     * kept itself.
     */
    public void add(D value) {
        D bucketData = get(value.getLabel());
        if (bucketData == null) {
            data.put(value.getLabel(), value);
        } else {
            bucketData.addAllValues(value);
            data.put(value.getLabel(), bucketData);
        }
    }

    public void add(BucketDataCollection<D,E> collection) {
        for (D item : collection.data.values()) {
            add(item);
        }
    }

    D get(String key) {
        return data.get(key);
    }

    /**
     * Returns 0 when no label has data, and skips empty labels whose own getFirstBucket would give
     * Integer.MAX_VALUE.
     */
    public int getFirstBucket() {
        if (isEmpty()) return 0;
        int min = Integer.MAX_VALUE;
        for (D bucketData : data.values()) {
            if (bucketData.size() > 0)
                min = Math.min(min, bucketData.getFirstBucket());
        }
        return min;
    }

    public boolean isEmpty() {
        for (D bucketData : data.values()) {
            if (bucketData.size() > 0) return false;
        }
        return true;
    }

    /**
     * An empty label yields Integer.MIN_VALUE, which the max ignores, so no skip is needed here.
     */
    public int getLastBucket() {
        if (isEmpty()) return 0;
        int max = Integer.MIN_VALUE;
        for (D bucketData : data.values()) {
            max = Math.max(max, bucketData.getLastBucket());
        }
        return max;
    }

    public String toString() {
        return data.toString().replaceAll("=>","=");
    }

    public int collectionCount() {
        return data.size();
    }

    /**
     * With maxElements 5 and 8 ranked labels, numNotOther is min(4,8)=4: the top 4 are kept and
     * labels 5 to 8 merge into "Other", giving 5 entries. With exactly 5 labels all five are kept
     * and no "Other" is made. Fewer than two labels are returned without ranking.
     */
    public List<D> consolidateAndSort(int maxElements, Multimap<String, String> rename) throws DbException {
        applyRename(rename);
        if (data.size() < 2) return new ArrayList<D>(data.values());
        List<SortValue> sortVals = getSortValues();
        List<D> newData = new ArrayList<D>();
        int numNotOther = sortVals.size() == maxElements ? maxElements : Math.min(maxElements - 1, sortVals.size());
        // Ranks by sum to choose which labels survive. The survivors are then re-sorted by last
        // value for display, and "Other" is appended last.
        Collections.sort(sortVals, SortValue.getSumComparator());
        D otherData = null;
        if (sortVals.size() > maxElements) {
            otherData = getNewBucketData("Other");
            for (int i = numNotOther; i < sortVals.size(); i ++) {
                String key = sortVals.get(i).key;
                otherData.addAllValues(data.get(key));
            }
        }
        sortVals = sortVals.subList(0, numNotOther);
        Collections.sort(sortVals, SortValue.getLastValueComparator());
        for (SortValue sortVal : sortVals) {
            String key = sortVal.key;
            newData.add(data.get(key));
        }
        if (otherData != null) newData.add(otherData);
        return newData;
    }

    /**
     * For each target label, builds a fresh element, merges and removes every listed source label,
     * then stores the result under the target label.
     */
    private void applyRename(Multimap<String, String> rename) {
        if (rename == null) return;
        for (Map.Entry<String, Collection<String>> e : rename.asMap().entrySet()) {
            String label = e.getKey();
            Collection<String> items = e.getValue();
            D d = getNewBucketData(label);
            for (String s : items) {
                d.addAllValues(data.remove(s));
            }
            data.put(label, d);
        }
    }

    protected abstract D getNewBucketData(String label);

    /**
     * Leaves out the two aggregate labels and any label whose sort value is null. Such labels are
     * therefore absent from a consolidated result.
     */
    private List<SortValue> getSortValues() {
        List<SortValue> sortVals = new ArrayList<SortValue>();
        for (Map.Entry<String, D> element : data.entrySet()) {
            if (element.getKey().equals("__ALL_AUTHORS__") ||
                element.getKey().equals("__ALL_EXTENSIONS__")) continue;
            SortValue sortValue = element.getValue().getSortValue();
            if (sortValue != null) sortVals.add(sortValue);
        }
        return sortVals;
    }

    /**
     * Acts only when exactly one label exists, moving its data under newName and updating its
     * stored label to match.
     */
    public void renameKey(String newName) {
        if (data.keySet().size() == 1) {
            for (String oldKey : data.keySet()) {
                D bucketData = data.get(oldKey);
                data.remove(oldKey);
                bucketData.setLabel(newName);
                data.put(newName, bucketData);
            }
        }
    }

    public D getFirst() {
        if (data.size() > 0) {
            return data.get(data.firstKey());
        }
        return null;
    }

    public D getLast() {
        if (data.size() > 0) {
            return data.get(data.lastKey());
        }
        return null;
    }

    protected abstract BucketDataCollection<D,E> getNewBucketDataCollection(PeriodUnit periodUnit, TimeZone timeZone);

    public D remove(String oldLabel) {
        return data.remove(oldLabel);
    }

    public ObjectSortedSet<Map.Entry<String, D>> entrySet() {
        return data.entrySet();
    }

    public ObjectSortedSet<String> getKeySet() {
        return data.keySet();
    }

    public ArrayList<D> getValueList() {
        ArrayList<D> dataList = new ArrayList<D>(data.size());
        for (Map.Entry<String, D> e : data.entrySet()) {
            dataList.add(e.getValue());
        }
        return dataList;
    }

    /**
     * Collects sub-branch ids across all labels. The result is true only when that union is
     * exactly {0}.
     */
    public boolean hasSubBranches() {
        LongSet subBranches = new LongOpenHashSet();
        for (D e : data.values()) {
            subBranches.addAll(e.getSubBranches());
        }
        return subBranches.size() == 1 && subBranches.contains(0l);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public PeriodUnit getPeriodUnit() {
        return periodUnit;
    }
}
