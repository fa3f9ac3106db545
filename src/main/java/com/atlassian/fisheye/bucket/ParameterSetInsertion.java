/*
 * Carries one file revision's data for the bucket insertion path: the path and branch held by
 * ParameterSet, the bucket number, sub-branch id, revision count, trunk-like flag and a line count
 * map keyed by author. Author names and the extension are normalized in the constructors, so
 * InfinityDBConnector can compare them and use them as keys directly.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Data about the file and the revision to be inserted, including the linecount per author.
 */
public class ParameterSetInsertion extends ParameterSet
{
    /**
     * These author names count as missing, and checkAuthor maps them, as well as null, to
     * "__NO_AUTHOR__".
     */
    private static final List<String> NO_AUTHOR_SYNONYMS = Arrays.asList("", "no_author");

    private final SumMap<String> linecountByAuthor;
    private int numRevisions;
    private final int bucket;
    private final boolean isTrunklike;
    private final String extension;
    private final String commitAuthor;
    private long subBranchId;

    public ParameterSetInsertion(Path path, String branch, int bucket, SumMap<String> linecountByAuthor, String commitAuthor, int numRevisions, boolean isTrunklike, long subBranchId)
    {
        super(path, branch);
        extension = getExtension(path);
        this.linecountByAuthor = checkAuthors(linecountByAuthor);
        this.numRevisions = numRevisions;
        this.bucket = bucket;
        this.isTrunklike = isTrunklike;
        this.commitAuthor = checkAuthor(commitAuthor);
        this.subBranchId = subBranchId;
    }

    public ParameterSetInsertion(Path path, String branch, int bucket, int linecount, int numRevisions, String commitAuthor, boolean isTrunklike, long subBranchId)
    {
        super(path, branch);
        this.numRevisions = numRevisions;
        this.bucket = bucket;
        this.isTrunklike = isTrunklike;
        extension = getExtension(path);
        this.commitAuthor = checkAuthor(commitAuthor);
        // With a single line count, the whole count is credited to the normalized commit author.
        linecountByAuthor = SumMap.getInstance(this.commitAuthor, linecount);
        this.subBranchId = subBranchId;
    }

    private static String getExtension(Path path)
    {
        // A path with no extension gets the marker. Otherwise a dot is added in front, for example
        // "java" becomes ".java", which is the form used in stored keys.
        String extn = path.getExtension();
        if (extn == null)
            extn = "__NO_EXTENSION__";
        else
            extn = "." + extn;
        return extn;
    }

    private SumMap<String> checkAuthors(SumMap<String> linecountByAuthor)
    {
        // The map is rebuilt with normalized names, so "Alice" with 3 and "alice" with 4 both
        // become "alice" and reach addValue under that one key.
        SumMap<String> linecountByAuthorChecked = SumMap.getInstance("");
        for (Object2IntMap.Entry<String> e : linecountByAuthor.object2IntEntrySet())
        {
            String correctedName = checkAuthor(e.getKey());
            linecountByAuthorChecked.addValue(correctedName, e.getIntValue());
        }
        return linecountByAuthorChecked;
    }

    public String checkAuthor(String commitAuthor)
    {
        // The synonym check runs before lower-casing. A fixed US locale gives the same result
        // whatever the default locale, so "Bob" always becomes "bob".
        return getNoAuthorSynonyms().contains(commitAuthor) || commitAuthor == null ? "__NO_AUTHOR__" : commitAuthor.toLowerCase(Locale.US);
    }

    @Override
    public String toString()
    {
        return getBucket() + "-" + getSubBranchId() + " linecountByAuthor " + getLinecountByAuthor() + ", numRevisions " + getNumRevisions();
    }

    public SumMap<String> getLinecountByAuthor()
    {
        return linecountByAuthor;
    }

    public int getNumRevisions()
    {
        return numRevisions;
    }

    public int getBucket()
    {
        return bucket;
    }

    public boolean isTrunklike()
    {
        return isTrunklike;
    }

    public static List<String> getNoAuthorSynonyms()
    {
        return NO_AUTHOR_SYNONYMS;
    }

    public String getExtension()
    {
        return extension;
    }

    public String getCommitAuthor()
    {
        return commitAuthor;
    }

    public long getSubBranchId()
    {
        return subBranchId;
    }

    public void setSubBranchId(long subBranchId)
    {
        // The sub-branch id and the revision count are the only values that can change after
        // construction.
        this.subBranchId = subBranchId;
    }

    public void setNumRevisions(int numRevisions)
    {
        this.numRevisions = numRevisions;
    }
}
