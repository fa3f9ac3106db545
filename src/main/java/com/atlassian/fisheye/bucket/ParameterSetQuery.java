package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What line-count data to read: a path and branch (by default the root and the trunk-like
 * branches), the file extensions and authors to include (by default all), and how to break the
 * data down into series.
 */
public class ParameterSetQuery extends ParameterSet {
    static final String ALL_AUTHORS = "__ALL_AUTHORS__";
    static final String ALL_EXTENSIONS = "__ALL_EXTENSIONS__";

    private List<String> extensions;
    private List<String> authors;
    private BreakdownOption breakdown;

    public ParameterSetQuery() {
        this(Path.ROOT, null, null, null, BreakdownOption.NONE);
    }

    /**
     * @param extensions file extensions, with or without the dot; null or empty for all
     * @param authors    committer names; null or empty for all
     * @param breakdown  null for none
     */
    public ParameterSetQuery(Path path, String branch, Collection<String> extensions, Collection<String> authors, BreakdownOption breakdown) {
        super(path, branch);
        setExtensions(extensions);
        setAuthors(authors);
        setBreakdown(breakdown);
    }

    /** @return a copy that later changes to params do not reach */
    public static ParameterSetQuery immutableCopyOf(ParameterSetQuery params) {
        return new ParameterSetQuery(params.getPath(), params.getBranch(), params.extensions, params.authors, params.breakdown);
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Collection<String> extensions) {
        List<String> list = new ArrayList<String>();
        if (extensions != null) {
            for (String extension : extensions) {
                if (extension != null && extension.length() > 0) {
                    list.add(extension.startsWith(".") || extension.startsWith("__") ? extension : "." + extension);
                }
            }
        }
        this.extensions = list.isEmpty() ? Collections.singletonList(ALL_EXTENSIONS) : Collections.unmodifiableList(list);
    }

    public boolean isAllExtensions() {
        return extensions.contains(ALL_EXTENSIONS);
    }

    /** @return whether the data of all trunk-like branches is read */
    public boolean isTrunkLike() {
        return TRUNKLIKE_BRANCH.equals(getBranch());
    }

    /** Limits the query to one author. */
    public void setAuthor(String author) {
        setAuthors(Collections.singletonList(author));
    }

    /**
     * @return whether the author's stored rows are read; with no author chosen, only the
     *         "__ALL_AUTHORS__" total rows, which already hold every author's data
     */
    public boolean isTargetAuthor(String author) {
        return authors.contains(author);
    }

    public List<String> getAuthors() {
        return authors;
    }

    /** Authors are matched lower-cased, as they are stored. */
    public void setAuthors(Collection<String> authors) {
        List<String> list = new ArrayList<String>();
        if (authors != null) {
            for (String author : authors) {
                if (author != null && author.length() > 0) {
                    list.add(author.startsWith("__") ? author : author.toLowerCase(Locale.US));
                }
            }
        }
        this.authors = list.isEmpty() ? Collections.singletonList(ALL_AUTHORS) : Collections.unmodifiableList(list);
    }

    public boolean isAllAuthors() {
        return authors.contains(ALL_AUTHORS);
    }

    public BreakdownOption getBreakdown() {
        return breakdown;
    }

    public void setBreakdown(BreakdownOption breakdown) {
        this.breakdown = breakdown == null ? BreakdownOption.NONE : breakdown;
    }

    public boolean isNoBreakdown() {
        return breakdown == BreakdownOption.NONE;
    }

    /**
     * @return the name of the single series of an unbroken-down query: the path, with the
     *         extensions and authors it is limited to
     */
    public String getFormattedLabel() {
        StringBuilder label = new StringBuilder("/").append(getPath().getPath());
        if (!isAllExtensions()) {
            label.append(' ').append(extensions);
        }
        if (!isAllAuthors()) {
            label.append(' ').append(authors);
        }
        return label.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParameterSetQuery)) return false;
        ParameterSetQuery that = (ParameterSetQuery) o;
        return getPath().equals(that.getPath()) && getBranch().equals(that.getBranch()) && extensions.equals(that.extensions)
                && authors.equals(that.authors) && breakdown == that.breakdown;
    }

    public int hashCode() {
        int result = getPath().hashCode();
        result = 31 * result + getBranch().hashCode();
        result = 31 * result + extensions.hashCode();
        result = 31 * result + authors.hashCode();
        return 31 * result + breakdown.hashCode();
    }

    public String toString() {
        return getPath() + "@" + getBranch() + " " + extensions + " " + authors + " " + breakdown;
    }
}
