/*
 * Hg-specific diff parser base; it passes false as GitDiffParser's last constructor argument and
 * leaves the remaining behaviour to subclasses.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.git.client.GitDiffParser;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;

public abstract class HgDiffParser extends GitDiffParser
{
    public HgDiffParser(RepositoryStatus status, Charset encoding, DiffTextCache diffTextCache)
    {
        super(status, encoding, diffTextCache, false);
    }
}
