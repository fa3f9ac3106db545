/*
 * Declares the operations on changeset comments: reading them by changeset, by repository page or
 * by id, adding, editing and deleting them, and asking whether the current user may see or add
 * comments in a repository.
 */
package com.atlassian.fisheye.model.managers;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;

import java.util.List;

public interface ChangesetCommentManager {

    List<ChangesetComment> getCommentsForChangeset(String repository, String changeset);

    /**
     * parent is the id of the comment being replied to, or null for a top-level comment.
     */
    ChangesetComment addNewComment(User user, String repname, String csid, String comment,
                                   Integer parent, boolean defect, boolean draft) throws Exception;

    ChangesetComment updateComment(int id, String updateText, boolean defect, boolean draft) throws Exception;

    Boolean deleteComment(int id) throws Exception;

    /**
     * @return comments in the repository with an id greater than the supplied id, at most maxResults of them.
     */
    List<ChangesetComment.Info> getCommentsForRep(String repository, int startCommentId, int maxResults);

    ChangesetComment getComment(int id);

    /**
     * stringId is the decimal form of the numeric id.
     */
    ChangesetComment getComment(String stringId);

    ChangesetComment getComment(PermId<CsCommentData> id);

    boolean canSeeComments(String repository);

    boolean canAddComments(String repository);

}
