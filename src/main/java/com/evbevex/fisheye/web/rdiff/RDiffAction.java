/*
 * Compares a directory's files between two tags and hands the differing ones to a page.
 * handleRequest checks for a "from" tag, turns an empty "to" into null, and calls collect. collect
 * walks the directory depth-first and appends to one shared list, and the request forwards that
 * list to the rdiff JSP. live turns dead revisions into null, so a file deleted at a point counts
 * as absent there.
 */
package com.evbevex.fisheye.web.rdiff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.BaseAction;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The differences of a directory between two tags ("/rdiff/REPO/path?from=TAG1&to=TAG2"; no
 * "to" means the latest revisions): every file under it whose revision differs, with both
 * revisions, for the file diff pages to show.
 */
public class RDiffAction extends BaseAction {

    /**
     * A file that differs between the two points; a null revision means the file is not there.
     */
    public static class Difference {
        private final Path path;
        private final FileRevision from;
        private final FileRevision to;

        public Difference(Path path, FileRevision from, FileRevision to) {
            this.path = path;
            this.from = from;
            this.to = to;
        }

        public Path getPath() {
            return path;
        }

        public FileRevision getFrom() {
            return from;
        }

        public FileRevision getTo() {
            return to;
        }

        public boolean isAdded() {
            return from == null;
        }

        public boolean isRemoved() {
            return to == null;
        }
    }

    @Override
    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        String fromTag = req.getParameter("from");
        String toTag = req.getParameter("to");
        Path lpath = getPathInfo().getLocalPath();
        params.setPath(lpath);
        params.setFpath(getPathInfo().getFullPath());
        // A missing or empty "from" ends the request with a 404, and no revisions are read.
        if (StringUtil.nullOrEmpty(fromTag)) {
            send404("Please give the tag to compare from (\"from\").");
            return null;
        }
        List<Difference> differences = new ArrayList<Difference>();
        // An empty "to" is passed as null, and collect then takes each file's latest revision
        // instead of a tag.
        collect(getPathInfo().getEngine().getRevisionCache(), lpath, fromTag, StringUtil.nullOrEmpty(toTag) ? null : toTag, differences);
        req.setAttribute("fromTag", fromTag);
        // The attribute keeps the raw parameter, which may be null or empty, not the normalised
        // value given to collect.
        req.setAttribute("toTag", toTag);
        req.setAttribute("differences", differences);
        req.getRequestDispatcher("/WEB-INF/jsp/rdiff.jsp").forward(req, getResponse());
        return null;
    }

    /**
     * The files of dir are appended first, then each subdirectory's in listDirs order, so the list
     * groups files by directory.
     */
    private void collect(RevisionCache cache, Path dir, String fromTag, String toTag, List<Difference> differences) throws DbException {
        for (Path file : cache.listFiles(dir)) {
            FileRevision from = live(cache.getFileRevisionAtTag(file, fromTag));
            FileRevision to = live(toTag == null ? cache.getLatestFileRevision(file) : cache.getFileRevisionAtTag(file, toTag));
            // A file that is absent or dead at both points is skipped, for instance one added and
            // deleted between the two tags.
            if (from == null && to == null) {
                continue;
            }
            // Revisions are compared by equals. For example, 1.3 against 1.5 is a difference while
            // 1.3 against 1.3 is not, and a missing side always counts.
            if (from == null || to == null || !from.getRevision().equals(to.getRevision())) {
                differences.add(new Difference(file, from, to));
            }
        }
        for (Path sub : cache.listDirs(dir)) {
            collect(cache, sub, fromTag, toTag, differences);
        }
    }

    /**
     * Both null and dead map to null, which Difference reads as added or removed.
     */
    private static FileRevision live(FileRevision rev) {
        return rev == null || rev.isDead() ? null : rev;
    }
}
