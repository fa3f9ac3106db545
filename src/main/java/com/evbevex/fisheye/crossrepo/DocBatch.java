package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.FishEyeSysProps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Documents gathered to be written to the index in one go, up to a total weight of
 * {@link FishEyeSysProps#WEIGHTED_CHANGESET_DOCS_PER_BATCH}.
 */
public class DocBatch<D extends BatchableDoc> implements Iterable<D> {

    private final List<D> docs = new ArrayList<D>();
    private int weight;

    public void addDoc(D doc) {
        docs.add(doc);
        // every document counts at least 1, so a batch of empty documents fills up too
        weight += Math.max(1, doc.getWeight());
    }

    public boolean isFull() {
        return weight >= FishEyeSysProps.WEIGHTED_CHANGESET_DOCS_PER_BATCH;
    }

    public boolean isEmpty() {
        return docs.isEmpty();
    }

    public int getDocCount() {
        return docs.size();
    }

    public int getWeight() {
        return weight;
    }

    public void clear() {
        docs.clear();
        weight = 0;
    }

    public Iterator<D> iterator() {
        return docs.iterator();
    }
}
