/*
 * Holds one changed file from a raw git log line: its source and destination paths, action, source
 * and destination blob hashes, and destination file mode. GitChangeParser.parseChangePath builds
 * it, and isGitLinkPath uses the mode bits to find submodule entries.
 */
package com.atlassian.fisheye.git.client;

public class GitChangePath
{
    private String srcPath;
    private String path;
    private GitAction action;
    private String srcHash;
    private String destHash;
    private int destMode;
    private static int GITLINK = 57344; // gitlink (submodule) file mode, octal 0160000

    public GitChangePath(String srcPath, String path)
    {
        this.srcPath = srcPath;
        this.path = path;
    }

    public GitChangePath(String path)
    {
        this(null, path);
    }

    public void setAction(GitAction action)
    {
        this.action = action;
    }

    public void setSrcHash(String srcHash)
    {
        this.srcHash = srcHash;
    }

    public void setDestHash(String destHash)
    {
        this.destHash = destHash;
    }

    public GitAction getAction()
    {
        return action;
    }

    public String getPath()
    {
        return path;
    }

    public String getSrcPath()
    {
        // With no rename or copy, the source path is the same as the destination path.
        return srcPath != null ? srcPath : path;
    }

    public String getDestHash()
    {
        return destHash;
    }

    public String toString()
    {
        return path;
    }

    public String toDebugString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("GitChangePath");
        sb.append("{action=").append(action);
        sb.append(", srcPath='").append(srcPath).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", srcHash='").append(srcHash).append('\'');
        sb.append(", destHash='").append(destHash).append('\'');
        sb.append(", destMode=").append(destMode);
        sb.append('}');
        return sb.toString();
    }

    public String getSrcHash()
    {
        return srcHash;
    }

    public void setDestMode(int destMode)
    {
        this.destMode = destMode;
    }

    public int getDestMode()
    {
        return destMode;
    }

    public boolean isGitLinkPath()
    {
        // Checks the gitlink bits: 0160000 gives 0160000 and true, a regular file mode 0100644
        // gives 0100000 and false, and a symlink mode 0120000 gives 0120000 and false.
        return (destMode & GITLINK) == GITLINK;
    }
}
