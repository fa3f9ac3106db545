package com.evbevex.crucible.revision.source;

import com.evbevex.crucible.model.Principal;

import java.util.Collection;

/**
 * Finds the sources review content comes from (repositories, SCM plugin repositories, patches,
 * uploads) by name, as a principal sees them.
 */
public interface SourceFactory {
    boolean sourceExists(String sourceName);

    /**
     * @return the source, or null for no (or an empty) name
     */
    Source getSource(String sourceName, Principal principal);

    Collection<Source> getSources(Principal principal);

    boolean isPatchSource(Source source);

    boolean isPatchSource(String sourceName);
}
