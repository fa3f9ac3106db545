package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.lucene.CharAnalyzer;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Builds queries for the author (committer) documents of the cross-repository index.
 */
public class AuthorQueryBuilder extends AbstractRepositoryQueryBuilder<AuthorQueryBuilder> {

    private AuthorQueryBuilder() {
        setDocType(new TermQuery(new Term("doctype", CrossRepoDocInfo.DocType.AUTHOR.getId())));
    }

    public static AuthorQueryBuilder newAuthorCrossRepoQueryBuilder() {
        return new AuthorQueryBuilder();
    }

    /**
     * Committers whose name contains words starting with each word of the text typed.
     */
    public AuthorQueryBuilder queryByAuthor(String text) throws IOException {
        BooleanQuery all = new BooleanQuery();
        for (String term : AnalyzedTerms.of(new CharAnalyzer(), AuthorDocInfo.FLD_AUTHOR, text)) {
            all.add(new PrefixQuery(new Term(AuthorDocInfo.FLD_AUTHOR, term)), BooleanClause.Occur.MUST);
        }
        getQuery().add(all, BooleanClause.Occur.MUST);
        return this;
    }
}
