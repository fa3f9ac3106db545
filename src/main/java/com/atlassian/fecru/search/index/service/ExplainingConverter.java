/*
 * Wraps another converter and, for each hit, logs Lucene's score explanation for the query before
 * handing the conversion to the wrapped converter unchanged.
 */
package com.atlassian.fecru.search.index.service;

import com.atlassian.fecru.search.index.model.DocInfo;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;

import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

/**
 * Just logs the score explanation of each hit prior to conversion.
 */
public class ExplainingConverter<D extends DocInfo> implements DocConverter<D> {
    private final Query query;
    private final DocConverter<D> converter;

    public ExplainingConverter(Query query, DocConverter<D> converter) {
        this.query = query;

        this.converter = converter;
    }

    public D convert(Searcher searcher, ScoreDoc doc) throws IOException {
        // A failed explanation is only logged, so conversion still happens; explaining each hit
        // adds scoring work per result.
        try {
            Explanation explain = searcher.explain(query, doc.doc);
            Logs.APP_LOG.info(explain);
        } catch (IOException e) {
            Logs.APP_LOG.info(e.getMessage(), e);
        }
        return converter.convert(searcher, doc);
    }
}
