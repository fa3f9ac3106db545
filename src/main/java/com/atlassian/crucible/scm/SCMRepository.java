package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A repository provided by an SCM plugin module, that reviews can take content from. It may also
 * implement {@link HasChangelogBrowser} and {@link HasDirectoryBrowser}.
 */
public interface SCMRepository {
    String getName();

    String getDescription();

    /**
     * @return why the repository is (un)available, for administrators
     */
    String getStateDescription();

    boolean isAvailable(Principal principal);

    /**
     * @return what the plugin knows of the revision, or null
     */
    RevisionData getRevisionData(Principal principal, RevisionKey revisionKey);

    /**
     * @return the revision the given one is compared with (its predecessor), or null
     */
    RevisionKey getDiffRevisionKey(Principal principal, RevisionKey revisionKey);

    void streamContents(Principal principal, RevisionKey revisionKey, OutputStream out) throws IOException;
}
