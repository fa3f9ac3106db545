/*
 * Collects one changeset's file revisions and writes them to the quick-nav index through an
 * IndexUpdater. addToIndex first indexes a single committer entry from repository and committer
 * fields. It then indexes one entry per collected revision from repository, path, type and hour
 * fields, and finally empties the collection.
 */
package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;

import java.util.ArrayList;
import java.util.Collection;

public final class QuickNavChangesetIndexer
{
	private final String repositoryName;
	private final Collection<FileRevision> fileRevisions = new ArrayList<FileRevision>();

	private final ChangeSet changeSet;

	private final LogicalPathMatcher logicalPathMatcher;

	public QuickNavChangesetIndexer(final String repositoryName, final ChangeSet changeSet, final LogicalPathMatcher logicalPathMatcher)
	{
		this.repositoryName = repositoryName;
		this.changeSet = changeSet;
		this.logicalPathMatcher = logicalPathMatcher;
	}

	public final void addFileRevision(final FileRevision fileRevision)
	{
		// Revisions build up here until the next addToIndex call.
		fileRevisions.add(fileRevision);
	}

	public final void addToIndex(final IndexUpdater indexUpdater) throws DbException
	{
		final IndexUpdateOperation<ChangePath> committerIndexUpdateOperation = new IndexUpdateOperation<ChangePath>(indexUpdater, DocumentField.REPOSITORY_COMMITTER, new DocumentField[] {DocumentField.REPOSITORY, DocumentField.COMMITTER});
		// This ChangePath has no revision or matcher; the committer entry reads only the
		// repository name and committer from it.
		committerIndexUpdateOperation.indexObject(new ChangePath(repositoryName, changeSet, null, null));
		final IndexUpdateOperation<ChangePath> changePathIndexUpdateOperation = new IndexUpdateOperation<ChangePath>(indexUpdater, DocumentField.REPOSITORY_LOGICAL_PATH,
			new DocumentField[] {DocumentField.REPOSITORY, DocumentField.LOGICAL_PATH, DocumentField.NON_FINAL_PHYSICAL_PATH_COMPONENTS, DocumentField.FINAL_PATH_COMPONENT, DocumentField.HOUR_OF_LAST_MODIFICATION,
				DocumentField.LAST_COMMITTED_PHYSICAL_PATH, DocumentField.TYPE});
		for (final FileRevision fileRevision : fileRevisions)
		{
			// Each revision gets a ChangePath that uses the matcher, and the logical-path fields
			// are read from it.
			final ChangePath changePath = new ChangePath(repositoryName, changeSet, fileRevision, logicalPathMatcher);
			changePathIndexUpdateOperation.indexObject(changePath);
		}
		fileRevisions.clear(); // Revisions already indexed are not indexed again on a later call
	}
}
