/*
 * Each path's ChangeInfo is created on first mention and then shared by its file block and its
 * property block, so counts, hunks and property changes add up under one key. indexMark opens a
 * file block and may start a file revision in the text cache. finishText closes that revision
 * before the next block, at endFile, or on reset. section must come before a hunk's lines, because
 * the hunk factory files finished hunks under the path that section last set.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.diff.HunkFactory;
import com.evbevex.fisheye.util.diff.SectionSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects one ChangeInfo per path from parsed "svn diff" output: line counts and hunks of file
 * changes (one hunk per run of added and removed lines, without the context lines, as the line
 * count calculator applies them), and property changes. The added and removed text goes to the
 * diff text cache, except for paths under tags, which are copies.
 */
public class DiffListener implements SvnDiffListener {

    private final DiffTextCache diffTextCache;
    private final SvnLogicalPathMatcher pathMatcher;
    /**
     * Keyed by path; getChangeInfo creates an entry only when a path is first met, so each path
     * has at most one entry per revision.
     */
    private final Map<Path, ChangeInfo> changeInfos = new HashMap<Path, ChangeInfo>();

    private String changeSetId;
    private ChangeInfo current;
    /**
     * True only between a startFileRevision and its finishFileRevision, so lines reach the cache
     * only while a file revision is open there.
     */
    private boolean cachingText;
    private Path sectionPath;
    /**
     * The factory calls addHunk from its own methods and reads sectionPath at that moment, so a
     * hunk goes to the path of the last section call.
     */
    private final HunkFactory hunkFactory = new HunkFactory() {
        public void addHunk(Hunk hunk) {
            getChangeInfo(sectionPath).addHunk(hunk);
        }
    };

    public DiffListener(DiffTextCache diffTextCache, SvnLogicalPathMatcher pathMatcher) {
        this.diffTextCache = diffTextCache;
        this.pathMatcher = pathMatcher;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public Map<Path, ChangeInfo> getChangeInfos() {
        return changeInfos;
    }

    /**
     * Forgets the collected changes, for the next revision.
     */
    public void reset() {
        // An open cache revision is closed first, so a diff that ends without endFile does not
        // leave it open.
        finishText();
        changeInfos.clear();
        current = null;
    }

    private ChangeInfo getChangeInfo(Path path) {
        ChangeInfo changeInfo = changeInfos.get(path);
        if (changeInfo == null) {
            changeInfo = new ChangeInfo();
            changeInfos.put(path, changeInfo);
        }
        return changeInfo;
    }

    public void indexMark(Path path) {
        // Ends the previous file's cache revision when its block had no endFile, before the new
        // one starts.
        finishText();
        current = getChangeInfo(path);
        current.setFileDiff(true);
        // Text is cached only when a cache is given and enabled, and the path is not a tag; with
        // no matcher, no path counts as a tag.
        if (diffTextCache != null && diffTextCache.isEnabled() && (pathMatcher == null || !pathMatcher.isTag(path))) {
            diffTextCache.startFileRevision(false, current);
            cachingText = true;
        }
    }

    public void fromHeader(Path path, String header) {
    }

    public void toHeader(Path path, String header) {
    }

    public void section(Path path, SectionSpec spec, long revision) {
        sectionPath = path;
        hunkFactory.startSection(spec);
    }

    public void addLine(Path path, String line) {
        // The count goes to the path passed with the line, and an entry is created for it if it
        // has none yet.
        getChangeInfo(path).incAdded(1);
        hunkFactory.addLine();
        if (cachingText) {
            diffTextCache.addLine(line);
        }
    }

    public void removeLine(Path path, String line) {
        getChangeInfo(path).incRemoved(1);
        hunkFactory.removeLine();
        if (cachingText) {
            diffTextCache.removeLine(line);
        }
    }

    public void contextLine(Path path, String line) {
        hunkFactory.contextLine();
    }

    public void endSection() {
        hunkFactory.endSection();
    }

    public void endFile() {
        finishText();
        current = null;
    }

    private void finishText() {
        if (cachingText) {
            diffTextCache.finishFileRevision();
            cachingText = false;
        }
    }

    public void propertyIndexMark(Path path) {
        // A property block stops text caching, and its changes join any diff counts already held
        // under the same path.
        finishText();
        current = getChangeInfo(path);
    }

    public void updateProperty(Path path, String name, String value) {
        getChangeInfo(path).updateProperty(name, value);
    }

    public void removeProperty(Path path, String name, String value) {
        // Only the name is recorded; the old value passed in is not kept.
        getChangeInfo(path).removeProperty(name);
    }

    public void appendProperty(Path path, String name, String value) {
        getChangeInfo(path).appendProperty(name, value);
    }
}
