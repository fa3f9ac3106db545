/*
 * Rebuilds a revision's lines together with the origin of each line, then merges consecutive lines
 * from the same revision into BlameChunks, each holding its FileRevision from the history.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Works out which revision last changed each line of a revision of a CVS file, as runs of lines
 * from one revision.
 */
public class Annotator {

    private final FileHistory history;
    private final ChangeTree tree;
    private final List<BlameChunk> chunks = new ArrayList<BlameChunk>();

    public Annotator(FileHistory history, ChangeTree tree) {
        this.history = history;
        this.tree = tree;
    }

    /**
     * Lines whose revision the history does not know are not annotated.
     */
    public void annotate(Revision revision) throws DbException {
        List<String> origins = new ArrayList<String>();
        try {
            // Only the origins filled in are used. The tree is closed in finally, so its parsed
            // texts are released even when building fails.
            tree.getLinesWithOrigins(revision, origins);
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RCSParser.ParseException e) {
            throw new DbException(e);
        } finally {
            tree.closeFileStream();
        }
        // Chunks from an earlier call are dropped; getChunks returns the list of the last call.
        chunks.clear();
        BlameChunk current = null;
        String currentRev = null;
        for (int line = 0; line < origins.size(); line++) {
            String origin = origins.get(line);
            if (current != null && origin.equals(currentRev)) {
                current.incLength(1);
                continue;
            }
            FileRevision fileRevision = history.getRevision(origin);
            // An unknown revision ends the current run, so a known line after it starts a new
            // chunk rather than joining the earlier one.
            if (fileRevision == null) {
                current = null;
                currentRev = null;
                continue;
            }
            current = new BlameChunk(fileRevision, line, line);
            currentRev = origin;
            chunks.add(current);
        }
    }

    public List<BlameChunk> getChunks() {
        return chunks;
    }
}
