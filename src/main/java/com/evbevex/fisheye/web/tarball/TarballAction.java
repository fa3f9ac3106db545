/*
 * Streams a repository directory as one zip download. handleRequest checks the repository's
 * archive settings and that the path is a directory, and sends a 404 before any output otherwise.
 * It then sets the zip headers and runs addDirectory, which writes each directory's live files and
 * then recurses into its subdirectories. All entries go under a root folder named by
 * makeTarballFilename. parseWaybackSpec runs before any directory is read because every explorer
 * is built with the waybackSpec field.
 */
package com.evbevex.fisheye.web.tarball;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.BaseAction;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a directory of a repository, with everything under it, as one zip archive: each file as
 * it is at the head of the browsed branch or tag (or the latest revision), deleted files left out.
 * Only where the repository's tarball settings allow it.
 */
public class TarballAction extends BaseAction {

    /**
     * @return the archive name (without extension) for a full path: "repo/dir/sub" gives
     *         "repo-dir-sub"
     */
    public static String makeTarballFilename(Path fpath) {
        // For example, "/repo/dir/" becomes "-repo-dir-" and then "repo-dir". Only dashes at the
        // ends are stripped, so "a//b" gives "a--b".
        String name = fpath.getPath().replace('/', '-');
        while (name.startsWith("-")) {
            name = name.substring(1);
        }
        while (name.endsWith("-")) {
            name = name.substring(0, name.length() - 1);
        }
        // An empty or all-slash path falls back to "repository".
        return name.length() == 0 ? "repository" : name;
    }

    @Override
    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        parseWaybackSpec();
        RepositoryEngine engine = getPathInfo().getEngine();
        RepositoryConfig cfg = getPathInfo().getRepository();
        Path lpath = getPathInfo().getLocalPath();
        // A disabled or excluded path is refused before any header or byte is written.
        if (!cfg.getTarballConfig().isEnabled() || cfg.getTarballConfig().isExcluded(lpath)) {
            send404("Archives are not available for " + getPathInfo().getFullPath());
            return null;
        }
        RevisionCache cache = engine.getRevisionCache();
        if (!cache.isDir(lpath)) {
            send404("Path \"" + lpath + "\" is not a directory.");
            return null;
        }

        HttpServletResponse resp = getResponse();
        // The same name is used for the download file and the archive's root folder.
        String name = makeTarballFilename(getPathInfo().getFullPath());
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".zip\"");
        ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
        addDirectory(zip, engine, lpath, name + "/");
        // finish writes the zip's closing records without closing the servlet output stream.
        zip.finish();
        zip.flush();
        return null;
    }

    private void addDirectory(ZipOutputStream zip, RepositoryEngine engine, Path dir, String prefix) throws IOException, DbException {
        RevisionCache cache = engine.getRevisionCache();
        // A new explorer is built per directory with the wayback spec, so getLatestRevision
        // follows the browsed branch or tag.
        FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, dir, waybackSpec, getUserPreferences());
        for (FisheyeRepositoryExplorer.FisheyeFileExplorerInfo file : explorer.getFiles()) {
            FileRevision rev = file.getLatestRevision();
            // A file with no revision, or one deleted at that point, gets no entry.
            if (rev == null || rev.isDead()) {
                continue;
            }
            ZipEntry entry = new ZipEntry(prefix + file.getPath().getName());
            entry.setTime(rev.getDate());
            zip.putNextEntry(entry);
            // Both branches stream the content straight into the open entry, so closeEntry must
            // come after them.
            if (rev.isBinary()) {
                cache.getBinaryRevision(rev.getRevInfoKey(), zip);
            } else {
                cache.getTextRevision(rev.getRevInfoKey(), zip, null, null);
            }
            zip.closeEntry();
        }
        // The prefix grows by one folder, for example "repo-dir/" to "repo-dir/sub/". No directory
        // entries are written, so a subtree without live files leaves nothing in the archive.
        for (Path sub : cache.listDirs(dir)) {
            addDirectory(zip, engine, sub, prefix + sub.getName() + "/");
        }
    }
}
