package com.atlassian.fecru.search.index.model;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;

/**
 * A Lucene document described by a class: its fields are the instance fields marked with
 * {@link FieldInfo}, which DocInfoManager collects into the document.
 */
public interface DocInfo {
    /** @return the term of the unanalysed field that identifies the document */
    Term getKeyTerm();

    /** @return the analyzer for the document's fields */
    Analyzer getAnalyzer();
}
