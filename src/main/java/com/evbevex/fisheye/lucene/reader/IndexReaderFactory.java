/*
 * Lets LuceneConnection's way of opening readers be swapped; DefaultIndexReaderFactory opens them
 * read-only.
 */
package com.evbevex.fisheye.lucene.reader;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;

/**
 * Opens the readers of LuceneConnection.
 */
public interface IndexReaderFactory {
    IndexReader newIndexReader(Directory directory) throws IOException;
}
