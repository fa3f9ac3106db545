package com.evbevex.fisheye.rep;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Internal representation of lines of blame attached to paths, held as a list of chunks.
 */
public class Blame
{
    public static final int MAX_CHUNK_LENGTH = 8000;
    private final List<BlameChunk> blameChunks;
    /**
     * Per-instance cache with no eviction, kept for the object's lifetime.
     */
    private final Map<Integer, FileRevision> revIdsToRevisions = Maps.newHashMap();
    private String repname;


    public Blame() {
        blameChunks = Lists.newArrayList();
    }

    public Blame(List<BlameChunk> chunks, String repname) {
        // The list is held as given, so later changes by the caller show through.
        this.blameChunks = chunks;
        this.repname = repname;
    }

    public List<BlameChunk> getChunks() {
        return blameChunks;
    }

    /**
     * Fetches the fileRevision from the local revision map if it is there, otherwise loads
     * it via getRevisionBypassCache and remembers it.
     *
     * @param revId - id of the FileRevision.
     * @return the FileRevision
     */
    public FileRevision getRevision(int revId) throws DbException {
        FileRevision fr = revIdsToRevisions.get(revId);
        // A null result is stored but still reads as a miss, so it is fetched again on every call.
        if (fr == null) {
            fr = getRevisionBypassCache(revId);
            revIdsToRevisions.put(revId, fr);
        }
        return fr;
    }

    /**
     * Sub class can override if needed - this implementation will go to the repository
     * to get the revision
     *
     * @param revId id of revision to get
     * @return file revision
     * @throws DbException if there's a db error
     */
    protected FileRevision getRevisionBypassCache(int revId) throws DbException {
        // Uses repname and the current request; repname is null after the no-argument constructor
        // unless a subclass overrides this.
        return RepositoryUtil.getRevision(repname, revId, CrucibleFilter.getRequest());
    }

    /**
     * Assumes contiguous, ordered chunks. Example: last chunk start 40, length 10 gives 50.
     */
    public int getTotalLines() {
        if (blameChunks.size() > 0) {
            BlameChunk lastChunk = blameChunks.get(blameChunks.size() - 1);
            return lastChunk.getLength() + lastChunk.getStart();
        }
        return 0;

    }
}
