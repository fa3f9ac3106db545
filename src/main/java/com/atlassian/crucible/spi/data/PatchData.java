/*
 * Holds one uploaded patch as final fields that the constructor sets once and the getters return
 * as stored.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;

/**
 * A patch uploaded to a review: id, file name, upload date, anchor and download url.
 */
public class PatchData {
    /**
     * Boxed, so it may be null; compare ids with equals, not ==, since == on two Integer objects
     * compares references.
     */
    private final Integer id;
    private final String name;
    private final Date creationDate;
    private final AnchorData anchor;
    private final String url;

    public PatchData(Integer id, String name, Date creationDate, AnchorData anchor, String url) {
        this.id = id;
        this.name = name;
        this.creationDate = creationDate;
        this.anchor = anchor;
        this.url = url;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public AnchorData getAnchor() {
        return anchor;
    }

    public String getUrl() {
        return url;
    }
}
