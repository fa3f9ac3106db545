package com.evbevex.fisheye.diff;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.diff.view.DiffExplorer;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.util.Disposer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diffs texts line by line (Myers' algorithm), and the revisions of a review item.
 */
public final class DiffHelper {
    /**
     * Past this many differences the rest of the two texts is taken as one change, so that two
     * unrelated large files do not take quadratic time and memory.
     */
    private static final int MAX_EDIT_DISTANCE = 4000;

    private DiffHelper() {
    }

    /**
     * Diffs two revisions of a review item, read through the content manager (so stored content is
     * used where there is some). A null from revision diffs against an empty file; the same
     * revision on both sides gives the whole file, whatever the context.
     *
     * @return the diff, or null when a revision has no text (binary or oversize)
     */
    public static DiffExplorer getDiffExp(ContentManager contentManager, Source source, FileRevisionExtraInfo frx,
                                          CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts,
                                          DiffOpts diffOpts, int context) throws Exception {
        Disposer disposer = Disposer.threadInstance();
        Project project = frx == null || frx.getReview() == null ? null : frx.getReview().getProject();
        IndexedLineReader to = contentManager.getContents(source, project, toFr, disposer, keywordOpts);
        if (to == null) {
            return null;
        }
        List<String> fromLines = Collections.emptyList();
        if (fromFr != null) {
            IndexedLineReader from = contentManager.getContents(source, project, fromFr, disposer, keywordOpts);
            if (from == null) {
                return null;
            }
            fromLines = readLines(from);
        }
        DiffInfo info = new DiffInfo(source.getName(),
                fromFr == null ? null : fromFr.getFileName(),
                fromFr == null ? null : fromFr.getPath(),
                fromFr == null ? null : fromFr.getRevision(),
                toFr.getPath(),
                toFr.getRevision());
        DiffExplorer explorer = new DiffExplorer(fromLines, readLines(to), info, diffOpts);
        // a revision against itself is the whole-file view: every line is shown
        explorer.setContextLines(toFr.equals(fromFr) ? -1 : context);
        return explorer;
    }

    /**
     * @return the changes between two revisions of a review item, or null when a revision has no
     *         text
     */
    public static HunkList getHunkList(ContentManager contentManager, Source source, FileRevisionExtraInfo frx,
                                       CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts,
                                       DiffOpts diffOpts, int context) throws Exception {
        DiffExplorer explorer = getDiffExp(contentManager, source, frx, fromFr, toFr, keywordOpts, diffOpts, context);
        return explorer == null ? null : explorer.getHunkList();
    }

    /**
     * Diffs the whole texts of two readers (which may be the same reader).
     */
    public static DiffExplorer diffReaders(IndexedLineReader from, IndexedLineReader to, DiffInfo diffInfo, DiffOpts diffOpts)
            throws IOException {
        return new DiffExplorer(readLines(from), readLines(to), diffInfo, diffOpts);
    }

    /**
     * @return all lines of the reader's text, each with its terminator
     */
    public static List<String> readLines(IndexedLineReader reader) throws IOException {
        reader.scanRestOfFile();
        CharSequence text = reader.getCharSequence();
        List<String> lines = new ArrayList<String>();
        int start = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                lines.add(text.subSequence(start, i + 1).toString());
                start = i + 1;
            }
        }
        if (start < n) {
            lines.add(text.subSequence(start, n).toString());
        }
        return lines;
    }

    /**
     * Diffs two lists of lines.
     *
     * @return consecutive blocks covering all lines of both: unchanged runs and changes; a change
     *         of blank lines only is marked ignored when the options ignore blank lines
     */
    public static List<SectionView.Block> diff(List<String> fromLines, List<String> toLines, DiffOpts opts) {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        int[] a = keys(fromLines, opts, ids);
        int[] b = keys(toLines, opts, ids);
        int[] aMatch = match(a, b);
        boolean[] bMatched = new boolean[b.length];
        for (int j : aMatch) {
            if (j >= 0) {
                bMatched[j] = true;
            }
        }

        List<SectionView.Block> blocks = new ArrayList<SectionView.Block>();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            int i0 = i;
            int j0 = j;
            if (i < a.length && aMatch[i] == j) {
                while (i < a.length && j < b.length && aMatch[i] == j) {
                    i++;
                    j++;
                }
                blocks.add(new SectionView.Block(false, false, i0, fromLines.subList(i0, i), j0, toLines.subList(j0, j)));
            } else {
                while (i < a.length && aMatch[i] < 0) {
                    i++;
                }
                while (j < b.length && !bMatched[j]) {
                    j++;
                }
                List<String> removed = fromLines.subList(i0, i);
                List<String> added = toLines.subList(j0, j);
                boolean ignored = opts.isIgnoreBlankLines() && allBlank(removed) && allBlank(added);
                blocks.add(new SectionView.Block(true, ignored, i0, removed, j0, added));
            }
        }
        return blocks;
    }

    private static boolean allBlank(List<String> lines) {
        for (String line : lines) {
            if (line.trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives each distinct line (as compared under the options) a number.
     */
    private static int[] keys(List<String> lines, DiffOpts opts, Map<String, Integer> ids) {
        int[] keys = new int[lines.size()];
        for (int i = 0; i < keys.length; i++) {
            String key = compareForm(lines.get(i), opts.getWhitespaceOpts());
            Integer id = ids.get(key);
            if (id == null) {
                id = ids.size();
                ids.put(key, id);
            }
            keys[i] = id;
        }
        return keys;
    }

    /**
     * The line as compared: without its terminator; without any whitespace (-w), or with runs of
     * whitespace as one space and none at the end (-b).
     */
    static String compareForm(String line, DiffOpts.WhitespaceOpts ws) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
            end--;
        }
        String s = line.substring(0, end);
        switch (ws) {
            case IgnoreAll:
                return s.replaceAll("\\s+", "");
            case IgnoreSignificant:
                return s.replaceAll("\\s+", " ").replaceAll(" $", "");
            default:
                return s;
        }
    }

    /**
     * @return for each element of a, the index of the element of b it is matched with in a
     *         longest common subsequence, or -1
     */
    private static int[] match(int[] a, int[] b) {
        int[] aMatch = new int[a.length];
        java.util.Arrays.fill(aMatch, -1);
        int prefix = 0;
        while (prefix < a.length && prefix < b.length && a[prefix] == b[prefix]) {
            aMatch[prefix] = prefix;
            prefix++;
        }
        int suffix = 0;
        while (suffix < a.length - prefix && suffix < b.length - prefix
                && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) {
            aMatch[a.length - 1 - suffix] = b.length - 1 - suffix;
            suffix++;
        }
        int n = a.length - prefix - suffix;
        int m = b.length - prefix - suffix;
        if (n == 0 || m == 0) {
            return aMatch;
        }

        // Myers: v[k] is the furthest x reached on diagonal k = x - y; trace keeps v before each step
        int max = n + m;
        int off = max + 1;
        int[] v = new int[2 * max + 3];
        List<int[]> trace = new ArrayList<int[]>();
        for (int d = 0; d <= max; d++) {
            if (d > MAX_EDIT_DISTANCE) {
                return aMatch;
            }
            trace.add(java.util.Arrays.copyOfRange(v, off - d - 1, off + d + 2));
            for (int k = -d; k <= d; k += 2) {
                int x;
                if (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) {
                    x = v[off + k + 1];
                } else {
                    x = v[off + k - 1] + 1;
                }
                int y = x - k;
                while (x < n && y < m && a[prefix + x] == b[prefix + y]) {
                    x++;
                    y++;
                }
                v[off + k] = x;
                if (x >= n && y >= m) {
                    backtrack(trace, d, n, m, prefix, aMatch);
                    return aMatch;
                }
            }
        }
        return aMatch;
    }

    private static void backtrack(List<int[]> trace, int dEnd, int n, int m, int prefix, int[] aMatch) {
        int x = n;
        int y = m;
        for (int d = dEnd; d >= 0; d--) {
            int[] vd = trace.get(d);
            // vd holds v[-d-1 .. d+1]
            int k = x - y;
            int prevK;
            if (k == -d || (k != d && vd[k - 1 + d + 1] < vd[k + 1 + d + 1])) {
                prevK = k + 1;
            } else {
                prevK = k - 1;
            }
            int prevX = d == 0 ? 0 : vd[prevK + d + 1];
            int prevY = d == 0 ? 0 : prevX - prevK;
            int startX = d == 0 ? 0 : (prevK == k + 1 ? prevX : prevX + 1);
            while (x > startX) {
                x--;
                y--;
                aMatch[prefix + x] = prefix + y;
            }
            x = prevX;
            y = prevY;
        }
    }
}
