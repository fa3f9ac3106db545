package com.atlassian.fecru.search.users;

import com.atlassian.fecru.search.common.lucene.LuceneHighlighter;
import com.evbevex.fisheye.crossrepo.AuthorDocInfo;
import com.evbevex.fisheye.lucene.CharAnalyzer;
import com.google.common.base.Strings;

import java.io.StringReader;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;

/**
 * Highlights the parts of a committer name that matched the committer search.
 */
class CommitterHighlighter extends LuceneHighlighter {
    private final String author;

    CommitterHighlighter(String author, Query query) {
        super(query);
        this.author = author;
    }

    /**
     * @return the name, HTML-escaped, with the matching parts marked
     */
    String highlight() {
        String highlighted = highlight(author, new CharAnalyzer().tokenStream(AuthorDocInfo.FLD_AUTHOR, new StringReader(author)), "");
        return Strings.isNullOrEmpty(highlighted) ? new SimpleHTMLEncoder().encodeText(author) : highlighted;
    }
}
