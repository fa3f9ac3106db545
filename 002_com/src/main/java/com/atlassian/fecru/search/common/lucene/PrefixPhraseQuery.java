/*
 * A phrase query in which each position accepts any indexed term that starts with a given prefix,
 * with prefixes added in order through addPrefix. rewrite turns a one-prefix query into a plain
 * PrefixQuery. Otherwise the inner Weight expands each prefix into its terms for each reader and
 * passes their positions, at offsets 0, 1, 2 and so on, to ExactPhraseScorer. Scoring uses a fixed
 * idf of 1, so the weight comes only from the boost and the query norm.
 */
package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultipleTermPositions;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.PrefixTermEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

public class PrefixPhraseQuery extends Query {

    private final String field;
    /**
     * The order fixes each prefix's phrase offset and is compared by equals.
     */
    private final LinkedList<Term> termPrefixes;

    public PrefixPhraseQuery(String field) {
        this.field = field;
        termPrefixes = new LinkedList<Term>();
    }

    public void addPrefix(String term) {
        termPrefixes.add(new Term(field, term));
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        // One prefix needs no positions, so a PrefixQuery with the same boost is used and
        // rewritten further; with none or with two or more, the query stays as it is.
        if (termPrefixes.size() == 1) {
            Term prefix = termPrefixes.getFirst();
            PrefixQuery prefixQuery = new PrefixQuery(prefix);
            prefixQuery.setBoost(getBoost());
            return prefixQuery.rewrite(reader);
        }
        return this;
    }

    @Override
    public void extractTerms(Set<Term> terms) {
    }

    @Override
    public Weight createWeight(Searcher searcher) throws IOException {
        return new PrefixPhraseQueryWeigh(searcher);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrefixPhraseQuery))
            return false;
        PrefixPhraseQuery query = (PrefixPhraseQuery) o;
        // Prefix lists are compared element by element in order, so "a","b" and "b","a" are
        // different queries.
        return getBoost() == query.getBoost() && field.equals(query.field) && termPrefixes.equals(query.termPrefixes);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + field.hashCode();
        result = 31 * result + termPrefixes.hashCode();
        return result;
    }

    @Override
    public String toString(String field) {
        // An empty field argument falls back to this query's field; prefixes are joined without
        // spaces, so "ab" and "cd" on title print as title:"ab*cd*".
        StringBuilder sb = new StringBuilder(StringUtils.isEmpty(field) ? this.field : field).append(":\"");
        for (Term termPrefix : termPrefixes) {
            sb.append(termPrefix.text()).append('*');
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() {
        return toString(field);
    }

    private class PrefixPhraseQueryWeigh extends Weight {
        private final Similarity similarity;
        private final float idf;
        private float value;
        private float queryWeight;

        private PrefixPhraseQueryWeigh(Searcher searcher) {
            similarity = getSimilarity(searcher);
            idf = 1.0f;
        }

        public Query getQuery() {
            return PrefixPhraseQuery.this;
        }

        @Override
        public float getValue() {
            return value;
        }

        public float sumOfSquaredWeights() {
            // With idf 1 this is the boost: boost 2 gives queryWeight 2 and returns 4. It must run
            // before normalize, which scales the value stored here.
            queryWeight = idf * getBoost();             // compute query weight
            return queryWeight * queryWeight;         // square it
        }

        public void normalize(float queryNorm) {
            queryWeight *= queryNorm;                   // normalize query weight
            // Continuing the example, queryNorm 0.25 gives queryWeight 0.5, and value is also 0.5
            // because idf is 1.
            value = queryWeight * idf;                  // idf for document
        }

        public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
            TermPositions[] termsPos = new TermPositions[termPrefixes.size()];
            int[] termsOffset = new int[termPrefixes.size()];

            int i = 0;
            for (Term prefix : termPrefixes) {
                LinkedList<Term> terms = getTerms(reader, prefix);
                // A prefix with no term in this reader makes the scorer null for the whole query,
                // which Lucene treats as no matches in that reader.
                if (terms.isEmpty()) {
                    return null;
                }
                TermPositions tp;
                // A single term uses its own positions; several are merged by
                // MultipleTermPositions into one position stream for that slot.
                if (terms.size() == 1) {
                    tp = reader.termPositions(terms.getFirst());
                } else {
                    tp = new MultipleTermPositions(reader, terms.toArray(new Term[terms.size()]));
                }
                termsPos[i] = tp;
                termsOffset[i] = i;
                i++;
            }

            return new ExactPhraseScorer(this, termsPos, termsOffset, similarity, reader.norms(field));
        }

        private LinkedList<Term> getTerms(IndexReader reader, Term prefix) throws IOException {
            // PrefixTermEnum already sits on its first matching term when constructed, and term()
            // is null if there is none, so the do-while reads term() before the first next().
            PrefixTermEnum pte = new PrefixTermEnum(reader, prefix);
            LinkedList<Term> terms = new LinkedList<Term>();
            try {
                do {
                    Term term = pte.term();
                    if (term != null)
                        terms.add(term);
                } while (pte.next());
            } finally {
                pte.close();
            }
            return terms;
        }

        public Explanation explain(IndexReader reader, int doc) throws IOException {
            Scorer scorer = scorer(reader, true, false);
            // Builds a fresh scorer only to test whether doc matches; a miss gives a zero
            // explanation.
            if (scorer == null || scorer.advance(doc) != doc)
                return new Explanation(0.0f, "no matching phrase");

            Explanation explanation = new Explanation();

            Explanation weightExplanation = new Explanation(value, "queryWeight(" + getQuery() + ")");
            explanation.addDetail(weightExplanation);

            Explanation fieldNormExpl = new Explanation();

            byte[] fieldNorms = reader.norms(field);

            fieldNormExpl.setDescription("fieldNorm(field=" + field + ", doc=" + doc + ")");
            // Missing norms count as 1.0, so the explained value is then just the weight value.
            float norm = fieldNorms == null ? 1.0f : Similarity.decodeNorm(fieldNorms[doc]);

            fieldNormExpl.setValue(norm);
            explanation.addDetail(fieldNormExpl);

            explanation.setValue(value * norm);
            explanation.setDescription("Weight(" + getQuery() + " in " + doc + "), from:");

            return explanation;
        }
    }
}
