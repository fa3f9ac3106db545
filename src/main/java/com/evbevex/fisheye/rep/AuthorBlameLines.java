package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Blame held as a linked list of contiguous chunks covering lines 0 to size(). Hunks are applied
 * in place, and the signed line change per author is tallied.
 */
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
     * Net lines added minus removed so far in the current applyHunksToSpan. Chunks not yet visited
     * keep old starts, so their current position is start + lineOffset.
     */
    private int lineOffset = 0;

    private Int2ObjectMap<String> revIdAuthorMap = new Int2ObjectOpenHashMap<String>();

    private AuthorBlameLines(RevisionCache cache, LinkedList<BlameChunk> copiedBlame) {
        this.cache = cache;
        this.blame = copiedBlame;
    }

    public AuthorBlameLines(RevisionCache cache) {
        this.cache = cache;
    }

    @Override
    protected FileRevision getRevisionBypassCache(int revId) throws DbException {
        return cache.getFileRevision(revId, true);
    }

    /**
     * A zero-line file gets no chunk, so size() stays 0.
     */
    public void init(int revId, int lines) throws AuthorBlameException {
        if (lines != 0) {
            final BlameChunk chunk = new BlameChunk(0, 0, lines, revId);
            blame.add(chunk);
        }
    }

    /**
     * Copies each chunk, so edits to the copy leave this blame unchanged; the author lookup map
     * starts empty.
     */
    public AuthorBlameLines getCopy() {
        final LinkedList<BlameChunk> copiedBlame = new LinkedList<BlameChunk>();
        for (BlameChunk aBlame : blame) {
            copiedBlame.add(aBlame.getCopy());
        }

        return new AuthorBlameLines(cache, copiedBlame);
    }

    public int size() {
        if (blame.size() == 0) {
            return 0;
        } else {
            // Example: last chunk start 10, length 5, lineOffset 3 gives 18.
            return blame.getLast().getStart() + blame.getLast().getLength() + lineOffset;
        }
    }

    @Override
    public String toString() {
        return blame.toString();
    }

    public SumMap<String> applyHunksToSpan(CommonFileRevision rev, List<Hunk> hunks) throws AuthorBlameException {
        return applyHunksToSpan(rev, rev.getAuthor(), rev.getRevID(), hunks);
    }

    /**
     * Take a list of change hunks/diff options and apply them to a span of of blame lines,
     * returning an incremental (ie applied to the original lines) summary of the
     * way this file is blamed between authors (Useful for summing into a directory level
     * summary of the way authorship has changed (for example).
     */
    protected SumMap<String> applyHunksToSpan(CommonFileRevision rev, String commitAuthor, int revId, List<Hunk> hunks)
            throws AuthorBlameException {
        // Chunks and hunks are walked together in one pass, so hunks must come in ascending line
        // order.
        try {

            final SumMap<String> authDiff = SumMap.getTreeInstance("");

            if (hunks == null) {
                return authDiff;//if there's no hunks, there's no delta calculated between anything
            }

            final ListIterator<BlameChunk> blameIterator = blame.listIterator();
            final ListIterator<Hunk> hunkIterator = hunks.listIterator();

            Hunk hunk = null;
            while (true) {
                if (!blameIterator.hasNext() && !hunkIterator.hasNext()) {
                    return authDiff;
                }

                // Past the last chunk, each remaining hunk becomes a new chunk for this revision;
                // getTo() is 1-based, hence the -1.
                if (!blameIterator.hasNext()) {
                    //finish the hunk set
                    hunk = hunkIterator.next();
                    blameIterator.add(new BlameChunk(hunk.getTo() - 1, hunk.getTo() - 1, hunk.getToCount(), revId));
                    authDiff.addValue(commitAuthor, hunk.getToCount());
                    continue;
                }

                // With no hunks left, each remaining chunk is shifted by lineOffset and merged
                // with its neighbour where possible.
                if (!hunkIterator.hasNext()) {
                    //now running into the case where there are more chunks left.
                    //keep shifting them, and keep going - we've hit the end of our hunks
                    finaliseNextSpan(blameIterator);
                    continue;
                }

                hunk = hunkIterator.next();
                //There is nothing preventing hunkStart and hunkAddedLength from being 0
                int hunkStart = hunk.getUnifiedToIndex(); // hunk start account for blame line index offsets
                int hunkAddedLength = hunk.getToCount(); //* * this how much we're adding * *
                int hunkRemovedLength = hunk.getFromCount(); //* *	this how much we're cutting out	* *
                // A hunk starting before line 0 or removing past the current end leaves the loop
                // and ends in the exception below.
                if (hunkStart < 0 || hunkStart + hunkRemovedLength > size()) {
                    break;
                }

                // Peek at the chunk without consuming it; the process methods call next()
                // themselves.
                final BlameChunk span = blameIterator.next();
                blameIterator.previous();

                final int spanStartShifted = span.getStart() + lineOffset;
                if (hunkStart >= spanStartShifted && hunkStart < spanStartShifted + span.getLength()) //********The hunk starts inside this span
                {
                    if (hunk.isChange()) {
                        // A change inserts the new lines first. The old lines then sit just after
                        // them, hence the delete starts at hunkStart + hunkAddedLength.
                        processAdd(commitAuthor, revId, authDiff, hunkStart, hunkAddedLength, blameIterator);
                        processDelete(authDiff, hunkStart + hunkAddedLength, hunkRemovedLength, blameIterator);
                    } else if (hunk.isAdd()) {
                        processAdd(commitAuthor, revId, authDiff, hunkStart, hunkAddedLength, blameIterator);
                    } else if (hunk.isDelete()) {
                        processDelete(authDiff, hunkStart, hunkRemovedLength, blameIterator);
                    }
                    continue;
                }

                // The hunk is not in this chunk: push it back, settle the chunk, and retry it
                // against the next one.
                hunkIterator.previous();

                finaliseNextSpan(blameIterator);
            }

            String message = "Error applying lines of blame: hunk " + hunk + ", blame size " + size();
            if (rev != null) {
                message = rev.getRevInfoKey() + ": " + message;
            }
            throw new AuthorBlameException(message);
        }
        catch (DbException e) {
            throw new AuthorBlameException("Couldn't get FileRevision while calculating author blame", e);
        } catch (RuntimeException e) {
            throw new AuthorBlameException("Runtime error while calculating author blame", e);
        } finally {
            // Reset even on failure, so the next call does not start with stale shifts.
            lineOffset = 0;
        }
    }

    /**
     * Deletes may span several chunks. Each touched chunk is removed, and any surviving remainder
     * is re-added. The removed lines are debited to that chunk's author. The iterator is then
     * stepped back before the re-added remainders so they get finalised later.
     */
    private void processDelete(SumMap<String> authDiff, int hunkStart, int hunkRemovedLength, ListIterator<BlameChunk> blameIterator) throws AuthorBlameException, DbException {
//		the deletion may have swallowed up several spans, we need to work this out
        int removed = 0;
        int added = 0;
        while (removed < hunkRemovedLength) {
            BlameChunk span = blameIterator.next();
            int spanStartShifted = span.getStart() + lineOffset;
            blameIterator.remove();

            // Overlap of this chunk with the rest of the delete range. Example: chunk at 5 length
            // 10, hunkStart 8, remove 4, removed 0 gives min(15, 12) - max(8, 5) = 4.
            int removeLength = Math.min(spanStartShifted + span.getLength(), hunkStart + hunkRemovedLength - removed) - Math.max(hunkStart, spanStartShifted);
            //We need to shift the start of the original span up to where the string now begins again,
            //and then shift this whole portion down to pad out that	of the new span array with the hunk data
            //annotated with the matching author
            if (span.getLength() - removeLength > 0) {
                int start = span.getStart() + hunkRemovedLength - removed;
                BlameChunk blamespan = new BlameChunk(start,
                    span.getOriginalStartingLine(),
                      span.getLength() - removeLength,
                      span.getRevId());
                blameIterator.add(blamespan);
                added++;

            }
            removed += removeLength;

            authDiff.addValue(getAuthor(span), -removeLength);
            // Later chunks move up by every removed line.
            lineOffset -= removeLength;
        }

        for (int i = 0; i < added; i++) {
            blameIterator.previous();
        }
    }

    /**
     * A chunk of the same revision simply grows. Otherwise the chunk is split into span0 (before
     * the insert), span1 (the inserted lines) and span2 (after). They are added in reverse with
     * previous(), so the iterator ends up before span0.
     */
    private void processAdd(String commitAuthor, int revision, SumMap<String> authDiff, int hunkStart, int hunkAddedLength, ListIterator<BlameChunk> blameIterator) throws AuthorBlameException {
        BlameChunk span = blameIterator.next();
        int spanStartShifted = span.getStart() + lineOffset;
        if (revision == span.getRevId())//If the span already belongs to the same
//				revision, then we can just extend the span, DONT MAKE A NEW ONE
        {
            blameIterator.previous();
            span.setLength(span.getLength() + hunkAddedLength);
            // finaliseNextSpan later adds the whole lineOffset, which will include these lines.
            // This negative shift cancels that part, leaving start + the earlier offset.
            span.shiftIndex(-hunkAddedLength);
        } else {//Split the span if we are inserting this at an index > start and < end
            blameIterator.remove();
            BlameChunk span0 = new BlameChunk(span.getStart(),
                span.getOriginalStartingLine(),
                                                hunkStart - spanStartShifted,
                                                span.getRevId());
            BlameChunk span1 = new BlameChunk(span0.getStart() + span0.getLength(),
                span0.getStart() + span0.getLength() + lineOffset,
                                                hunkAddedLength,
                                                revision);
            // span2 keeps old coordinates and gets lineOffset later. Example: chunk 0 length 10,
            // hunkStart 4, add 3 gives span0 0/4, span1 4/3, span2 4/6, and span2 lands at 7 after
            // the shift.
            BlameChunk span2 = new BlameChunk(span1.getStart() + span1.getLength() - hunkAddedLength,
                span.getOriginalStartingLine() + span0.getLength(),
                                                span.getLength() - span0.getLength(),
                                                span.getRevId());

            if (span2.getLength() > 0) {
                //need to prefix the new span with the stuff shifted off it
                blameIterator.add(span2);
                blameIterator.previous();
            }

            blameIterator.add(span1);
            blameIterator.previous();

            if (span0.getLength() > 0) {
                blameIterator.add(span0);
                blameIterator.previous();
                // span0 and span1 are settled before lineOffset grows, so they use the offset from
                // before this add. span2 waits and later picks up the offset that includes it.
                finaliseNextSpan(blameIterator);
            }

            finaliseNextSpan(blameIterator);
        }

        lineOffset += hunkAddedLength;
        authDiff.addValue(commitAuthor, hunkAddedLength);
    }

    /**
     * Shift the just inserted changes down by how much we may have shifted them up
     * through a previous add or delete, and then compact the changes
     */
    private void finaliseNextSpan(ListIterator<BlameChunk> blameIterator) throws AuthorBlameException {
        // Merges the next chunk into the previous one when both have the same revId; the previous
        // chunk is already shifted, so the merged chunk is not shifted again. Otherwise the chunk
        // is shifted by lineOffset. Either way, contiguity is then enforced.
        BlameChunk prev = null;
        if (blameIterator.hasPrevious()) {
            prev = blameIterator.previous();
            blameIterator.next();
        }

        BlameChunk span = blameIterator.next();
        boolean done = false;
        if (prev != null && prev.getRevId() == span.getRevId()) {
            prev.setLength(span.getLength() + prev.getLength());
            blameIterator.remove();
            span = prev;
            // The merged chunk is first, so the check below needs it to start at 0.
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
        //Check to make sure we haven't blown up the internal blame representation

        if (prev == null) {
            // Invariant: the first chunk starts at 0 and each chunk starts where the previous one
            // ends.
            if (span.getStart() != 0) {
                throw new AuthorBlameException("First span does not start at zero");
            }
        } else if ((prev.getStart() + prev.getLength()) != span.getStart()) {
            throw new AuthorBlameException("Consecutive spans not correct: " + prev + " " + span);
        }
    }


    private String getAuthor(BlameChunk span) throws AuthorBlameException {
        // Authors are looked up once per revId and reused for this instance's lifetime.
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
