/*
 * Answers a line-history request: it finds the asked revision of the file, or the latest when no r
 * is given, annotates it, finds the blame chunk holding the requested line, and forwards to the
 * line history page with the revision that changed the line and that line's number there. A
 * missing revision or a line outside every chunk gets a 404 and a null result.
 */
package com.evbevex.fisheye.web.filehist;

import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.web.BaseAction;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Where a line of a file comes from ("/line-history/REPO/path?r=REV&line=N", lines from 1): the
 * revision that last changed it, from the file's annotation, and the line's number there.
 */
public class PerLineHistoryAction extends BaseAction {

    @Override
    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        RevisionCache cache = getPathInfo().getEngine().getRevisionCache();
        String r = req.getParameter("r");
        FileRevision rev = r == null ? cache.getLatestFileRevision(getPathInfo().getLocalPath())
                : cache.findFileRevision(getPathInfo().getLocalPath(), r);
        if (rev == null) {
            send404("No such revision " + r + " of " + getPathInfo().getFullPath());
            return null;
        }
        long line = ServletUtils.parseLongFromRequest("line", 1, req);
        Blame blame;
        try {
            blame = cache.getBlame(rev.getRevInfoKey());
        } catch (IOException e) {
            throw new ServletException("Could not annotate " + rev.getPath() + " " + rev.getRevision(), e);
        }
        BlameChunk chunk = null;
        for (BlameChunk c : blame.getChunks()) {
            // chunk starts count lines from 0
            if (line - 1 >= c.getStart() && line - 1 < c.getStart() + c.getLength()) {
                chunk = c;
            }
        }
        if (chunk == null) {
            send404("Revision " + rev.getRevision() + " of " + getPathInfo().getFullPath() + " has no line " + line);
            return null;
        }
        req.setAttribute("revision", rev);
        req.setAttribute("line", line);
        req.setAttribute("changedIn", blame.getRevision(chunk.getRevId()));
        req.setAttribute("changedLine", chunk.getOriginalStartingLine() + (line - 1 - chunk.getStart()) + 1);
        req.getRequestDispatcher("/WEB-INF/jsp/file/lineHistory.jsp").forward(req, getResponse());
        return null;
    }
}
