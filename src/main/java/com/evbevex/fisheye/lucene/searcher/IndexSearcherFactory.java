package com.evbevex.fisheye.lucene.searcher;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * Wraps the readers of LuceneConnection in searchers.
 */
public interface IndexSearcherFactory {
    IndexSearcher newIndexSearcher(IndexReader reader);
}
