package com.evbevex.fisheye.lucene.searcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * An IndexSearcher carrying named values of type T (e.g. the repository or the search state the
 * hits belong to), so that code given only the searcher can find them.
 */
public class PayloadIndexSearcher<T> extends IndexSearcher {
    private final Map<String, T> attributes = new HashMap<String, T>();

    public PayloadIndexSearcher(IndexReader reader) {
        super(reader);
    }

    public void addAttribute(String name, T value) {
        attributes.put(name, value);
    }

    public T getAttribute(String name) {
        return attributes.get(name);
    }
}
