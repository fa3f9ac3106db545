/*
 * Default searcher factory: wraps each given reader in a plain IndexSearcher, not a
 * PayloadIndexSearcher.
 */
package com.evbevex.fisheye.lucene.searcher;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class DefaultIndexSearcherFactory implements IndexSearcherFactory {
    public IndexSearcher newIndexSearcher(IndexReader reader) {
        return new IndexSearcher(reader);
    }
}
