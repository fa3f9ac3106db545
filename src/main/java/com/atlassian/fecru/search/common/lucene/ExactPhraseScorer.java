/*
 * A Lucene scorer that moves through the postings of every term of a phrase together and stops
 * only on documents where the terms line up. advance brings all terms to a shared document, then
 * phraseFreq counts the aligned occurrences there and stores the count in freq. score reads that
 * freq, so it is valid only after nextDoc or advance has returned a real document.
 */
package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;

import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

/**
 * Scores documents where the terms of a phrase occur at consecutive positions: term i at position
 * p + offsets[i] for some p. The score is the phrase frequency through the similarity, times the
 * weight's value and the field norm, like Lucene's own exact phrase scoring.
 */
class ExactPhraseScorer extends Scorer {
    private final Weight weight;
    private final TermPositions[] termPositions;
    private final int[] offsets;
    private final byte[] norms;
    private final float value;
    private final int[] docs;
    /**
     * -1 before the first nextDoc or advance, and NO_MORE_DOCS once the postings run out.
     */
    private int doc = -1;
    private float freq;

    ExactPhraseScorer(Weight weight, TermPositions[] termPositions, int[] offsets, Similarity similarity, byte[] norms) throws IOException {
        super(similarity);
        this.weight = weight;
        this.termPositions = termPositions;
        this.offsets = offsets;
        this.norms = norms;
        this.value = weight.getValue();
        // Each term starts on its first document; a term with no documents starts at NO_MORE_DOCS,
        // so the first advance ends at once.
        this.docs = new int[termPositions.length];
        for (int i = 0; i < termPositions.length; i++) {
            docs[i] = termPositions[i].next() ? termPositions[i].doc() : NO_MORE_DOCS;
        }
    }

    public int docID() {
        return doc;
    }

    public int nextDoc() throws IOException {
        return advance(doc == NO_MORE_DOCS ? NO_MORE_DOCS : doc + 1);
    }

    public int advance(int target) throws IOException {
        // candidate only grows: it is raised to the highest document any term reached, until every
        // term sits on it.
        int candidate = target;
        while (true) {
            // bring every term to the candidate document or beyond
            boolean allOn = true;
            for (int i = 0; i < termPositions.length; i++) {
                if (docs[i] < candidate) {
                    docs[i] = termPositions[i].skipTo(candidate) ? termPositions[i].doc() : NO_MORE_DOCS;
                }
                if (docs[i] == NO_MORE_DOCS) {
                    // One exhausted term ends the search, because no later document can hold the
                    // whole phrase.
                    return doc = NO_MORE_DOCS;
                }
                if (docs[i] > candidate) {
                    candidate = docs[i];
                    allOn = false;
                }
            }
            if (allOn) {
                freq = phraseFreq();
                if (freq > 0) {
                    return doc = candidate;
                }
                // The terms share this document but not the positions; raising candidate makes the
                // next pass skip them past it.
                candidate++;
            }
        }
    }

    /** @return the number of places the phrase occurs in the current document */
    private float phraseFreq() throws IOException {
        int n = termPositions.length;
        int[][] positions = new int[n][];
        for (int i = 0; i < n; i++) {
            // freq() and nextPosition() read the current document's positions, so this runs once
            // per document, right after the terms land on it.
            positions[i] = new int[termPositions[i].freq()];
            for (int j = 0; j < positions[i].length; j++) {
                // Subtracting each term's offset turns positions into phrase starts: with offsets
                // 0 and 1, terms at positions 3 and 4 both give 3, which is a match.
                positions[i][j] = termPositions[i].nextPosition() - offsets[i];
            }
            java.util.Arrays.sort(positions[i]);
        }
        int count = 0;
        for (int start : positions[0]) {
            boolean match = true;
            for (int i = 1; i < n && match; i++) {
                // binarySearch relies on the arrays having been sorted above.
                match = java.util.Arrays.binarySearch(positions[i], start) >= 0;
            }
            if (match) {
                count++;
            }
        }
        return count;
    }

    public float score() throws IOException {
        float raw = getSimilarity().tf(freq) * value;
        // When there are no norms, the field norm factor is left out.
        return norms == null ? raw : raw * Similarity.decodeNorm(norms[doc]);
    }

    public String toString() {
        return "scorer(" + weight + ")";
    }
}
