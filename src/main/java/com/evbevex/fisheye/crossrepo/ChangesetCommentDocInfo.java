/*
 * Maps a changeset comment to a Lucene document of type COMMENT, adding comment text, id and
 * author to the changeset fields set up by the parent class. The public constructor builds the
 * full document for indexing. ID_ONLY_CONVERTER reads only the stored comment id from a search hit
 * into a sparse instance built by the private constructor. commentIdfromSearchHit uses that
 * converter to turn hits back into comment ids.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

public class ChangesetCommentDocInfo extends AbstractChangesetDocInfo
{

    protected static final String CS_COMMENT = "cscomment";
    protected static final String CS_COMMENT_ID = "cscommentid";

    protected static final String CS_COMMENT_AUTHOR = "cscommentauthor";

    @FieldInfo
    private final Field changesetComment;
    @FieldInfo
    private final Field changesetCommentId;
    @FieldInfo
    private final Field changesetCommentAuthor;

    public ChangesetCommentDocInfo(final ChangesetCommentDoc csCommentDoc)
    {
        super(
                CrossRepoDocInfo.DocType.COMMENT,
                csCommentDoc.getChangesetDoc(),
                new Date(csCommentDoc.getTimestamp())
        );

        // Text and author are indexed but not stored, so they are searchable but cannot be read
        // back from a hit; only the id is stored, which the converter relies on.
        changesetComment = new Field(CS_COMMENT, csCommentDoc.getMessage(), Field.Store.NO, Field.Index.ANALYZED);
        // Left unanalyzed so the whole id stays a single term that getKeyTerm matches exactly.
        changesetCommentId = new Field(CS_COMMENT_ID, String.valueOf(csCommentDoc.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        changesetCommentAuthor = new Field(CS_COMMENT_AUTHOR, csCommentDoc.getAuthor(), Field.Store.NO, Field.Index.ANALYZED);
    }

    private ChangesetCommentDocInfo(Field changesetCommentId, Field changesetId, Field repository)
    {
        // Only the comment id is set and the other fields are null, so such an instance serves
        // getKeyTerm and getChangesetCommentId only.
        super(CrossRepoDocInfo.DocType.COMMENT, changesetId, repository, null, null, null, null, null);
        this.changesetCommentId = changesetCommentId;
        changesetCommentAuthor = null;
        changesetComment = null;
    }

    public static String commentIdfromSearchHit(final Searcher searcher, final ScoreDoc hit) throws IOException
    {
        return ID_ONLY_CONVERTER.convert(searcher, hit).getChangesetCommentId();
    }

    @Override
    public Term getKeyTerm()
    {
        return new Term(changesetCommentId.name(), changesetCommentId.stringValue());
    }

    @Override
    public Analyzer getAnalyzer()
    {
        return new FreeTextAnalyzer();
    }

    public String getChangesetCommentId()
    {
        return changesetCommentId.stringValue();
    }

    public static final DocConverter<ChangesetCommentDocInfo> ID_ONLY_CONVERTER = new DocConverter<ChangesetCommentDocInfo>()
    {
        // Loads only the comment id field instead of the whole stored document for each hit.
        private final FieldSelector SELECTOR = LuceneUtils.singleFieldSelector(CS_COMMENT_ID);

        public ChangesetCommentDocInfo convert(final Searcher searcher, final ScoreDoc hit) throws IOException
        {
            final Document doc = searcher.doc(hit.doc, SELECTOR);
            return new ChangesetCommentDocInfo(
                    doc.getField(CS_COMMENT_ID),
                    null,
                    null
            );
        }
    };
}
