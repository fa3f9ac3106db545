package com.evbevex.fisheye.web.changeset;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.scm.DirTreeData;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tree of the files a changeset touches, for the changeset page: a node per directory and
 * per file, every directory expanded. A file knows the page of the changeset page that shows
 * it.
 */
public class ChangeSetDirTreeData extends DirTreeData {
    private final ChangeSetPageData pageData;
    private String filePath;

    /**
     * Builds the whole tree under a root node (parent null) from the changeset's revisions.
     */
    public ChangeSetDirTreeData(String name, DirTreeData parent, ChangeSet changeSet, ChangeSetPageData pageData)
            throws DbException {
        super(name, parent);
        this.pageData = pageData;
        setExpanded(true);
        if (parent == null && changeSet != null) {
            final List<String> paths = new ArrayList<String>();
            changeSet.visitRevisions(new Visitor<FileRevision>() {
                public void visit(FileRevision rev) {
                    paths.add(rev.getPath().getPath());
                }
            });
            Collections.sort(paths);
            for (String path : paths) {
                add(path);
            }
        }
    }

    private void add(String path) throws DbException {
        ChangeSetDirTreeData node = this;
        String[] parts = path.split("/");
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            ChangeSetDirTreeData child = null;
            for (DirTreeData c : node.getChildren()) {
                if (c.getName().equals(part)) {
                    child = (ChangeSetDirTreeData) c;
                }
            }
            if (child == null) {
                child = new ChangeSetDirTreeData(part, node, null, pageData);
            }
            node = child;
        }
        node.filePath = path;
    }

    /**
     * @return true for a file of the changeset, false for a directory
     */
    public boolean isFile() {
        return filePath != null && getChildren().isEmpty();
    }

    /**
     * @return the page of the changeset page showing this file; 0 for a directory
     */
    public int getPage() {
        return isFile() && pageData != null ? pageData.getPageAndIndex(filePath).getFirst() : 0;
    }
}
