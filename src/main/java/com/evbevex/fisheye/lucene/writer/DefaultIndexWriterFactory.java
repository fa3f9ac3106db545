/*
 * Default writer factory: opens a Lucene IndexWriter on the directory with the given analyzer and
 * field-length limit, passing the create flag straight through.
 */
package com.evbevex.fisheye.lucene.writer;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class DefaultIndexWriterFactory implements IndexWriterFactory {
    public IndexWriter newIndexWriter(Directory directory, Analyzer analyzer, boolean create, IndexWriter.MaxFieldLength maxFieldLength) throws IOException {
        return new IndexWriter(directory, analyzer, create, maxFieldLength);
    }
}
