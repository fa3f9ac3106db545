package com.atlassian.fecru.search.index.service;

import java.io.IOException;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

/**
 * Converts a {@link org.apache.lucene.document.Document} to a given type.
 */
public interface DocConverter<T> {
    /**
     * @param hitIndex Lucene hit index
     * @return Converted document
     */
    T convert(Searcher seacher, ScoreDoc hitIndex) throws IOException;
}
