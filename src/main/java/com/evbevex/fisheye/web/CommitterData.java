package com.evbevex.fisheye.web;

import com.atlassian.fisheye.user.action.view.PersonDO;

/**
 * A row of the people list for a committer that is not mapped to a user: named by the
 * committer name.
 */
public class CommitterData extends PersonDO {
    public CommitterData(String committer) {
        super(committer, committer);
    }
}
