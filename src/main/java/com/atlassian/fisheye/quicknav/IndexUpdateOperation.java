/*
 * Indexes objects into the quick-nav index one at a time. For each object it looks up the
 * documents sharing its identity texts through IndexUpdater and feeds their field texts into a
 * fresh combiner per field. It then adds the object's own texts last and hands the built document
 * to the updater, which removes the old ones.
 */
package com.atlassian.fisheye.quicknav;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.rep.DbException;

import java.util.Collection;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;

/**
 * Writes one document per identity: each object's document replaces the one of the same identity,
 * every field combining the texts it held with the object's texts through the field's combiner.
 */
final class IndexUpdateOperation<T>
{
	private final IndexUpdater indexUpdater;
	private final DocumentField identityField;
	private final DocumentField[] fields;
	/**
	 * Fields without an analyzer of their own fall back to KeywordAnalyzer, which keeps each whole
	 * text as one term; the constructor registers the identity field's analyzer and each field's.
	 */
	private final PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer());

	IndexUpdateOperation(final IndexUpdater indexUpdater, final DocumentField identityField, final DocumentField[] fields)
	{
		this.indexUpdater = indexUpdater;
		this.identityField = identityField;
		this.fields = fields;
		identityField.addAnalyzerTo(analyzer);
		for (final DocumentField field : fields)
			field.addAnalyzerTo(analyzer);
	}

	void indexObject(final T object) throws DbException
	{
		final Collection<String> identityTexts = identityField.textsFromObject(object);
		// Fresh combiners on each call, so texts from one object never carry into the next.
		final DocumentFieldCombiner[] combiners = new DocumentFieldCombiner[fields.length];
		for (int i = 0; i < fields.length; i++)
			combiners[i] = fields[i].newCombiner();

		// Existing texts must go in before the object's, as DocumentFieldCombiner expects; with
		// ReplacementCombiner only the object's texts, added last, survive.
		indexUpdater.visitDocuments(identityField, identityTexts, new Visitor<Document>()
		{
			public void visit(final Document document)
			{
				for (int i = 0; i < fields.length; i++)
					combiners[i].addTexts(fields[i].textsFromDocument(document));
			}
		});

		final Document document = new Document();
		// The identity field holds only the object's identity texts and is never combined.
		identityField.addTexts(document, identityTexts);
		for (int i = 0; i < fields.length; i++)
		{
			final Collection<String> texts = fields[i].textsFromObject(object);
			combiners[i].addTexts(texts.toArray(new String[texts.size()]));
			fields[i].addTexts(document, combiners[i].getCombinedTexts());
		}
		// The updater deletes every document holding any of these identity texts before adding
		// this one, so the merged document takes their place.
		indexUpdater.addDocument(identityField, document, analyzer);
	}
}
