package com.atlassian.fisheye.repomgmt.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of a change to a managed repository: its name, its clone URL (null once deleted)
 * and the errors met while copying a forked repository's index.
 */
public class ManagedRepositoryResult
{
    private final String name;
    private final String url;
    private final List<String> copyErrors = new ArrayList<String>();

    public ManagedRepositoryResult(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public ManagedRepositoryResult addCopyErrors(List<String> errors)
    {
        copyErrors.addAll(errors);
        return this;
    }

    public List<String> getCopyErrors()
    {
        return Collections.unmodifiableList(copyErrors);
    }
}
