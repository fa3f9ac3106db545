package com.atlassian.fisheye.user.action.view;

import com.evbevex.fisheye.web.TableDisplayData;

/**
 * One row of the people list: a user or a committer not mapped to a user, with their statistics.
 */
public abstract class PersonDO extends TableDisplayData {
    private final String name;

    protected PersonDO(String name, String displayName) {
        super(displayName, 0, 0, 0, null);
        this.name = name;
    }

    /**
     * @return the username, or the committer name for an unmapped committer
     */
    public String getName() {
        return name;
    }
}
