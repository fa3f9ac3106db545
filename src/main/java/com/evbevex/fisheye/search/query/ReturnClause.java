/*
 * Holds the ordered list of columns a search query returns, and defines the column types that read
 * each value from a FileRevision. Each Field subclass overrides the accessor that matches its
 * Type, and asObject routes to that accessor, so callers can read a value generically or in typed
 * form. Aggregate fields wrap another field, build their column and display names from it, and
 * supply a ReturnFieldAggregator that combines values across revisions. toString writes the fields
 * back as comma-separated query text through each field's toQueryString.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.tags.MaybeReview;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.aggregation.ReturnFieldAggregator;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReturnClause {
    // Get rid of duplication in all of these names.  I think something like
    // declarative schema language might free up lots of duplication
    public static final String PATH_FIELD_NAME = "path";
    public static final String DIR_FIELD_NAME = "dir";
    public static final String AUTHOR_FIELD_NAME = "author";
    public static final String DATE_FIELD_NAME = "date";
    public static final String COMMENT_FIELD_NAME = "comment";
    public static final String CSID_FIELD_NAME = "csid";
    public static final String CHANGESET_COMMENT_FIELD_NAME = "changeset.comment";

    /**
     * Value kind of a column; each typed base class below fixes it in its constructor, and isInt
     * and isDate test it.
     */
    public enum Type {
        DATE,
        STRING,
        INTEGER,
        STRING_ARRAY,
        MAP_ARRAY,
        PATH
    }

    /**
     * One returned column: field is the query expression and never changes, while columnName
     * starts as the same string and changes only through setColumnName when an alias is given.
     */
    public static abstract class Field {
        private String columnName;
        private final String field, humanReadableField;
        private final Type type;

        protected Field(String expr, String humanReadableName, Type type) {
            // Both names hold the same String object until an alias is set;
            // AggregateField.getColumnName relies on that identity to tell whether an alias was
            // given.
            this.columnName = this.field = expr;
            this.humanReadableField = humanReadableName;
            this.type = type;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getHumanReadableColumnName() {
            return humanReadableField;
        }

        public String getField() {
            return this.field;
        }

        public Type getType() {
            return type;
        }

        public boolean isInt() { return getType() == Type.INTEGER; }

        public boolean isDate() { return getType() == Type.DATE; }

        /**
         * Typed accessors below return neutral defaults (null, 0, empty arrays or an empty list);
         * each typed subclass overrides the one matching its Type.
         */
        public Path asPath(FileRevision fi) { return null; }

        /**
         * Falls back to asObject's toString; a null value stays null rather than becoming the text
         * null.
         */
        public String asString(FileRevision fi) { Object o = asObject(fi); return o == null ? null : o.toString(); }

        /**
         * Display text equals the raw string unless a subclass offers another form, as the
         * revision and changeset fields do.
         */
        public String asDisplayString(FileRevision fi) { return asString(fi); }

        public long asDate(FileRevision fi) { return 0L; }

        public int asInt(FileRevision fi) { return 0; }

        public Date asDateValue(FileRevision fi) { return null; }

        public String[] asStringArray(FileRevision fi) { return new String[0]; }

        public Map[] asMapArray(FileRevision fi) { return new HashMap[0]; }

        public List asList(FileRevision fi) { return Collections.EMPTY_LIST; }

        public abstract Object asObject(FileRevision fi);

        /**
         * By default a column collapses to a single distinct value when rows are grouped; the date
         * and aggregate fields supply other aggregators.
         */
        public ReturnFieldAggregator getAggregator() {
            return new ReturnFieldAggregator.SingleDistinctValue(this);
        }

        /**
         * Writes the expression, plus an alias only when the column was renamed: path renamed to p
         * gives path as followed by p quoted through Clause.quoteString.
         */
        public void toQueryString(StringBuffer buf) {
            buf.append(field);
            if (!field.equals(columnName)) {
                buf.append(" as ");
                Clause.quoteString(columnName, buf);
            }
        }

        public String toString() {
            return getColumnName();
        }
    }

    public static abstract class PathTypeField extends Field {
        protected PathTypeField(String columnName, String humanReadableName) {
            super(columnName, humanReadableName, Type.PATH);
        }

        /**
         * Declared abstract again so every path field must supply asPath; asObject then returns
         * the Path itself.
         */
        public abstract Path asPath(FileRevision fi);

        public Object asObject(FileRevision fi) { return asPath(fi); }
    }

    public static abstract class StringTypeField extends Field {
        protected StringTypeField(String columnName, String humanReadableColumnName) {
            super(columnName, humanReadableColumnName, Type.STRING);
        }

        /**
         * Made abstract so Field.asString, which calls asObject, is always replaced here;
         * otherwise this asObject and that asString would call each other without end.
         */
        public abstract String asString(FileRevision fi);

        public Object asObject(FileRevision fi) { return asString(fi); }
    }

    public static abstract class StringArrayTypeField extends Field {
        protected StringArrayTypeField(String columnName, String humanReadableName) {
            super(columnName, humanReadableName, Type.STRING_ARRAY);
        }

        public abstract String[] asStringArray(FileRevision fi);

        public Object asObject(FileRevision fi) { return asStringArray(fi); }
    }

    public static abstract class MapArrayTypeField extends Field {
        protected MapArrayTypeField(String columnName, String humanReadableName) {
            super(columnName, humanReadableName, Type.MAP_ARRAY);
        }

        public abstract Map[] asMapArray(FileRevision fi);

        public Object asObject(FileRevision fi) { return asMapArray(fi); }
    }

    public abstract static class DateTypeField extends Field {
        protected DateTypeField(String columnName, String humanReadableName) {
            super(columnName, humanReadableName, Type.DATE);
        }

        public abstract long asDate(FileRevision fi);

        /**
         * asDate gives epoch milliseconds, which become a Date for asObject and ISO 8601 text for
         * asString.
         */
        public Date asDateValue(FileRevision fi) { return new Date(asDate(fi)); }

        public String asString(FileRevision fi) {
            return ISO8601DateHelper.toIsoDate(asDate(fi));
        }

        public Object asObject(FileRevision fi) { return asDateValue(fi); }
    }

    public static abstract class IntTypeField extends Field {
        protected IntTypeField(String columnName, String humanReadableName) {
            super(columnName, humanReadableName, Type.INTEGER);
        }

        public abstract int asInt(FileRevision fi);

        /**
         * The int is boxed to an Integer.
         */
        public Object asObject(FileRevision fi) { return asInt(fi); }
    }

    public static class PathField extends PathTypeField {
        public PathField() { super(PATH_FIELD_NAME, "Path"); }

        public Path asPath(FileRevision fi) { return fi.getPath(); }
    }

    public static class DirField extends PathTypeField {
        public DirField() { super(DIR_FIELD_NAME, "Directory"); }

        /**
         * Parent of the revision's path, which is its directory.
         */
        public Path asPath(FileRevision fi) { return fi.getPath().getParent(); }
    }

    public static class RevisionField extends StringTypeField {
        public RevisionField() { super("revision", "Revision"); }

        public String asString(FileRevision fi) { return fi.getRevision(); }

        /**
         * Queries and grouping use getRevision, while output can show the revision's display form.
         */
        public String asDisplayString(FileRevision fi) { return fi.getDisplayRevision(); }
    }

    public static class AncestorField extends StringTypeField {
        public AncestorField() { super("ancestor", "Ancestor"); }

        /**
         * Joins ancestor revisions with a comma and space, so ancestors 1.2 and 1.3 give 1.2, 1.3;
         * with no ancestors the result is null, not an empty string.
         */
        public String asString(FileRevision fi) {
            if (fi.getAncestors().isEmpty()) {
                return null;
            }
            StringBuilder buffer = new StringBuilder();
            String seperator = "";
            for (RevInfoKey ancestorKey : fi.getAncestors()) {
                buffer.append(seperator)
                        .append(ancestorKey.getRev());
                seperator = ", ";
            }
            return buffer.toString();
        }
    }

    public static class AuthorField extends StringTypeField {
        public AuthorField() { super(AUTHOR_FIELD_NAME, "Author"); }

        public String asString(FileRevision fi) { return fi.getAuthor(); }
    }

    public static class DateField extends DateTypeField {
        public DateField() { super(DATE_FIELD_NAME, "Date"); }

        public long asDate(FileRevision fi) { return fi.getDate(); }

        /**
         * When rows are grouped, the earliest date is kept through MinDate.
         */
        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.MinDate(this); }
    }

    public static class CommentField extends StringTypeField {
        public CommentField() { super(COMMENT_FIELD_NAME, "Comment"); }

        public String asString(FileRevision fi) { return fi.getComment(); }
    }

    public static class ChangeSetField extends StringTypeField {
        public ChangeSetField() { super(CSID_FIELD_NAME, "Changeset ID"); }

        public String asString(FileRevision fi) { return fi.getChangeSetId(); }

        @Override
        public String asDisplayString(FileRevision fi) { return fi.getDisplayCSID(); }

    }

    public static class ChangeSetCommentField extends StringTypeField {
        public ChangeSetCommentField() { super(CHANGESET_COMMENT_FIELD_NAME, "Changeset Comment"); }

        public String asString(FileRevision fi) {
            // changeset comments are not looked up; a fixed placeholder is returned
            return "comments FAIL";
        }

        @Override
        public String asDisplayString(FileRevision fi) { return asString(fi); }

    }

    public static class IsBinaryField extends StringTypeField {
        public IsBinaryField() {
            super("isBinary", "Is Binary");
        }

        /**
         * Boolean flags are rendered as the text true or false.
         */
        public String asString(FileRevision fi) {
            return String.valueOf(fi.isBinary());
        }

    }

    public static class IsDeletedField extends StringTypeField {
        public IsDeletedField() {
            super("isDeleted", "Is Deleted");
        }

        public String asString(FileRevision fi) {
            // The deleted flag is read from isDead on the revision.
            return String.valueOf(fi.isDead());
        }
    }

    public static class IsAddedField extends StringTypeField {
        public IsAddedField() {
            super("isAdded", "Is Added");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isAdded());
        }

    }

    public static class IsCopiedField extends StringTypeField {
        public IsCopiedField() {
            super("isCopied", "Is Copied");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isCopy());
        }

    }

    public static class IsMovedField extends StringTypeField {
        public IsMovedField() {
            super("isMoved", "Is Moved");
        }

        public String asString(FileRevision fi) {
            return String.valueOf(fi.isMove());
        }

    }

    public static class TotalLinesField extends IntTypeField {
        /**
         * Constructors of the line-count fields are protected, so they are built only from this
         * package or from subclasses.
         */
        protected TotalLinesField() { super("totalLines", "Total Lines"); }

        public int asInt(FileRevision fi) { return fi.getLineCount(); }
    }

    public static class LinesAddedField extends IntTypeField {
        protected LinesAddedField() { super("linesAdded", "Lines Added"); }

        public int asInt(FileRevision fi) { return fi.getLinesAdded(); }
    }

    public static class LinesRemovedField extends IntTypeField {
        protected LinesRemovedField() { super("linesRemoved", "Lines Removed"); }

        public int asInt(FileRevision fi) { return fi.getLinesRemoved(); }
    }

    public static class TagsField extends StringArrayTypeField {
        protected TagsField() { super("tags", "Tags"); }

        /**
         * Sorts the list from getTags into natural String order, then copies it into an array of
         * exactly its size.
         */
        public String[] asStringArray(FileRevision fi) {
            List<String> tagList = fi.getTags();
            Collections.sort(tagList);
            String[] tags = new String[tagList.size()];
            tagList.toArray(tags);
            return tags;
        }

    }

    public static class ReviewsField extends MapArrayTypeField {
        /**
         * The manager is fetched once when the field is built and reused for every revision.
         */
        private ReviewManager reviewManager = DefaultReviewManager.get();

        public ReviewsField() { super("reviews", "Reviews"); }

        /**
         * Looks up each review id attached to the revision, drops ids with no matching review, and
         * pairs each found review with the result of the view-permission check.
         */
        public List<MaybeReview> asReviewList(FileRevision fi) {
            List<Integer> rids = fi.getReviewIds();
            List<MaybeReview> result = new LinkedList<MaybeReview>();
            for (Integer rid : rids) {
                Review r = reviewManager.getReviewById(rid);
                if (r != null) {
                  result.add(new MaybeReview(r, ReviewUtil.canDoReviewAction(UserActionManager.ACTION_VIEW, r)));
                }
            }
            return result;
        }

        public List asList(FileRevision fi) {
            return asReviewList(fi);
        }

        /**
         * Builds one insertion-ordered map per review with keys id, title, description, state,
         * isDraft, isOpen and isClosed; a null title or description is stored as empty text and
         * the flags as true or false.
         */
        public Map[] asMapArray(FileRevision fi) {
            List<Map<String, String>> results = new ArrayList<Map<String, String>>();
            for (MaybeReview mr : asReviewList(fi)) {
                Map<String,String> values = new LinkedHashMap<String, String>();
                if (mr.getReview() != null) {
                    Review r = mr.getReview();
                    values.put("id", r.getPermaId());
                    values.put("title", r.getName() != null ? r.getName().trim() : "");
                    values.put("description", r.getDescription() != null ? r.getDescription().trim() : "");
                    State state = r.getState();
                    values.put("state", state.getName());
                    values.put("isDraft", state.isDraftMetaState() ? "true" : "false");
                    values.put("isOpen", state.isOpenMetaState() ? "true" : "false");
                    values.put("isClosed", state.isClosedMetaState() ? "true" : "false");
                }
                else {
                    // Without a review object only the id is exposed.
                    values.put("id", mr.getPermaId());
                }
                results.add(values);
            }
            return results.toArray(new Map[results.size()]);
        }

    }

    public static class P4JobsFixedField extends StringArrayTypeField {
        public P4JobsFixedField() { super("p4:jobsFixed", "Fixed Jobs"); }

        public String[] asStringArray(FileRevision fi) {
            // Only P4RevInfo revisions carry fixed jobs; any other revision gives an empty array.
            if (!(fi instanceof P4RevInfo)) return new String[0];
            P4RevInfo p4fi = (P4RevInfo)fi;
            String[] jobs = new String[p4fi.getFixedJobs().size()];
            p4fi.getFixedJobs().toArray(jobs);
            return jobs;
        }
    }

    /**
     * Integer column computed over a group of revisions from another field; that return field must
     * be set before names or query text are asked for, and asInt per revision is just 0 since the
     * real value comes from getAggregator.
     */
    public static abstract class AggregateField extends IntTypeField {
        private Field returnField;

        protected AggregateField(String expr, String humanReadableName) {
            super(expr, humanReadableName);
        }

        public int asInt(FileRevision fi) { return 0; }

        public Field getReferencedField() { return returnField; }

        public void setReturnField(Field returnField) { this.returnField = returnField; }

        public String getColumnName() {
            // An alias set through setColumnName wins; otherwise the name is the function name
            // followed by the return field's column name with its first letter capitalised.
            if (super.getColumnName() != getField()) return super.getColumnName();
            Preconditions.checkArgument(returnField != null);
            String rfn = returnField.getColumnName();
            Preconditions.checkArgument(rfn.length() > 0);
            // A one-letter return column is simply upper-cased, so sum over x gives sumX; an empty
            // name throws IllegalArgumentException.
            if (rfn.length() == 1) {
                return super.getColumnName() + rfn.toUpperCase();
            }
            // Example: sum over linesAdded gives sumLinesAdded.
            return super.getColumnName() + Character.toUpperCase(rfn.charAt(0)) +
                   rfn.substring(1);
        }

        public String getHumanReadableColumnName() {
            Preconditions.checkArgument(returnField != null);
            String humanColumnName = super.getHumanReadableColumnName();
            // Display names ending in an open parenthesis get it closed, so sum( with Lines Added
            // gives sum(Lines Added).
            if (humanColumnName.endsWith("("))
                return humanColumnName + returnField.getHumanReadableColumnName() + ")";
            else
                return humanColumnName + returnField.getHumanReadableColumnName();
        }

        /**
         * Query text is function(argument), e.g. sum(linesAdded); super.getColumnName is used so a
         * derived name such as sumLinesAdded is never written as an alias.
         */
        public void toQueryString(StringBuffer buf) {
            buf.append(getField());
            buf.append("(");
            appendReturnField(buf);
            buf.append(")");
            if (!getField().equals(super.getColumnName())) {
                buf.append(" as ");
                Clause.quoteString(super.getColumnName(), buf);
            }
        }

        protected void appendReturnField(StringBuffer buf) {
            // The revision field is written in plural form, so counting revisions renders as
            // count(revisions).
            if ("revision".equals(returnField.getField()))
                buf.append("revisions");
            else
                buf.append(returnField.getField());
        }

        public abstract ReturnFieldAggregator getAggregator();
    }

    public static class SumField extends AggregateField {
        protected SumField() {
            super("sum", "sum(");
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.Sum(this); }
    }

    public static class AverageField extends AggregateField {
        protected AverageField() {
            super("average", "average(");
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.Average(this); }
    }

    public static class MaxField extends AggregateField {
        protected MaxField() {
            super("max", "max(");
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.Max(this); }
    }

    public static class MinField extends AggregateField {
        protected MinField() {
            super("min", "min(");
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.Min(this); }
    }

    public static abstract class CountField extends AggregateField {
        private final boolean isDistinct;
        
        /**
         * Count fields get their return field at construction, so their names and query text work
         * without a later setReturnField.
         */
        protected CountField(Field returnField, boolean isDistinct) {
            super("count", "count(");
            setReturnField(returnField);
            this.isDistinct =  isDistinct;
        }

        public boolean isDistinct() { return isDistinct; }

        protected void appendReturnField(StringBuffer buf) {
            // A distinct count over the author field renders as count(distinct author).
            if (isDistinct) buf.append("distinct ");
            super.appendReturnField(buf);
        }
    }

    public static class CountRevisionsField extends CountField {
        public CountRevisionsField() {
            super(new RevisionField(), false);
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.Counter(this); }
    }

    public static class CountBooleansField extends CountField {
        public CountBooleansField(Field returnField) {
            super(returnField, false);
        }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.TrueCounter(this); }
    }

    public static class CountDistinctField extends CountField {
        public CountDistinctField(Field returnField) { super(returnField, true); }

        public ReturnFieldAggregator getAggregator() { return new ReturnFieldAggregator.DistinctCounter(this); }
    }

    /**
     * Kept in insertion order; getField(i) and the rendered query text both follow that order.
     */
    private final List<Field> fields = new ArrayList<Field>();

    public void addField(Field f) { fields.add(f); }

    public int numFields() { return fields.size(); }

    public Iterable<Field> getFields() { return fields; }

    public Field getField(int i) { return fields.get(i); }

    public boolean hasAggregates() {
        // True as soon as any field is an aggregate; an empty clause gives false.
        for (Field field : fields)
            if (field instanceof AggregateField) return true;
        return false;
    }

    public void toString(StringBuffer buf) {
        // The separator is empty before the first field and a comma plus space afterwards, so
        // three fields render as a, b, c with no trailing comma.
        String sep = "";
        for (Field field : fields) {
            buf.append(sep);
            field.toQueryString(buf);
            sep = ", ";
        }
    }
}
