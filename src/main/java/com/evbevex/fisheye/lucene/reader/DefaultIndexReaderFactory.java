package com.evbevex.fisheye.lucene.reader;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;

/**
 * Opens read-only readers; all changes go through the connection's writer.
 */
public class DefaultIndexReaderFactory implements IndexReaderFactory {
    public IndexReader newIndexReader(Directory directory) throws IOException {
        return IndexReader.open(directory, true);
    }
}
