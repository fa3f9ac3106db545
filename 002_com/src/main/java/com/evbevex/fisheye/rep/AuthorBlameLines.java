package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AuthorBlameLines extends Blame {

    private LinkedList<BlameChunk> blame = new LinkedList<BlameChunk>();
    private RevisionCache cache;

    public LinkedList<BlameChunk> getBlame() {
        return blame;
    }

    public void setBlame(LinkedList<BlameChunk> blame) {
        this.blame = blame;
    }

    /**
     * Net lines added minus removed so far in the current pass. Chunks ahead of the cursor still
     * hold old positions and get this offset added when finalised.
     */
    private int lineOffset = 0;

    private Int2ObjectMap<String> revIdAuthorMap = new Int2ObjectOpenHashMap<String>();

    /**
     * internal use for producing a copy
     * @param cache
     * @param copiedBlame
     */
    private AuthorBlameLines(RevisionCache cache, LinkedList<BlameChunk> copiedBlame) {
        // The copy starts with an empty author map and lineOffset 0.
        this.cache = cache;
        blame = copiedBlame;
    }

    public AuthorBlameLines(RevisionCache cache) {
        this.cache = cache;
    }

    protected FileRevision getRevisionBypassCache(int revId) throws DbException {
        return cache.getFileRevision(revId);
    }

    public void init(int revId, int lines) throws AuthorBlameException {
        // Zero lines leave the list empty, so every later hunk is appended as a new chunk.
        if (lines == 0) {
            return;
        } else {
            final BlameChunk chunk = new BlameChunk(0, 0, lines, revId);
            blame.add(chunk);
        }
    }

    public AuthorBlameLines getCopy() {
        LinkedList<BlameChunk> copiedBlame = new LinkedList<BlameChunk>();
        for (BlameChunk aBlame : blame) {
            copiedBlame.add(aBlame.getCopy());
        }
        return new AuthorBlameLines(cache, copiedBlame);
    }

    public int size() {
        if (blame.size() == 0) {
            return 0;
        } else {
            // Mid-pass the last chunk still has its old start, so adding lineOffset gives its end
            // in the current coordinates.
            return blame.getLast().getStart() + blame.getLast().getLength() + lineOffset;
        }
    }

    public String toString() {
        return blame.toString();
    }

    /**
     * apply a list of hunks to authorBlameLines to simulate moving to the next revision.
     *
     * @param commitAuthor
     * @param revId
     * @param hunks        a list of differences between the old version and the new version
     * @return a map of how much each author changed the size of the file
     * @throws AuthorBlameException
     */
    public SumMap<String> applyHunksToSpan(String commitAuthor, int revId, List<Hunk> hunks) throws AuthorBlameException {
        try {
            //store a map of the combined size difference between revisions for each author
            SumMap<String> authDiff = SumMap.getTreeInstance("");
            if (hunks == null) {
                return authDiff;
            }

            //running store of position in both revisions
            ListIterator<BlameChunk> blameIterator = blame.listIterator();
            ListIterator<Hunk> hunkIterator = hunks.listIterator();


            //step through both datasets.
            //loop ends when both datasets are exhausted.
            while (blameIterator.hasNext() || hunkIterator.hasNext()) {
                //check if one of the datasets is finished.
                if (!blameIterator.hasNext()) {
                    //add a new chunk for the rest of the hunk

                    Hunk hunk = hunkIterator.next();
                    // No chunks remain, so the hunk becomes its own chunk with no range check.
                    // getTo 1 and toCount 3 give a chunk at 0 of 3 lines.
                    blameIterator.add(new BlameChunk(hunk.getTo() - 1, hunk.getTo() - 1, hunk.getToCount(), revId));
                    authDiff.addValue(commitAuthor, hunk.getToCount());
                    continue;
                } else if (!hunkIterator.hasNext()) {
                    //reached last hunk
                    finaliseNextSpan(blameIterator);
                } else {
                    //process the next hunk
                    //check if hunk is before next span first
                    Hunk hunk = hunkIterator.next();
                    int hunkStart = hunk.getUnifiedToIndex();
                    int hunkAddedLength = hunk.getToCount();
                    int hunkRemovedLength = hunk.getFromCount();
                    // The removed lines must lie inside the current size before either iterator is
                    // moved on.
                    if (hunkStart < 0 || hunkStart + hunkRemovedLength > size()) {
                        throw new AuthorBlameException("Error applying lines of blame: hunk " +
                                hunk + ", blame size " + size());
                    }

                    BlameChunk span = blameIterator.next();
                    // Only a peek: the cursor stays before span so the calls below see it.
                    blameIterator.previous();

                    int spanStartShifted = span.getStart() + lineOffset;

                    if (hunkStart < spanStartShifted || hunkStart >= spanStartShifted + span.getLength()) {
                        //means that hunk is before and doesn't overlap with next span
                        hunkIterator.previous();
                        // The hunk lies outside this span, so the hunk is pushed back and the span
                        // is settled first. This keeps chunks finalised strictly in order.
                        finaliseNextSpan(blameIterator);
                    } else if (hunk.isChange()) {
                        //hunk overlaps with next span
                        processAdd(commitAuthor, revId, authDiff, hunkStart, hunkAddedLength, blameIterator);
                        // The deletion starts after the inserted lines, which now occupy
                        // hunkStart.
                        processDelete(authDiff, hunkStart + hunkAddedLength, hunkRemovedLength, blameIterator);
                    } else if (hunk.isAdd()) {
                        processAdd(commitAuthor, revId, authDiff, hunkStart, hunkAddedLength, blameIterator);
                    } else if (hunk.isDelete()) {
                        processDelete(authDiff, hunkStart, hunkRemovedLength, blameIterator);
                    }
                }
            }
            return authDiff;
        } catch (DbException e) {
            throw new AuthorBlameException("Couldnt get FileRevision while calculating author blame", e);
        } catch (RuntimeException e) {
            throw new AuthorBlameException("Runtime error while calculating author blame", e);
        } finally {
            //reset the line offset for future passes.
            lineOffset = 0;
        }
    }

    /**
     * Removes hunkRemovedLength lines from hunkStart across as many chunks as needed. Each line is
     * charged to the author of its chunk's revision. Each step lowers lineOffset, so the next
     * chunk's shifted start drops back to hunkStart.
     */
    private void processDelete(SumMap<String> authDiff, int hunkStart, int hunkRemovedLength,
                               ListIterator<BlameChunk> blameIterator) throws AuthorBlameException, DbException {
        //look at the blame chunks and remove the same number of lines
        int removed = 0;
        int added = 0;
        while (removed < hunkRemovedLength) {
            //this hunk overlaps with the next blamechunk
            BlameChunk span = blameIterator.next();
            int spanStartShifted = span.getStart() + lineOffset;

            blameIterator.remove();

            //these are the lines from the chunk that are deleted
            int removeLength = Math.min(
                    spanStartShifted + span.getLength(),
                    hunkStart + hunkRemovedLength - removed)
                    - Math.max(hunkStart, spanStartShifted);

            if (span.getLength() - removeLength > 0) {
                int start = span.getStart() + hunkRemovedLength - removed;
                BlameChunk blamespan = new BlameChunk(start, span.getOriginalStartingLine(),
                        span.getLength() - removeLength, span.getRevId());
                blameIterator.add(blamespan);
                added++;
            }

            removed += removeLength;
            authDiff.addValue(getAuthor(span), -removeLength);
            lineOffset -= removeLength;
        }

        // Step back over the kept remnants so they stay ahead of the cursor and are finalised
        // later.
        for (int i = 0; i < added; i++) {
            blameIterator.previous();
        }
    }

    /**
     * Inserts hunkAddedLength lines of revision at hunkStart inside the next chunk. The unsplit
     * remainder is left unfinalised ahead of the cursor.
     */
    private void processAdd(String commitAuthor, int revision, SumMap<String> authDiff, int hunkStart, int hunkAddedLength,
                            ListIterator<BlameChunk> blameIterator) throws AuthorBlameException {
        BlameChunk span = blameIterator.next();
        int spanStartShifted = span.getStart() + lineOffset;


        if (revision != span.getRevId()) {
            blameIterator.remove();

            //split the chunk into up to 3 new chunks: before, added and after
            BlameChunk span0 = new BlameChunk(span.getStart(), span.getOriginalStartingLine(), hunkStart - spanStartShifted, span.getRevId());
            BlameChunk span1 = new BlameChunk(span0.getStart() + span0.getLength(), span0.getStart() + span0.getLength() + lineOffset, hunkAddedLength, revision);
            // span2 keeps the old, unshifted split point. The lineOffset increase below shifts it
            // to the right place when it is finalised.
            BlameChunk span2 = new BlameChunk(span1.getStart() + span1.getLength() - hunkAddedLength, span.getOriginalStartingLine() + span0.getLength(), span.getLength() - span0.getLength(), span.getRevId());

            // Chunks are added in reverse, each followed by previous(), so the list reads span0,
            // span1, span2. The cursor ends before the first one added.
            if (span2.getLength() > 0) {
                blameIterator.add(span2);
                blameIterator.previous();
            }

            blameIterator.add(span1);
            blameIterator.previous();

            if (span0.getLength() > 0) {
                // remake the first chunk
                blameIterator.add(span0);
                blameIterator.previous();

                // span0 and span1 are finalised before lineOffset grows, so they shift by the
                // offset from before this hunk.
                finaliseNextSpan(blameIterator);
            }

            finaliseNextSpan(blameIterator);
        } else {
            //this revision already owns the span
            //extend it by the added lines and shift its index back by the same amount
            blameIterator.previous();
            // The negative shift cancels these lines once lineOffset grows below, so the chunk
            // keeps its start when finalised.
            span.setLength(span.getLength() + hunkAddedLength);
            span.shiftIndex(-hunkAddedLength);
        }

        lineOffset += hunkAddedLength;
        authDiff.addValue(commitAuthor, hunkAddedLength);
    }

    /**
     * Consumes the next chunk. It is merged into the previous one when both share a revid,
     * otherwise shifted by lineOffset. Then it checks that the first chunk starts at 0 and that
     * each chunk directly follows its predecessor.
     */
    private void finaliseNextSpan(ListIterator<BlameChunk> blameIterator) throws AuthorBlameException {
        //remove duplicates if necessary
        BlameChunk prev = null;
        if (blameIterator.hasPrevious()) {
            prev = blameIterator.previous();
            blameIterator.next();
        }
        BlameChunk span = blameIterator.next();

        boolean done = false;
        if (prev != null && prev.getRevId() == span.getRevId()) {
            // prev is already shifted, so only the lengths are summed and span's unshifted start
            // is discarded.
            prev.setLength(span.getLength() + prev.getLength());
            blameIterator.remove();
            span = prev;
            // Index 0 means prev is the first chunk. Otherwise fetch its predecessor for the
            // continuity check and restore the cursor.
            if (blameIterator.previousIndex() == 0) {
                prev = null;
            } else {
                blameIterator.previous();
                prev = blameIterator.previous();
                blameIterator.next();
                blameIterator.next();
            }
            done = true;
        }

        if (!done) {
            span.shiftIndex(lineOffset);
        }

        if (prev == null) {
            if (span.getStart() != 0) {
                throw new AuthorBlameException("First span does not start at zero");
            }
        } else {
            if (prev.getStart() + prev.getLength() != span.getStart()) {
                throw new AuthorBlameException("Consecutive spans not correct: " + prev + " " + span);
            }
        }
    }


    /**
     * Each revid is looked up in the cache once per instance.
     */
    private String getAuthor(BlameChunk span) throws AuthorBlameException {
        if (revIdAuthorMap.containsKey(span.getRevId())) {
            return revIdAuthorMap.get(span.getRevId());
        } else {
            String author;
            try {
                author = cache.getAuthorOfRevision(span.getRevId());
            } catch (DbException e) {
                throw new AuthorBlameException("Error getting author for revid " + span.getRevId(), e);
            }

            revIdAuthorMap.put(span.getRevId(), author);
            return author;
        }
    }

}
