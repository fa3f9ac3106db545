package com.atlassian.fecru.search.index.model;

import com.evbevex.fisheye.Path;

import java.util.Date;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * A document of a per-repository index about one file revision: the directory (split into its
 * components by the path analyzer), the file name, the changeset id, the revision id (which joins
 * hits back to the revisions), the time in milliseconds and in hours, and for CVS the file
 * revision. The revision id is the document's key.
 */
public abstract class RevisionDocInfo implements DocInfo {
    public static final String FLD_DOCTYPE = "doctype";
    public static final String FLD_PATH = "path_0";
    public static final String FLD_FILENAME = "filename_0";
    public static final String FLD_CSID = "csid_0";
    public static final String FLD_REVID = "revid";
    public static final String FLD_TIMESTAMP = "timestamp";
    public static final String FLD_LAST_MODIFIED = "lastModified";
    public static final String FLD_CVS_FILE_REVISION = "cvsfilerevision";

    private final Path path;
    private final String csid;
    private final int revId;
    private final long timestamp;
    private final String cvsFileRevision;

    @FieldInfo
    private final Field doctype;
    @FieldInfo
    private final Field dirPath;
    @FieldInfo
    private final Field filename;
    @FieldInfo
    private final Field csidField;
    @FieldInfo
    private final Field revIdField;
    @FieldInfo
    private final Field timestampField;
    @FieldInfo
    private final NumericField lastModified;
    @FieldInfo
    private final Field cvsFileRevisionField;

    /**
     * @param csid            the changeset id
     * @param revId           the revision id in the repository's cache
     * @param timestamp       the revision's time in milliseconds
     * @param lastModifiedHrs the same time in hours
     * @param cvsFileRevision the CVS file revision, or null
     */
    protected RevisionDocInfo(Path path, String csid, int revId, long timestamp, int lastModifiedHrs, String cvsFileRevision) {
        this.path = path;
        this.csid = csid;
        this.revId = revId;
        this.timestamp = timestamp;
        this.cvsFileRevision = cvsFileRevision;

        doctype = new Field(FLD_DOCTYPE, getDoctype(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
        dirPath = new Field(FLD_PATH, getDirPath(), Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        filename = new Field(FLD_FILENAME, path.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        csidField = csid == null ? null : new Field(FLD_CSID, csid, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        revIdField = new Field(FLD_REVID, Integer.toString(revId), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        timestampField = new Field(FLD_TIMESTAMP, Long.toString(timestamp), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        lastModified = new NumericField(FLD_LAST_MODIFIED, Field.Store.NO, true);
        lastModified.setIntValue(lastModifiedHrs);
        cvsFileRevisionField = cvsFileRevision == null ? null
                : new Field(FLD_CVS_FILE_REVISION, cvsFileRevision, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    /** @return the name of the kind of document (one per index) */
    protected abstract String getDoctype();

    public Term getKeyTerm() {
        return new Term(FLD_REVID, Integer.toString(revId));
    }

    public Path getPath() {
        return path;
    }

    public String getFilename() {
        return path.getName();
    }

    /** @return the directory of the file, "" at the top of the repository */
    public String getDirPath() {
        Path parent = path.getParent();
        return parent == null ? "" : parent.getPath();
    }

    public String getCsid() {
        return csid;
    }

    public String getRevId() {
        return Integer.toString(revId);
    }

    /** @return the revision's time, or null when unknown */
    public Date getTimestamp() {
        return timestamp < 0 ? null : new Date(timestamp);
    }

    public String getCvsFileRevision() {
        return cvsFileRevision;
    }

    /** @return the sort putting the newest revisions first */
    public static Sort getDateSort() {
        return new Sort(new SortField(FLD_TIMESTAMP, SortField.LONG, true));
    }
}
