package com.evbevex.fisheye.util;

import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process handler that adds a name (e.g. the repository's) to the name of each thread while it
 * handles the process's streams, so thread dumps and logs show whose command it is.
 */
public class NamedProcessHandler extends PluggableProcessHandler
{
    private final String name;

    public NamedProcessHandler(String name)
    {
        this.name = name;
    }

    @Override
    public void processOutput(InputStream output) throws ProcessException
    {
        String oldName = rename();
        try
        {
            super.processOutput(output);
        }
        finally
        {
            Thread.currentThread().setName(oldName);
        }
    }

    @Override
    public void processError(InputStream error) throws ProcessException
    {
        String oldName = rename();
        try
        {
            super.processError(error);
        }
        finally
        {
            Thread.currentThread().setName(oldName);
        }
    }

    @Override
    public void provideInput(OutputStream input) throws ProcessException
    {
        String oldName = rename();
        try
        {
            super.provideInput(input);
        }
        finally
        {
            Thread.currentThread().setName(oldName);
        }
    }

    private String rename()
    {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(oldName + " [" + name + "]");
        return oldName;
    }
}
