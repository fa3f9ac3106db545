/*
 * Matches documents where consecutive terms of a field start with the given prefixes, in order.
 * Prefixes are collected with addPrefix before searching. At rewrite a single prefix becomes a
 * plain PrefixQuery, and any other count keeps this query. When several prefixes remain, the inner
 * weight expands each prefix into the index terms that carry it and merges their positions. It
 * then hands one positions stream per prefix to ExactPhraseScorer, with a fixed idf of 1 so
 * scoring depends only on boost, query norm and field norms.
 */
package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultipleTermPositions;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.PrefixTermEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

/**
 * PrefixPhraseQuery matches an exact phrase whose terms start with the given prefixes, e.g. "const tex" ->
 * const* tex* -> constantinopol texas ...
 */
public class PrefixPhraseQuery extends Query
{
	/**
	 * Every prefix Term is built on this field, and the norms read for scoring come from it too.
	 */
	private final String field;
	/**
	 * Prefix order matters: it sets the phrase order, and equals and hashCode compare it.
	 */
	private final LinkedList<Term> termPrefixes;

	public PrefixPhraseQuery(final String field)
	{
		this.field = field;
		this.termPrefixes = new LinkedList<Term>();
	}

	public void addPrefix(final String prefix)
	{
		this.termPrefixes.add(new Term(field, prefix));
	}

	@Override
	public Query rewrite(final IndexReader reader) throws IOException
	{
		// With zero prefixes the query is returned unchanged; scorer then builds a phrase scorer
		// over empty arrays.
		if (termPrefixes.size() == 1)
		{
			// one prefix -> just use PrefixQuery
			Term prefix = termPrefixes.getFirst();
			PrefixQuery prefixQuery = new PrefixQuery(prefix);
			// The boost is copied so the rewritten PrefixQuery scores as the phrase would have
			// been weighted.
			prefixQuery.setBoost(getBoost());
			return prefixQuery.rewrite(reader);
		}
		return this;
	}

	@Override
	public void extractTerms(final Set<Term> terms)
	{}

	@Override
	public Weight createWeight(final Searcher searcher) throws IOException
	{
		return new PrefixPhraseQueryWeigh(searcher);
	}

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof PrefixPhraseQuery))
			return false;

		PrefixPhraseQuery query = (PrefixPhraseQuery) o;

		return field.equals(query.field) && termPrefixes.equals(query.termPrefixes)
				&& Float.floatToIntBits(getBoost()) == Float.floatToIntBits(query.getBoost());
	}

	@Override
	public int hashCode()
	{
		// super.hashCode() is combined here because equals also compares the boost.
		int result = super.hashCode();
		result = 31 * result + field.hashCode();
		result = 31 * result + termPrefixes.hashCode();
		return result;
	}

	@Override
	public String toString(final String field)
	{
		// Prefixes are appended with no separator, so field "body" with "const" and "tex" renders
		// as body:"const*tex*".
		final StringBuilder sb = new StringBuilder(StringUtils.isEmpty(field) ? this.field : field).append(":\"");

		for (Term termPrefix : termPrefixes)
			sb.append(termPrefix.text()).append('*');

		return sb.append('"').toString();
	}

	@Override
	public String toString()
	{
		return toString(field);
	}

	public boolean hasNoPrefixes()
	{
		return termPrefixes.size() == 0;
	}

	private class PrefixPhraseQueryWeigh extends Weight
	{
		private final Similarity similarity; // Similarity object
		private final float idf;
		private float value; // normalized query weight times idf
		private float queryWeight; // query weight

		private PrefixPhraseQueryWeigh(final Searcher searcher)
		{
			this.similarity = getSimilarity(searcher); // pull similarity object
			// idf stays 1.0, so term rarity never affects the score.
			this.idf = 1.0f; // default idf
		}

		@Override
		public Query getQuery()
		{
			return PrefixPhraseQuery.this;
		}

		@Override
		public float getValue()
		{
			return value;
		}

		@Override
		public float sumOfSquaredWeights()
		{
			// queryWeight is set here and then scaled in normalize, so this must run first. With
			// boost 2 it returns 4, and a queryNorm of 0.5 later gives value 1.0.
			queryWeight = idf * getBoost(); // compute query weight
			return queryWeight * queryWeight; // square it
		}

		@Override
		public void normalize(final float queryNorm)
		{
			this.queryWeight *= queryNorm; // normalize query weight
			this.value = queryWeight * idf; // idf for document
		}

		@Override
		public Scorer scorer(final IndexReader reader, final boolean scoreDocsInOrder, final boolean topScorer)
				throws IOException
		{
			// Each slot holds the positions for one prefix, in the order the prefixes were added.
			final TermPositions[] termsPos = new TermPositions[termPrefixes.size()];
			final int[] termsOffset = new int[termPrefixes.size()];

			int i = 0;
			for (Term prefix : termPrefixes)
			{
				final LinkedList<Term> terms = getTerms(reader, prefix);

				// no Terms at all? This phrase won't match, so we just return
				if (terms.isEmpty())
				{
					// A prefix with no matching term in this reader means no document here can
					// match, and returning null signals that to the caller.
					return null;
				}

				final TermPositions termPositions;
				if (terms.size() == 1)
					termPositions = reader.termPositions(terms.getFirst());
				else
					termPositions = new MultipleTermPositions(reader, terms.toArray(new Term[terms.size()]));
				termsPos[i] = termPositions;
				// The array index is taken before i is incremented, so the offsets run 0, 1, 2,
				// matching each prefix's place in the phrase.
				termsOffset[i] = i++;
			}

			return new ExactPhraseScorer(this, termsPos, termsOffset, similarity, reader.norms(field));
		}

		private LinkedList<Term> getTerms(final IndexReader reader, final Term prefix) throws IOException
		{
			final PrefixTermEnum prefixTermEnum = new PrefixTermEnum(reader, prefix);
			final LinkedList<Term> terms = new LinkedList<Term>();
			try
			{
				do
				{
					// A PrefixTermEnum is already positioned on its first match when built, and
					// term() is null when nothing matches. The do-while reads that first term
					// before calling next().
					final Term term = prefixTermEnum.term();
					if (term != null)
						terms.add(term);

				} while (prefixTermEnum.next());
			}
			finally
			{
				prefixTermEnum.close();
			}
			return terms;
		}

		@Override
		public Explanation explain(final IndexReader reader, final int doc) throws IOException
		{
			final Scorer scorer = scorer(reader, true, false);
			// The scorer is advanced to the document to learn whether the phrase occurs there at
			// all.
			if (scorer == null || scorer.advance(doc) != doc)
				return new Explanation(0.0f, "no matching phrase");

			Explanation ret = new Explanation();

			Explanation idfExpl = new Explanation(value, "queryWeight(" + getQuery() + ")");
			ret.addDetail(idfExpl);

			Explanation fieldNormExpl = new Explanation();
			byte[] fieldNorms = reader.norms(field);
			fieldNormExpl.setDescription("fieldNorm(field=" + field + ", doc=" + doc + ")");
			// A field indexed without norms yields null, and a factor of 1.0 is used then.
			float norm = fieldNorms == null ? 1.0f : Similarity.decodeNorm(fieldNorms[doc]);
			fieldNormExpl.setValue(norm);
			ret.addDetail(fieldNormExpl);

			ret.setValue(value * norm);
			ret.setDescription("Weight(" + getQuery() + " in " + doc + "), from:");
			return ret;
		}
	}
}
