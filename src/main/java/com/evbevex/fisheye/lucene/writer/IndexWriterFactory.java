package com.evbevex.fisheye.lucene.writer;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * Opens the writers of LuceneConnection and of the optimize command.
 */
public interface IndexWriterFactory {
    /**
     * @param create true to replace any index in the directory with an empty one
     */
    IndexWriter newIndexWriter(Directory directory, Analyzer analyzer, boolean create, IndexWriter.MaxFieldLength maxFieldLength) throws IOException;
}
