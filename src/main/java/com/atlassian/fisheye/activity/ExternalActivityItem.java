package com.atlassian.fisheye.activity;

import java.util.Date;

/**
 * An activity item given by a plugin (e.g. from a linked application).
 */
public interface ExternalActivityItem {
    Date getDate();

    String getAuthor();

    String getUsername();

    String getTitle();

    String getSummary();

    String getUrl();
}
