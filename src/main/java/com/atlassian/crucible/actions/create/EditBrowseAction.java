/*
 * Serves the browse mode of the revision editor: on first use it builds a repository explorer for
 * the current local path and wayback spec, then a directory tree from that explorer, and caches
 * both in fields. getIdsToRemove lists the Crucible ids of the latest revision of each explored
 * file, and falls back to the superclass when there is no explorer or file list.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.fisheye.scm.DirTreeData;
import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class EditBrowseAction extends EditRevisionsAction
{
	private RepositoryExplorer explorer;
	private DirTreeData dirTree;

	public EditBrowseAction()
	{
    }

	public String getEditMode() 
	{
		return "browse";
	}

	public RepositoryExplorer getRepositoryExplorer() throws DbException
    {
        // Stays null while the repository is unavailable, so later calls try again.
        if (explorer == null)
        {
        	if (isRepositoryAvailable()) 
        	{
        		Path lpath = getPathInfo().getLocalPath();
        		WaybackSpec wb = getWbSpec();
        		// Author, branch and tag are cleared on the spec before the explorer is built, so
        		// the explorer is not narrowed by them.
        		wb.setAuthor(null);
        		wb.setBranch(null);
        		wb.setTag(null);
        		explorer = getSource().getRepositoryExplorer( lpath, wb, getUserPreferences());
        	}
        }
        return explorer;
    }

	public DirTreeData getDirTreeData() throws DbException
    {
        if (dirTree == null)
        {
        	RepositoryExplorer repoExplorer = getRepositoryExplorer();
        	if (repoExplorer == null)
        	{
        		return null;
        	}
        	dirTree = repoExplorer.getDirTreeData(new Path(), getPathInfo().getLocalPath(), true);
        }
        return dirTree;
    }

	public List<String> getIdsToRemove() throws Exception
	{
		if (getRepositoryExplorer() == null) {
			return super.getIdsToRemove();
		}
		List<FileExplorerInfo> files = getRepositoryExplorer().getFiles();
		if (files == null) {
			return super.getIdsToRemove();
		}
		List<String> result = new ArrayList<String>();
		for (FileExplorerInfo file : files) {
			result.add(String.valueOf(file.getLatestRevisionCrucibleId()));
		}
		return result;
	}

	public void setContentManager(ContentManager contentManager)
	{
		this.contentManager = contentManager;
	}
}
