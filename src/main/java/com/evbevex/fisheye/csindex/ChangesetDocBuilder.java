/*
 * Builds one Lucene Document for a changeset, or for a comment made on a changeset, together with
 * the Term that identifies it. The constructor sets the document type first, then adds shared
 * changeset fields and date fields, and for changesets also collects path data. That path data
 * goes into the document only on the first build() call. build() returns the same Document
 * instance each time, so fields added by addCustomField land in it before or after build.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ChangeSet;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;

/**
 * helper class builds lucene docs for changesets.
 */
public class ChangesetDocBuilder {

    /**
     * Names this document by the comment id for comment documents, or by the cross-repo id for
     * changeset documents.
     */
    private final Term indexTerm;

    public static final String DOCTYPE = "doctype";
    public static final String REP = "rep";
    public static final String CSID = "csid";
    public static final String CROSSREPO_ID = "crossid";
    public static final String AUTHOR = "author";
    public static final String COMMENT = "comment";
    public static final String FILE_EXTENSION = "xtn";
    public static final String BRANCH = "branch";
    /**
     * FILE_NAME and FILENAME both name the same "name" field.
     */
    public static final String FILE_NAME = "name";
    public static final String PATH_COMPONENTS = "pathcomponents";
    public static final String FILENAME = "name";
    public static final String PARENT_DIR = "parentdir";
    public static final String PATH = "path";
    public static final String P4_JOB = "p4.job";
    public static final String DATE_DAY_OF_MONTH = "dDay";
    public static final String DATE_DAY_OF_WEEK = "dDayOfWeek";
    public static final String DATE_HOUR_OF_DAY = "dHourOfDay";
    public static final String DATE_YEAR_WEEK = "dYearWeek";
    public static final String DATE_YEAR_MONTH = "dYearMonth";
    public static final String FIRST_INDEXED_TIMESTAMP = "indexTimestamp";
    public static final String CS_COMMENT = "cscomment";
    public static final String CS_COMMENT_ID = "cscommentid";
    public static final String CS_COMMENT_AUTHOR = "cscommentauthor";

    /**
     * The id string, not the constant name, is what goes into the doctype field.
     */
    public enum DocType {
        CHANGESET("1"), COMMENT("2");
        private String id;

        DocType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final Document doc = new Document();
    /**
     * Filled by addPath and written into doc only by build(); being sets, they drop values
     * repeated across a changeset's paths.
     */
    private final Set<Path> parentpaths = new HashSet<Path>();
    private final Set<Path> ancestorpaths = new HashSet<Path>();
    private final Set<String> names = new HashSet<String>();
    private final Set<String> xtns = new HashSet<String>();
    private final DocType type;
    /**
     * Guards build() so the set-derived fields are appended only once.
     */
    private boolean built = false;

    /**
     * Builds a document for a comment made on a changeset.
     */
    public ChangesetDocBuilder(ChangeSet csInfo, ChangesetComment csComment, ChangesetIndexDateFormatter formatter) {
        // type is assigned before the helper calls because buildCommonFields writes type.id and
        // buildDateFields branches on it.
        type = DocType.COMMENT;
        buildCommonFields(csInfo);
        // A comment document is dated by the comment's updated time, not the changeset's, and gets
        // only the dTimeMillis date field.
        buildDateFields(csComment.getUpdatedDateTime(), formatter);
        // Comment documents collect no paths, so build() adds nothing further to them.
        doc.add(new Field(CS_COMMENT, csComment.getMessage(), Field.Store.NO, Field.Index.ANALYZED));
        doc.add(new Field(CS_COMMENT_ID, String.valueOf(csComment.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field(CS_COMMENT_AUTHOR, csComment.getUser().getUsername(), Field.Store.NO, Field.Index.ANALYZED));
        indexTerm = new Term(CS_COMMENT_ID, String.valueOf(csComment.getId()));
    }

    public ChangesetDocBuilder(ChangeSet csInfo, ChangesetIndexDateFormatter formatter) {
        this(csInfo, formatter, false);
    }

    public ChangesetDocBuilder(ChangeSet csInfo, ChangesetIndexDateFormatter formatter, boolean isUpdate) {
        type = DocType.CHANGESET;
        buildCommonFields(csInfo);
        buildDateFields(csInfo.getDate(), formatter);
        buildPathFields(csInfo);
        // Indexed but unstored numeric time of first indexing: the current time for a fresh
        // document, 0 when isUpdate is set.
        doc.add(new NumericField(FIRST_INDEXED_TIMESTAMP, Field.Store.NO, true).setLongValue(isUpdate ? 0 : System.currentTimeMillis()));
        indexTerm = new Term(CROSSREPO_ID, csInfo.getCrossRepoId());
    }

    public Term getIndexTerm() {
        return indexTerm;
    }

    private void buildCommonFields(ChangeSet csInfo) {
        String author = csInfo.getAuthor();
        // A null author is indexed as no_author. Author, branch and job values are lowercased with
        // Locale.US, so the terms do not depend on the default locale.
        if (author == null) author = "no_author";

        doc.add(new Field(DOCTYPE, type.id, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));

        doc.add(new Field(REP, csInfo.getRepName(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field(CSID, csInfo.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field(CROSSREPO_ID, csInfo.getCrossRepoId(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field(AUTHOR, author.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field(COMMENT, csInfo.getComment(), Field.Store.NO, Field.Index.ANALYZED));
        // Only Perforce changesets contribute p4.job terms, one per fix.
        if (csInfo instanceof P4ChangeSet) {
            P4ChangeSet p4cs = (P4ChangeSet) csInfo;
            for (String fix : p4cs.getFixes()) {
                doc.add(new Field(P4_JOB, fix.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
        }
        for (String branch : csInfo.getBranches()) {
            doc.add(new Field(BRANCH, branch.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }

    public void addCustomField(Field field) {
        doc.add(field);
    }

    private void addPath(Path p) {
        // Every collected path gets its exact term here, while parent, name and extension are
        // gathered only for non-root paths.
        doc.add(new Field("path", p.getPath(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        if (!p.isRoot()) {
            parentpaths.add(p.getParent());
            String name = p.getName();
            names.add(name);
            String ext = p.getExtension();
            if (ext != null) xtns.add(ext);
        }
        // Records the path and each ancestor for PATH_COMPONENTS, stopping at the first one
        // already present, since its own ancestors were added with it. Example: after a/b/c.txt
        // adds itself, a/b, a and any further parents, a/b/d.txt adds itself and stops at a/b.
        while (p != null) {
            if (!ancestorpaths.add(p)) return;
            p = p.getParent();
        }
    }

    private void buildPathFields(ChangeSet changeset) {
        int count = 0;
        for (Path path : changeset.getPaths()) {
            count++;
            // Indexes at most CHANGESET_PATHS_LIMIT paths. With a limit of 3, the fourth path logs
            // the truncation and ends the loop, so later paths get no path terms.
            if (count > FishEyeSysProps.CHANGESET_PATHS_LIMIT) {
                Logs.APP_LOG.info("Changeset " + changeset.getDisplayId() + ": indexed paths truncated at " + FishEyeSysProps.CHANGESET_PATHS_LIMIT);
                break;
            }
            addPath(path);
        }
    }

    public Document build() throws DbException {
        // Names and extensions are lowercased here, not when collected; later calls skip straight
        // to returning doc.
        if (!built) {
            for (Path ancestorpath : ancestorpaths) {
                doc.add(new Field(PATH_COMPONENTS, ancestorpath.getPath(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            for (Path parentpath : parentpaths) {
                doc.add(new Field(PARENT_DIR, parentpath.getPath(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            for (String name : names) {
                doc.add(new Field(FILENAME, name.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            for (String xtn : xtns) {
                doc.add(new Field(FILE_EXTENSION, xtn.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            built = true;
        }
        return doc;
    }

    private void buildDateFields(long ts, ChangesetIndexDateFormatter formatter) {
        Date date = new Date(ts);
        // Every document gets this timestamp field; the calendar breakdowns below are added for
        // changeset documents only.
        doc.add(new Field("dTimeMillis", formatter.formatTimestamp(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        if (type == DocType.CHANGESET) {
            doc.add(new Field(DATE_DAY_OF_MONTH, formatter.formatDayOfMonth(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(DATE_YEAR_MONTH, formatter.formatYearMonth(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(DATE_YEAR_WEEK, ChangesetIndexDateFormatter.formatYearWeek(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(DATE_DAY_OF_WEEK, formatter.formatDayOfWeek(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(DATE_HOUR_OF_DAY, formatter.formatHourOfDay(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }
}
