package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.CookiePreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Browses a directory of an SCM plugin repository. A plugin's directory browser gives file
 * histories but no directory listings, so no files are listed and the tree holds only the
 * directories on the way to the one shown.
 */
public class SCMRepositoryExplorer implements RepositoryExplorer<FileExplorerInfo> {
    private final SCMSource source;
    private final Path path;

    /**
     * @param repository the plugin repository; its directory browser lists nothing to show here
     */
    public SCMRepositoryExplorer(SCMSource source, Path path, CookiePreferences cookiePrefs, HasDirectoryBrowser repository) {
        this.source = source;
        this.path = path;
    }

    public SCMSource getSource() {
        return source;
    }

    public Path getPath() {
        return path;
    }

    /**
     * @return null: the plugin cannot list the directory
     */
    public List<FileExplorerInfo> getFiles() {
        return null;
    }

    /**
     * The directories from root down to current, each expanded to the next one on the way.
     */
    public DirTreeData getDirTreeData(Path root, Path current, boolean expandCurrent) {
        DirTreeData node = new DirTreeData("", null);
        DirTreeData rootNode = node;
        if (current.getPath().startsWith(root.getPath())) {
            List<String> below = Arrays.asList(new Path(current.getPath().substring(root.getPath().length())).getComponents());
            for (String name : below) {
                node.setExpanded(true);
                node = new DirTreeData(name, node);
            }
        }
        return rootNode;
    }
}
