/*
 * Wraps a changeset, one of its file revisions and a logical-path matcher, and answers from them
 * what the quick-nav index records for a changed path: repository, committer, date, physical and
 * logical path, and file or directory. Each answer is read from the wrapped objects on each call;
 * the constructor only stores them.
 */
package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;

/**
 * A path changed by a changeset, as the quick-nav index sees it. Without a revision only the
 * repository and the committer are known.
 */
final class ChangePath
{
	private final String repositoryName;
	private final ChangeSet changeSet;
	private final FileRevision fileRevision;
	private final LogicalPathMatcher logicalPathMatcher;

	ChangePath(final String repositoryName, final ChangeSet changeSet, final FileRevision fileRevision, final LogicalPathMatcher logicalPathMatcher)
	{
		this.repositoryName = repositoryName;
		this.changeSet = changeSet;
		this.fileRevision = fileRevision;
		this.logicalPathMatcher = logicalPathMatcher;
	}

	String getRepositoryName()
	{
		return repositoryName;
	}

	String getCommitter()
	{
		return changeSet.getAuthor();
	}

	long getDate()
	{
		return changeSet.getDate();
	}

	Path getPhysicalPath()
	{
		return fileRevision.getPath();
	}

	Path getLogicalPath()
	{
		// The logical path is derived from the physical path on each call, through the matcher.
		return logicalPathMatcher.getLogicalPath(fileRevision.getPath());
	}

	QuickNavMatchType getType()
	{
		// Directories and files map to different quick-nav match types.
		return fileRevision.isDir() ? QuickNavMatchType.DIRECTORY : QuickNavMatchType.FILE;
	}
}
