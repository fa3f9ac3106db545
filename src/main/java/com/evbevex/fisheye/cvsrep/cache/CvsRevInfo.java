package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;

/**
 * A revision of a file of a CVS repository as the cache keeps it.
 */
public class CvsRevInfo extends CommonFileRevision implements CommonFileRevisionInput {

    private String state = "Exp";
    private String changeSetId;

    /**
     * The RCS revision number, e.g. 1.2.2.1; it is also the revision string.
     */
    public String getCvsRevision() {
        return getRevision();
    }

    /**
     * The id of the changeset the revision was put into; null until it is in one.
     */
    @Override
    public String getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    /**
     * The RCS state, "Exp" for a live revision and "dead" for a removed file.
     */
    public String getState() {
        return isDead() ? "dead" : state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * What the keywords of this revision's text stand for.
     *
     * @param symbolicName the tag the revision was asked for by, or null
     */
    public KeywordExpansion.KeywordExpansionInfo makeKeywordExpansionInfo(String symbolicName) {
        String rcsFileName = getPath().getName() + ",v";
        return new KeywordExpansion.KeywordExpansionInfo(rcsFileName, getPath().getPath() + ",v", getRevision(),
                getDateValue(), getAuthor(), getState(), null, symbolicName);
    }
}
