package com.atlassian.fisheye.dvcs.db;

import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;

/**
 * A file revision of a distributed VCS. Its revision is the hash of the commit that made it.
 */
public abstract class DvcsRevInfo extends CommonFileRevision implements CommonFileRevisionInput {

    private String email;

    /**
     * The author's email address, where the VCS records one apart from the author.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
