/*
 * Contract for collecting repository and changeset id pairs and turning them into
 * CrucibleChangeSet objects, with a content size check that callers can run alone, get as part of
 * createChangeSets, or skip with createChangeSetsNoSizeCheck.
 */
package com.atlassian.crucible.explorers;

import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.evbevex.crucible.revision.source.SourceException;

import java.util.List;

/**
 * Crucible ChangeSets helper
 */
public interface CrucibleChangeSetsHelper
{

    void addCrucibleChangeSet(String repository, String csid);

    void clear();

    void checkSize() throws ChangeSetContentTooLargeException, SourceException;

    List<CrucibleChangeSet> createChangeSets(boolean failOnNonExistent) throws SourceException, ChangeSetContentTooLargeException;

    List<CrucibleChangeSet> createChangeSetsNoSizeCheck(boolean failOnNonExistent) throws SourceException;
}
