/*
 * Collects a git subcommand and its arguments in order. createCommand returns a new list each
 * time, so changing that list does not change the builder.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.guava.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class GitCommandBuilder implements DvcsCommandBuilder
{

    private final List<String> commandComponents = new ArrayList<String>();

    public GitCommandBuilder(String command, String...commandArgs)
    {
        append(command);
        append(commandArgs);
    }

    @Override
    public List<String> createCommand()
    {
        return Lists.newArrayList(commandComponents);
    }

    public GitCommandBuilder append(String...values)
    {
        for (String value : values)
        {
            // Each value is added exactly as given, with no quoting or splitting.
            commandComponents.add(value);
        }
        return this;
    }

    @Override
    public String toString()
    {
        return commandComponents.toString();
    }
}
