/*
 * Each constant describes one field of the quick-nav index documents. It says how to pull text
 * values from a ChangePath, how Lucene stores, indexes and keeps term vectors for the field, which
 * analyzer (if any) to register, and which combiner factory merges values. add sends an object
 * through textsFromObject and then addTexts to create Lucene Fields. addAnalyzerTo registers
 * per-field analyzers with a PerFieldAnalyzerWrapper. termFromText and textsFromDocument build
 * query terms and read stored values, and all of these use the constant's name as the Lucene field
 * name.
 */
package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.Path;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * Defines the structure of documents within the quick navigation search index.
 */
public enum DocumentField
{
	/* Fields */
	REPOSITORY_LOGICAL_PATH("Repository & Logical path", Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			// Every constant casts its argument to ChangePath, so any other object makes
			// textsFromObject throw ClassCastException.
			final ChangePath changePath = (ChangePath) object;
			return Collections.singleton(changePath.getRepositoryName() + "\u001f" + changePath.getLogicalPath().getPath());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			// Returning null makes addAnalyzerTo skip this field, so the wrapper's default
			// analyzer applies to it.
			return null;
		}
	},
	LOGICAL_PATH("Logical path", Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			return Collections.singleton(((ChangePath) object).getLogicalPath().getPath());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			// A KeywordAnalyzer keeps the whole logical path as a single token, matching the
			// untokenized way it is indexed.
			return new KeywordAnalyzer();
		}
	},
	/**
	 * Index.NO means the path is stored and can be read back from a hit, but it cannot be
	 * searched.
	 */
	LAST_COMMITTED_PHYSICAL_PATH("Last committed physical path", Field.Store.YES, Field.Index.NO, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			return Collections.singleton(((ChangePath) object).getPhysicalPath().getPath());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	},
	NON_FINAL_PHYSICAL_PATH_COMPONENTS("Non-final physical path components", Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.YES, SetCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			final ChangePath changePath = (ChangePath) object;
			// trimLast drops the final component, and PathTokenizer splits the rest into
			// components. PathComponentFilter then emits several forms of each component at one
			// position.
			return Collections.singleton(changePath.getPhysicalPath().trimLast().getPath());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return new Analyzer()
			{
				public final TokenStream tokenStream(final String fieldName, final Reader reader)
				{
					return new PathComponentFilter(new PathTokenizer(reader));
				}
			};
		}
	},
	FINAL_PATH_COMPONENT("Final path component", Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.NO, SetCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			final Path physicalPath = ((ChangePath) object).getPhysicalPath();
			final int numComponents = physicalPath.getNumComponents();
			// A path with no components yields an empty set, so addTexts adds no field for it.
			return numComponents < 1
			       ? Collections.<String>emptySet()
			       : Collections.singleton(physicalPath.getComponent(numComponents - 1));
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return new Analyzer()
			{
				public final TokenStream tokenStream(final String fieldName, final Reader reader)
				{
					return new PathComponentFilter(new KeywordTokenizer(reader));
				}
			};
		}
	},
	HOUR_OF_LAST_MODIFICATION("Hour of last modification", Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, MaximumLongCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			// Integer division turns milliseconds into a whole hour number, for example 7,200,000
			// gives "2". MaximumLongCombiner then keeps the highest hour.
			return Collections.singleton(String.valueOf(((ChangePath) object).getDate() / DATE_WEIGHTING_GRANULARITY));
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	},
	TYPE("Type", Field.Store.YES, Field.Index.NO, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			return Collections.singleton(((ChangePath) object).getType().getMnemonic());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	},
	REPOSITORY("Repository", Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			return Collections.singleton(((ChangePath) object).getRepositoryName());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	},
	REPOSITORY_COMMITTER("Repository & Committer", Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			final ChangePath changePath = (ChangePath) object;
			return Collections.singleton(changePath.getRepositoryName() + "\u001f" + changePath.getCommitter());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	},
	COMMITTER("Committer", Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS, Field.TermVector.NO, ReplacementCombiner.FACTORY)
	{
		final Collection<String> textsFromObject(final Object object)
		{
			return Collections.singleton(((ChangePath) object).getCommitter());
		}

		@Override
		final Analyzer getAnalyzer()
		{
			return null;
		}
	};

	/**
	 * This is the number of milliseconds in one hour, used as the divisor for
	 * HOUR_OF_LAST_MODIFICATION.
	 */
	static final int DATE_WEIGHTING_GRANULARITY = 3600000; // Millisecond resolution -> hour resolution

	private final String name;
	private final Field.Store store;
	private final Field.Index index;
	private final Field.TermVector termVector;
	private final Factory<DocumentFieldCombiner> combinerFactory;

	/**
	 * name is used as the Lucene field name for indexing, querying and analyzer registration, as
	 * well as for display.
	 */
	DocumentField(final String name, final Field.Store store, final Field.Index index, final Field.TermVector termVector, final Factory<DocumentFieldCombiner> combinerFactory)
	{
		this.name = name;
		this.store = store;
		this.index = index;
		this.termVector = termVector;
		this.combinerFactory = combinerFactory;
	}

	final void add(final Document document, final Object object)
	{
		// textsFromObject builds the values, and addTexts turns each one into a Field on the
		// document.
		addTexts(document, textsFromObject(object));
	}

	/**
	 * Creates a list of texts for a given field in a document.
	 * @param object The object to create a list of field texts for
	 * @return A collection giving these texts
	 */
	abstract Collection<String> textsFromObject(Object object);

	public final Term termFromText(final String text)
	{
		// The term uses the same field name as indexing, so it matches values written by add. For
		// analyzed fields it has to match an analyzed token.
		return new Term(name, text);
	}

	public final String[] textsFromDocument(final Document document)
	{
		// This returns only stored values, so fields with Store.NO yield nothing here.
		return document.getValues(name);
	}

	final void addAnalyzerTo(final PerFieldAnalyzerWrapper analyzerWrapper)
	{
		final Analyzer analyzer = getAnalyzer();
		// Fields whose getAnalyzer returns null are left to the wrapper's default analyzer.
		if (analyzer != null)
			analyzerWrapper.addAnalyzer(name, analyzer);
	}

	final void addTexts(final Document document, final Iterable<String> texts)
	{
		// Each text becomes its own Field with the same name, so a field can hold several values,
		// and an empty collection adds none.
		for (final String text : texts)
			document.add(new Field(name, text, store, index, termVector));
	}

	abstract Analyzer getAnalyzer();

	final DocumentFieldCombiner newCombiner()
	{
		// Each call makes a new combiner, because combiners such as MaximumLongCombiner keep state
		// across addTexts calls.
		return combinerFactory.newObject();
	}

	public final String getName()
	{
		return name;
	}
}
