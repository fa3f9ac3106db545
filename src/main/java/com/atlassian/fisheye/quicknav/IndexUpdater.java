package com.atlassian.fisheye.quicknav;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;

/**
 * Adds or replaces quick-nav documents through the writer of one
 * {@link LuceneConnection#withWriter} call. Documents added here are not visible to the
 * connection's reader before the commit, so they are kept, by identity text, to be found by
 * later lookups of the same call.
 */
final class IndexUpdater
{
	private static final int MAX_DOCUMENT_CACHE_SIZE = 10000;

	private final Map<String, Document> cache = new HashMap<String, Document>();
	private final LuceneConnection<CrossRepLuceneIndexes> connection;
	private final IndexWriter indexWriter;

	/**
	 * @param connection the connection whose QUICKNAV index the writer writes
	 */
	IndexUpdater(final LuceneConnection<CrossRepLuceneIndexes> connection, final IndexWriter indexWriter)
	{
		this.connection = connection;
		this.indexWriter = indexWriter;
	}

	/**
	 * Visits the current documents of the given identities: those added through this updater, and
	 * otherwise those in the committed index.
	 */
	void visitDocuments(final DocumentField identityField, final Iterable<String> identityTexts, final Visitor<Document> visitor) throws DbException
	{
		final Set<String> uncachedTexts = new HashSet<String>();
		for (final String text : identityTexts)
		{
			final Document cachedDocument = cache.get(text);
			if (cachedDocument == null)
				uncachedTexts.add(text);
			else
				visitor.visit(cachedDocument);
		}
		if (uncachedTexts.isEmpty())
			return;

		connection.withIndexReader(CrossRepLuceneIndexes.QUICKNAV, new LuceneConnection.IndexReaderAction<Void>()
		{
			public Void perform(final IndexReader reader) throws IOException
			{
				for (final String text : uncachedTexts)
				{
					final TermDocs termDocs = reader.termDocs(identityField.termFromText(text));
					try
					{
						while (termDocs.next())
							visitor.visit(reader.document(termDocs.doc()));
					}
					finally
					{
						termDocs.close();
					}
				}
				return null;
			}
		});
	}

	/**
	 * Adds the document in place of every document with one of its identity texts.
	 */
	void addDocument(final DocumentField identityField, final Document document, final Analyzer analyzer) throws DbException
	{
		final String[] identityTexts = identityField.textsFromDocument(document);
		final Term[] terms = new Term[identityTexts.length];
		for (int i = 0; i < identityTexts.length; i++)
			terms[i] = identityField.termFromText(identityTexts[i]);
		try
		{
			indexWriter.deleteDocuments(terms);
			indexWriter.addDocument(document, analyzer);
		}
		catch (IOException exception)
		{
			throw new DbException(exception);
		}
		// Past the limit the cache starts again; documents dropped from it are then combined
		// with their committed version only.
		if (cache.size() + identityTexts.length > MAX_DOCUMENT_CACHE_SIZE)
			cache.clear();
		for (final String text : identityTexts)
			cache.put(text, document);
	}
}
