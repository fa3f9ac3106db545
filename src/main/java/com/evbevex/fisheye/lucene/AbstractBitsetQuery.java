package com.evbevex.fisheye.lucene;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

/**
 * Quick search filter based on a BitSet. <br/>
 * Every accepted document gets the same fixed score, and iteration skips directly over the set bits.
 */
public abstract class AbstractBitsetQuery extends Query {

    /**
     * Fixed score that every scorer returns for every matching doc. The constructor sets it to 0,
     * and subclasses may change it.
     */
    protected float score;

    public AbstractBitsetQuery() {
        score = 0.0F;
    }

    /**
     * @see Query#getSimilarity(org.apache.lucene.search.Searcher)
     */
    @Override
    public Similarity getSimilarity(Searcher searcher) {
        return Similarity.getDefault();
    }

    /**
     * A searcher need to load the filter information
     *
     * @param   reader index reader (gives info about delete docs for example)
     * @return BitSet -- when bit is on, then the doc in the index is accepted by this filter
     * @throws java.io.IOException
     */
    protected abstract BitSet computeBitset(IndexReader reader) throws IOException;

    /**
     * Used in the explanations part.
     *
     * @return  the name of the filter
     */
    protected abstract String getFilterExplanation();


    /* (non-Javadoc)
       * @see org.apache.lucene.search.Query#rewrite(org.apache.lucene.index.IndexReader)
       */
    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        // Every rewrite yields a fresh wrapper. The bitset is computed later, once for each
        // reader, when a scorer is created.
        return new SkipReaderBitsQuery();
    }

    /** Use SkipReaderBitsQuery to convert the filter inside a "good" Query object. */
    private class SkipReaderBitsQuery extends Query {

        @Override
        public String toString(String field) {
            String res = "SkipReaderBitsQuery( " + getFilterExplanation() + ")";
            if (field == null)
                return res;
            else
                return res + "(" + field + " ?)";
        }

        @Override
        public Weight createWeight(Searcher searcher) {
            return new FilterWeight(searcher);
        }

        private class FilterWeight extends Weight {

            private final Searcher searcher;

            FilterWeight(Searcher searcher) {
                this.searcher = searcher;
            }

            /**
             * The weight is 0 and normalization is ignored, so this query adds nothing to the
             * query norms. explain() reports this 0, not the score field.
             */
            @Override
            public float getValue() {
                return 0;
            }

            @Override
            public void normalize(float norm) {
            }

            @Override
            public float sumOfSquaredWeights() {
                return 0.0F;
            }

            /**
             * Returns the enclosing query, not the SkipReaderBitsQuery that rewrite produced.
             */
            @Override
            public Query getQuery() {
                // the big HACK
                return AbstractBitsetQuery.this;
            }

            @Override
            public Explanation explain(IndexReader reader, int doc) {
                return new Explanation(getValue(), "weightless " + getFilterExplanation());
            }

            @Override
            public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
                return new SkipReaderBitsScorer(getSimilarity(searcher), reader);
            }

            private class SkipReaderBitsScorer extends Scorer {

                BitSet      docNrs;
                int         currentDoc;


                SkipReaderBitsScorer( Similarity similarity, IndexReader reader) throws IOException {
                    super(similarity);
                    // Bits are doc ids relative to this reader, and a set bit means the doc
                    // matches.
                    docNrs = computeBitset(reader);
                    // -1 means not yet positioned, so the first nextDoc() searches from bit 0.
                    currentDoc = -1;
                }

                @Override
                public int docID() {
                    return this.currentDoc;
                }

                @Override
                public float score() {
                    return score;
                }

                @Override
                public int nextDoc() {
                    // BitSet.nextSetBit signals exhaustion with -1, which is mapped to the
                    // NO_MORE_DOCS value that Lucene expects.
                    int doc = docNrs.nextSetBit(currentDoc+1);
                    currentDoc =  doc == -1 ? DocIdSetIterator.NO_MORE_DOCS : doc;
                    return currentDoc;
                }

                @Override
                public int advance(int target) {
                    // Always moves forward. If the scorer is already at or past the target, the
                    // search starts after the current doc. For example, current 5 with target 3
                    // searches from 6, and current 2 with target 7 searches from 7.
                    int doc = docNrs.nextSetBit(currentDoc < target ? target: currentDoc+1);
                    currentDoc = doc == -1 ? DocIdSetIterator.NO_MORE_DOCS : doc;
                    return currentDoc;
                }
            }
        }
    }
}
