/*
 * Builds the Lucene fields shared by changeset documents in the cross-repository index, and reads
 * their values back. The ChangesetDoc constructor turns the document into fields through the
 * private static make methods, then hands them to the field-based constructor. That constructor
 * stores them and derives two time fields from the event date. The getters unwrap stored string
 * values, and those marked nullable return null when their field is absent.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.index.model.FieldInfo;
import com.evbevex.fisheye.csindex.ChangesetIndexDateFormatter;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public abstract class AbstractChangesetDocInfo extends CrossRepoDocInfo {

    protected final static ChangesetIndexDateFormatter dateFormatter = new ChangesetIndexDateFormatter();

    protected static final String CSID = "csid";
    public static final String AUTHOR = "author";
    protected static final String COMMENT = "comment";
    protected static final String FILE_EXTENSION = "xtn";
    protected static final String BRANCH = "branch";
    protected static final String FILE_NAME = "name";
    protected static final String PATH_COMPONENTS = "pathcomponents";
    protected static final String PARENT_DIR = "parentdir";
    protected static final String PATH = "path";
    protected static final String P4_JOB = "p4.job";

    @FieldInfo
    protected final Field changesetId;
    @FieldInfo
    protected final Field commitMessage;
    @FieldInfo
    protected final Field author;
    @FieldInfo
    protected final List<Field> p4Jobs;
    @FieldInfo
    protected final List<Field> branches;
    @FieldInfo
    protected final Field timestampMs;

    @FieldInfo
    protected final NumericField lastUpdateHrs;

    protected AbstractChangesetDocInfo(DocType docType,
                                   Field changesetId,
                                   Field repository,
                                   Field commitMessage,
                                   Field author,
                                   Date eventDate,
                                   List<Field> p4Jobs,
                                   List<Field> branches) {
        super(docType, repository);
        this.changesetId = changesetId;
        this.commitMessage = commitMessage;
        this.author = author;
        this.p4Jobs = p4Jobs;
        this.branches = branches;

        // Both time fields stay null when eventDate is null, so getTimestamp then returns null.
        // Otherwise the formatted timestamp is stored and indexed as one untokenized term without
        // norms.
        this.timestampMs = (null == eventDate ? null : new Field("dTimeMillis", dateFormatter.formatTimestamp(eventDate), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        this.lastUpdateHrs = null == eventDate ? null : LuceneHelper.lastModifiedField(eventDate);
    }

    protected AbstractChangesetDocInfo(DocType docType,
                                   ChangesetDoc csDoc,
                                   Date eventDate) {
        this(docType,
            makeCsIdField(csDoc),
            makeRepositoryField(csDoc.getRepName()),
            makeCommitMessageField(csDoc),
            makeAuthorField(csDoc),
            eventDate,
            makeP4JobsField(csDoc),
            makeBranchesField(csDoc));

    }

    /**
     * Builds one unstored, untokenized field per branch name, lower-cased with Locale.US so
     * lookups match regardless of case or the default locale; for example "Release-1" is indexed
     * as "release-1". A changeset with no branches yields an empty immutable list.
     */
    private static List<Field> makeBranchesField(ChangesetDoc csDoc) {
        ImmutableList.Builder<Field> branches = ImmutableList.builder();
        for (String branch : csDoc.getBranches()) {
            branches.add(new Field(BRANCH, branch.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        return branches.build();
    }

    private static List<Field> makeP4JobsField(ChangesetDoc csDoc) {
        ImmutableList.Builder<Field> p4jobs = ImmutableList.builder();
        // Each P4 fix becomes its own lower-cased, untokenized field named "p4.job", the same name
        // as P4_JOB, so one changeset can match several job terms.
        for (String fix : csDoc.getP4Fixes()) {
            p4jobs.add(new Field("p4.job", fix.toLowerCase(Locale.US), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        return p4jobs.build();
    }

    private static Field makeAuthorField(ChangesetDoc csDoc) {
        // A null author is replaced with the "no_author" placeholder before lower-casing, so this
        // path never produces a null author field and toLowerCase is never called on null.
        String changesetAuthor = csDoc.getAuthor() == null ? "no_author" : csDoc.getAuthor();
        return new Field(AUTHOR, changesetAuthor.toLowerCase(Locale.US), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    private static Field makeCommitMessageField(final ChangesetDoc csDoc) {
        // Only the commit message is ANALYZED, so it is tokenized for free-text search while the
        // id, author, branch and job fields match only as exact whole terms.
        return new Field(COMMENT, csDoc.getComment(), Field.Store.YES, Field.Index.ANALYZED);
    }

    private static Field makeCsIdField(ChangesetDoc csDoc) {
        return new Field(CSID, csDoc.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    @Override
    public String getRepository() {
        return repository.stringValue();
    }

    public String getChangesetId() {
        return changesetId.stringValue();
    }

    @Nullable
    public String getAuthor() {
        // The author field can be null only when a null is passed straight to the field-based
        // constructor; the ChangesetDoc path always supplies one.
        return author == null ? null : author.stringValue();
    }

    @Nullable
    public String getCommitMessage() {
        return commitMessage == null ? null : commitMessage.stringValue();
    }

    @Nullable
    public Date getTimestamp() {
        return timestampMs == null ? null : LuceneHelper.parseDate(timestampMs.stringValue());
    }

}
