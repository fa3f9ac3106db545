package com.atlassian.crucible.spi.data;

/**
 * A comment on a changeset; types the perma ids of changeset comments.
 */
public class CsCommentData {
}
