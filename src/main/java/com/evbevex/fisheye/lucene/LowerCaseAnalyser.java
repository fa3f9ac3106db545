package com.evbevex.fisheye.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Keeps the whole value as one token, lower-cased (e.g. review ids, so "CR-12" matches "cr-12").
 */
public class LowerCaseAnalyser extends Analyzer {
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new LowerCaseFilter(new KeywordTokenizer(reader));
    }
}
