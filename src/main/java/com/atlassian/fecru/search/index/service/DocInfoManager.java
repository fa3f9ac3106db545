/*
 * Writes DocInfo objects into a Lucene index and reads hits back, over a writer and an optional
 * reader given by the caller. Indexing turns a DocInfo into a Document by reflection, gathering
 * every non-null @FieldInfo field from its class and superclasses, then checks that the key field
 * is present and untokenized. Searches run on an IndexSearcher built lazily over the current
 * reader. commit() commits the writer and swaps in a reopened reader, so writes show up in
 * searches only after it. With no reader, getSearcher returns null, so the search methods need
 * one.
 */
package com.atlassian.fecru.search.index.service;

import com.atlassian.fecru.search.index.model.DocInfo;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

/**
 * Light wrapper of lucene API to handle reader/ writer/ searcher.
 */
public final class DocInfoManager<D extends DocInfo> {

    private final IndexWriter writer;

    /**
     * Null when none was given and after closeReader; commit replaces it in place.
     */
    @Nullable
    private IndexReader reader;

    /* Created lazily from the reader and dropped whenever the reader is reopened or closed. */
    private IndexSearcher searcher;

    public DocInfoManager(IndexWriter writer, @Nullable IndexReader reader) {
        this.writer = writer;
        this.reader = reader;
    }

    private IndexSearcher getSearcher() {
        if (searcher == null && reader != null) {
            searcher = new IndexSearcher(reader);
        }
        return searcher;
    }

    /**
     * Update the existing docInfo in Lucene (i.e. documents with the same key term)
     *
     * @param infoDoc info about the document
     */
    public void updateDoc(D infoDoc) throws IOException {
        final Document doc = this.convertToDocument(infoDoc);
        // updateDocument deletes every document holding the key term and adds the new one; this is
        // why convertToDocument requires an untokenized key, since a tokenized key would not be
        // indexed as the exact term the delete looks for.
        writer.updateDocument(infoDoc.getKeyTerm(), doc, infoDoc.getAnalyzer());
    }

    /**
     * Creates a document from the given {@link DocInfo} and adds it to the index
     *
     * @param infoDoc The document to add to the index
     * @throws java.io.IOException If there is an error while adding to the index
     */
    public void addDoc(D infoDoc) throws IOException {
        final Document doc = convertToDocument(infoDoc);
        // Nothing is deleted here, so adding a DocInfo whose key already exists leaves two
        // documents with that key.
        writer.addDocument(doc, infoDoc.getAnalyzer());
    }

    /**
     * Finds the top documents that match the query, returning instances of {@code D}.
     */
    public Iterator<D> findDocs(Query query, DocConverter<D> converter) throws IOException {
        // Only the ten best hits are fetched, and each is logged with its score explanation before
        // conversion; the searcher field passed on is the one getSearcher has just set.
        final TopDocs results = getSearcher().search(query, 10);
        return new DocIterator<>(results, searcher, new ExplainingConverter<>(query, converter));
    }

    public <T> T findDoc(Query query, DocConverter<T> converter) throws IOException {
        final IndexSearcher searcher = getSearcher();
        // Gives the best hit converted, or null when nothing matches, with no explanation logged.
        final TopDocs results = searcher.search(query, 1);
        if (results.scoreDocs.length > 0) {
            return converter.convert(searcher, results.scoreDocs[0]);
        } else {
            return null;
        }
    }

    public int countDocs(Query query) throws IOException {
        return LuceneHelper.countMatchingDocuments(getSearcher(), query);
    }

    private Document convertToDocument(DocInfo infoDoc) {
        final Document doc = new Document();
        for (Fieldable field : this.extractFields(infoDoc)) {
            doc.add(field);
        }

        // getField returns the first field with the key term's name; a DocInfo whose key field was
        // null, and so skipped by extractFields, fails here.
        Field key = doc.getField(infoDoc.getKeyTerm().field());
        if (key == null) {
            throw new IllegalStateException("No key field for doc " + infoDoc);
        }
        if (key.isTokenized()) {
            throw new IllegalStateException("Document key should not be tokenized " + infoDoc);
        }
        return doc;
    }

    /**
     * Scans a class's ancestors for annotated fields in order to convert a {@link DocInfo} to a {@link Document}.
     */
    private List<Fieldable> extractFields(DocInfo infoDoc) {
        // The concrete class's fields come first, then each superclass up to but not including
        // Object; getDeclaredFields guarantees no order within a class, so the Document's field
        // order isn't fixed either.
        final List<java.lang.reflect.Field> allFields = new ArrayList<java.lang.reflect.Field>(Arrays.asList(infoDoc.getClass().getDeclaredFields()));
        Class superclass = infoDoc.getClass().getSuperclass();
        while (superclass != Object.class) {
            allFields.addAll(Arrays.asList(superclass.getDeclaredFields()));
            superclass = superclass.getSuperclass();
        }

        List<Fieldable> fieldables = new ArrayList<Fieldable>();
        for (int i = 0; i < allFields.size(); i++) {
            java.lang.reflect.Field field = allFields.get(i);
            try {
                Class<?> type = field.getType();
                field.setAccessible(true);
                if (!field.isAnnotationPresent(FieldInfo.class)) {
                    continue;
                }
                if (Fieldable.class.isAssignableFrom(type)) {
                    Fieldable fieldable = (Fieldable) field.get(infoDoc);
                    // Null fields are skipped, which is how a DocInfo built without a Reader ends
                    // up with no text field.
                    if (fieldable != null) {
                        fieldables.add(fieldable);
                    }
                } else if (Collection.class.isAssignableFrom(type)) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> list = (Collection<Object>) field.get(infoDoc);
                    // Each element of an annotated collection must be a Fieldable or the cast
                    // throws; null elements are skipped.
                    for (Object obj : list) {
                        Fieldable fieldable = (Fieldable) obj;
                        if (fieldable != null) {
                            fieldables.add(fieldable);
                        }
                    }
                } else {
                    Logs.APP_LOG.warn("Field " + field
                            + " annotated with @FieldInfo type unknown. Will not be added to doc.");
                }
            } catch (IllegalAccessException e) {
                // An access failure only logs and skips that field, so the document is built
                // without it.
                Logs.APP_LOG.warn(e.getMessage(), e);
            }
        }
        return fieldables;
    }

    public void commit() throws IOException {
        if (writer != null) {
            writer.commit();
        }
        if (reader != null) {
            // reopen returns the same instance when the index hasn't changed, so the old reader is
            // closed only when a new one came back; the cached searcher is dropped either way and
            // rebuilt on the next search.
            final IndexReader newReader = reader.reopen();
            if (newReader != reader) {
                reader.close();
            }
            reader = newReader;
            searcher = null;
        }
    }

    /**
     * Closes the IndexSearcher and IndexReader
     *
     * @throws IOException
     */
    public void closeReader() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }

        if (searcher != null) {
            searcher.close();
            searcher = null;
        }
    }
}
