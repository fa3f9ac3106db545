package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A user suggested as reviewer, with what speaks for them: the review's files they wrote lines
 * of (LOC) or committed to, and how many reviews they already have open.
 */
public class SuggestedReviewer {
    private final User crucibleUser;
    private final List<Path> paths = new ArrayList<Path>();
    private int loc;
    private int numberOfCommits;
    private int openReviews;

    public SuggestedReviewer(User crucibleUser) {
        this.crucibleUser = crucibleUser;
    }

    public User getCrucibleUser() {
        return crucibleUser;
    }

    /**
     * Records a file of the review the user worked on.
     *
     * @param authorLoc the lines of the file the user wrote, or a negative number if not known
     * @param lineCount the lines of the file
     * @param commits   the user's commits to the file
     */
    public void addPath(Path path, int authorLoc, int lineCount, int commits) {
        paths.add(path);
        if (authorLoc > 0) {
            loc += authorLoc;
        }
    }

    public List<Path> getPaths() {
        return paths;
    }

    public int getLoc() {
        return loc;
    }

    public int getNumberOfCommits() {
        return numberOfCommits;
    }

    public void setNumberOfCommits(int numberOfCommits) {
        this.numberOfCommits = numberOfCommits;
    }

    public int getOpenReviews() {
        return openReviews;
    }

    public void setOpenReviews(int openReviews) {
        this.openReviews = openReviews;
    }
}
