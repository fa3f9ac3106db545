/*
 * Converts the hits of a search lazily, in the order of results.scoreDocs. hasNext converts hits
 * until one yields a result, and holds that result in nextDoc; next hands it over and clears the
 * slot. A hit whose conversion throws IOException is logged and skipped, and so is a hit converted
 * to null.
 */
package com.atlassian.fecru.search.index.service;

import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TopDocs;

/**
 * Converts the hits of a search one at a time. A hit that cannot be read is logged and skipped.
 */
public class DocIterator<D> implements Iterator<D> {
    private final TopDocs results;
    private final Searcher searcher;
    private final DocConverter<D> converter;
    /**
     * Position of the next hit to convert; it only grows, so a hit is never converted twice.
     */
    private int next;
    private D nextDoc;

    public DocIterator(TopDocs results, Searcher searcher, DocConverter<D> converter) {
        this.results = results;
        this.searcher = searcher;
        this.converter = converter;
    }

    public boolean hasNext() {
        // Calling hasNext again while nextDoc is still held converts nothing new.
        while (nextDoc == null && next < results.scoreDocs.length) {
            try {
                nextDoc = converter.convert(searcher, results.scoreDocs[next++]);
            } catch (IOException e) {
                Logs.APP_LOG.warn("Could not read search hit", e);
            }
        }
        return nextDoc != null;
    }

    public D next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        D doc = nextDoc;
        // Clearing the slot makes the next hasNext call move on to the following hit.
        nextDoc = null;
        return doc;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
