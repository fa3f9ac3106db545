package com.evbevex.crucible.revision.source;

/**
 * Gives the name a revision is shown under (e.g. a short hash for a long one).
 */
public interface DisplayRevisionMapper {
    String getDisplayRevision(String revision);
}
