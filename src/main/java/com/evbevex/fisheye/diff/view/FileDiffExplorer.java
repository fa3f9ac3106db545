/*
 * Builds a diff of two revisions of a repository file: buildDiffExplorer reads each revision's
 * text from the revision cache, splits it into lines, records the repository name, the old file
 * name and both paths and revisions, and hands everything to the base class, which computes the
 * diff as it is constructed.
 */
package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.diff.DiffHelper;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;
import java.util.List;

/**
 * The diff of two revisions of a file in a repository.
 */
public class FileDiffExplorer extends DiffExplorer {

    /**
     * Private, so instances come only from buildDiffExplorer.
     */
    private FileDiffExplorer(List<String> fromLines, List<String> toLines, DiffInfo diffInfo, DiffOpts diffOpts) {
        super(fromLines, toLines, diffInfo, diffOpts);
    }

    /**
     * Reads both revisions' text from the repository's cache and diffs them.
     *
     * @param kopt keyword expansion to apply (CVS), or null
     */
    public static FileDiffExplorer buildDiffExplorer(RevisionCache contentsSource, FileRevision r1, FileRevision r2,
                                                     DiffOpts diffOpts, String kopt) throws IOException {
        try {
            IndexedLineReader from = contentsSource.getUnicodeTextRevision(r1, kopt, null);
            IndexedLineReader to = contentsSource.getUnicodeTextRevision(r2, kopt, null);
            // The file name comes from the old revision's path; the new revision's path is kept
            // only as the to path.
            DiffInfo info = new DiffInfo(contentsSource.getRepositoryName(), r1.getPath().getName(),
                    r1.getPath().getPath(), r1.getRevision(), r2.getPath().getPath(), r2.getRevision());
            return new FileDiffExplorer(DiffHelper.readLines(from), DiffHelper.readLines(to), info, diffOpts);
        } catch (DbException e) {
            // Database failures are rethrown as IOException with the message and cause kept, so
            // callers handle one checked exception type.
            throw new IOException("Could not read revisions to diff: " + e.getMessage(), e);
        }
    }
}
