package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.git.client.GitDiffInfo;
import com.evbevex.fisheye.diff.Hunk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One file of a Mercurial changeset as the log extension prints it: the file block (action, size,
 * binary flag, merge details, file parents) and the git style diff of the file, if any.
 */
public class HgDiffInfo {

    /** File actions as the log extension prints them on the FT: line. */
    public static final String ACTION_ADDED = "A";
    public static final String ACTION_MODIFIED = "M";
    public static final String ACTION_REMOVED = "R";

    /**
     * A file revision this one descends from.
     */
    public static class FileParent {
        private final String path;
        private final String commitHash;

        public FileParent(String path, String commitHash) {
            this.path = path;
            this.commitHash = commitHash;
        }

        public String getPath() {
            return path;
        }

        public String getCommitHash() {
            return commitHash;
        }

        @Override
        public String toString() {
            return path + "@" + commitHash;
        }
    }

    private final String path;
    private String commit;
    private String fileAction;
    private boolean binary;
    private long fileSize;
    private String mergeParent;
    private String mergeReplaceCommit;
    private final List<FileParent> fileParents = new ArrayList<FileParent>(2);
    private GitDiffInfo gitDiffInfo;

    public HgDiffInfo(String path) {
        this.path = path;
    }

    /**
     * The file's path in this changeset.
     */
    public String getToPath() {
        return path;
    }

    /**
     * The path the file was moved or copied from, or its own path in the diff; null without a diff.
     */
    public String getFromPath() {
        return gitDiffInfo != null ? gitDiffInfo.getFromPath() : null;
    }

    /**
     * The changeset of this file revision; for a merged file it may name an earlier one.
     */
    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public void setFileAction(String fileAction) {
        this.fileAction = fileAction;
    }

    public boolean isNewlyAdded() {
        return ACTION_ADDED.equals(fileAction) && !isMove() && !isCopy();
    }

    public boolean isDeletion() {
        return ACTION_REMOVED.equals(fileAction);
    }

    public boolean isMove() {
        return gitDiffInfo != null && gitDiffInfo.isMove();
    }

    public boolean isCopy() {
        return gitDiffInfo != null && gitDiffInfo.isCopy();
    }

    /**
     * The file revision was taken from a parent of a merge.
     */
    public boolean isMerge() {
        return mergeParent != null && mergeParent.length() > 0;
    }

    /**
     * The text of the file changed, as opposed to a binary or mode only change.
     */
    public boolean isChanged() {
        return gitDiffInfo != null && (gitDiffInfo.getNumAdded() > 0 || gitDiffInfo.getNumRemoved() > 0);
    }

    public boolean isBinary() {
        return binary || (gitDiffInfo != null && gitDiffInfo.isBinary());
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMergeParent() {
        return mergeParent;
    }

    public void setMergeParent(String mergeParent) {
        this.mergeParent = mergeParent;
    }

    public String getMergeReplaceCommit() {
        return mergeReplaceCommit;
    }

    public void setMergeReplaceCommit(String mergeReplaceCommit) {
        this.mergeReplaceCommit = mergeReplaceCommit;
    }

    public void addFileParent(FileParent parent) {
        fileParents.add(parent);
    }

    public List<FileParent> getFileParents() {
        return fileParents;
    }

    public void setGitDiffInfo(GitDiffInfo gitDiffInfo) {
        this.gitDiffInfo = gitDiffInfo;
    }

    public int getNumAdded() {
        return gitDiffInfo != null ? gitDiffInfo.getNumAdded() : 0;
    }

    public int getNumRemoved() {
        return gitDiffInfo != null ? gitDiffInfo.getNumRemoved() : 0;
    }

    public List<Hunk> getHunks() {
        return gitDiffInfo != null ? gitDiffInfo.getHunks() : Collections.<Hunk>emptyList();
    }

    public File getTmpDiffAddedFile() {
        return gitDiffInfo != null ? gitDiffInfo.getTmpDiffAddedFile() : null;
    }

    public File getTmpDiffRemovedFile() {
        return gitDiffInfo != null ? gitDiffInfo.getTmpDiffRemovedFile() : null;
    }

    @Override
    public String toString() {
        return "HgDiffInfo{" + path + "@" + commit + " " + fileAction + (isMerge() ? " merged from " + mergeParent : "") + "}";
    }
}
