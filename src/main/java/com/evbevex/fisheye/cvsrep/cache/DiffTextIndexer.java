package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.evbevex.fisheye.cvsrep.ChangeTree;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.IndexWriter;

/**
 * Indexes the diff text of the revisions of one RCS file that the current scan added: the lines
 * each added and removed against the revision before it. The texts are rebuilt from the file's
 * change tree, whose file stream must be open while openReaders runs.
 */
public class DiffTextIndexer {

    /**
     * Above this many line pairs the changed middle of two texts is not matched line by line; all
     * of it counts as removed and added.
     */
    private static final long MAX_MATCHED_PAIRS = 4000000L;

    private final RcsFileHistoryFactory.Result history;
    private final List<RevisionDiff> diffs = new ArrayList<RevisionDiff>();

    private static class RevisionDiff {
        private final RcsRevisionInfo revision;
        private final Reader added;
        private final Reader removed;

        RevisionDiff(RcsRevisionInfo revision, Reader added, Reader removed) {
            this.revision = revision;
            this.added = added;
            this.removed = removed;
        }
    }

    public DiffTextIndexer(RcsFileHistoryFactory.Result history) {
        this.history = history;
    }

    /**
     * Works out the added and removed text of each newly added live revision of a text file. A
     * revision whose text cannot be rebuilt is logged and left out.
     */
    public void openReaders() throws DbException {
        if (history.getHistory().isBinary()) {
            return;
        }
        ChangeTree tree = history.getTree();
        for (RcsRevisionInfo revision : history.getHistory().getRevisions()) {
            if (!revision.isNewlyAdded() || revision.isDead()) {
                continue;
            }
            try {
                List<String> now = tree.getLines(new Revision(revision.getRevision()));
                RevInfoKey before = revision.getDiffRevision();
                List<String> old = before == null ? Collections.<String>emptyList() : tree.getLines(new Revision(before.getRev()));
                StringBuilder added = new StringBuilder();
                StringBuilder removed = new StringBuilder();
                diff(old, now, added, removed);
                diffs.add(new RevisionDiff(revision, reader(added, tree.getCharset()), reader(removed, tree.getCharset())));
            } catch (IOException e) {
                Logs.APP_LOG.warn("could not read " + revision.getPath() + " " + revision.getRevision() + ", diff text not indexed: " + e.getMessage());
            } catch (RCSParser.ParseException e) {
                Logs.APP_LOG.warn("could not rebuild " + revision.getPath() + " " + revision.getRevision() + ", diff text not indexed: " + e.getMessage());
            }
        }
    }

    public void indexDiffText(LuceneConnection<LuceneIndexes> index) throws DbException {
        if (diffs.isEmpty()) {
            return;
        }
        index.withWriter(LuceneIndexes.DIFFTEXT, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException, DbException {
                DocInfoManager<DiffDocInfo> docs = new DocInfoManager<DiffDocInfo>(writer, null);
                for (RevisionDiff diff : diffs) {
                    RcsRevisionInfo revision = diff.revision;
                    docs.addDoc(new DiffDocInfo(diff.added, diff.removed, revision.getPath(), revision.getChangeSetId(),
                            revision.getRevID(), revision.getDate(), revision.getRevision()));
                }
                return null;
            }
        });
    }

    public void closeReaders() {
        for (RevisionDiff diff : diffs) {
            IOHelper.close(diff.added);
            IOHelper.close(diff.removed);
        }
        diffs.clear();
    }

    /**
     * Lines are raw bytes held as ISO-8859-1 characters; the text is decoded with the file's
     * encoding. Null when there is no text.
     */
    private static Reader reader(StringBuilder text, Charset charset) throws IOException {
        if (text.length() == 0) {
            return null;
        }
        return new StringReader(new String(text.toString().getBytes("ISO-8859-1"), charset));
    }

    /**
     * Appends to added the lines of now that are not matched in old, and to removed the lines of
     * old not matched in now, matching the longest common subsequence of the changed middle.
     */
    static void diff(List<String> old, List<String> now, StringBuilder added, StringBuilder removed) {
        int start = 0;
        while (start < old.size() && start < now.size() && old.get(start).equals(now.get(start))) {
            start++;
        }
        int oldEnd = old.size();
        int nowEnd = now.size();
        while (oldEnd > start && nowEnd > start && old.get(oldEnd - 1).equals(now.get(nowEnd - 1))) {
            oldEnd--;
            nowEnd--;
        }
        int n = oldEnd - start;
        int m = nowEnd - start;
        if ((long) n * m > MAX_MATCHED_PAIRS) {
            append(old, start, oldEnd, removed);
            append(now, start, nowEnd, added);
            return;
        }
        // lengths[i][j]: longest common subsequence of old[start+i..oldEnd) and now[start+j..nowEnd)
        int[][] lengths = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lengths[i][j] = old.get(start + i).equals(now.get(start + j))
                        ? lengths[i + 1][j + 1] + 1
                        : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < n && j < m) {
            if (old.get(start + i).equals(now.get(start + j))) {
                i++;
                j++;
            } else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
                removed.append(old.get(start + i++));
            } else {
                added.append(now.get(start + j++));
            }
        }
        append(old, start + i, oldEnd, removed);
        append(now, start + j, nowEnd, added);
    }

    private static void append(List<String> lines, int from, int to, StringBuilder text) {
        for (int k = from; k < to; k++) {
            text.append(lines.get(k));
        }
    }
}
