/*
 * Gives reviews and comments one shared list of child comments and one set of metric fields.
 * Comment itself extends this class, so the comment methods recurse down reply trees, with
 * listing, cleanup and deletion each calling the same method on every child. Hibernate deletion
 * happens only inside a current session; otherwise comments are just dropped from the list. visit
 * starts a CommentVisitor at each top comment, and for a review also at each file discussion.
 */
package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * The comment list and metric fields shared by reviews and comments.
 */
public abstract class CommonListMixin implements CommentList, CustomFieldList {
    private List<Comment> comments = new ArrayList<Comment>();
    private Set<CustomField> fieldList = new HashSet<CustomField>();

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    /**
     * @return the comments held here and all their replies, each before its replies
     */
    public List<Comment> getCommentsAndReplies() {
        // This is a preorder walk: with comments [A, B] and A holding reply A1, the result is [A,
        // A1, B].
        List<Comment> all = new ArrayList<Comment>();
        for (Comment comment : comments) {
            all.add(comment);
            all.addAll(comment.getCommentsAndReplies());
        }
        return all;
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    public void removeComment(Comment comment) {
        comments.remove(comment);
    }

    public void cleanUpComments(User user) {
        for (Iterator<Comment> it = comments.iterator(); it.hasNext();) {
            Comment comment = it.next();
            // Replies are cleaned first, so their drafts are removed even when the parent stays.
            // Removal goes through the iterator so the list can shrink while it is walked.
            comment.cleanUpComments(user);
            // A null user matches every author. When a parent is removed, deleteAllComments also
            // takes all its replies, whatever their author or state.
            if ((user == null || user.equals(comment.getUser())) && (comment.isDeleted() || comment.isDraft())) {
                it.remove();
                comment.deleteAllComments();
                delete(comment);
            }
        }
    }

    public void deleteAllComments() {
        // Each child's replies are deleted before the child, and this list is then cleared in one
        // step.
        for (Comment comment : new ArrayList<Comment>(comments)) {
            comment.deleteAllComments();
            delete(comment);
        }
        comments.clear();
    }

    private static void delete(Comment comment) {
        // An unsaved comment (null id) or the lack of a current session means no database work.
        // Read status rows refer to the comment, so they are deleted before it.
        if (HibernateUtil.isCurrentSession() && comment.getId() != null) {
            Session session = HibernateUtil.currentSession();
            for (CommentReadStatus status : comment.getCommentReadStatus()) {
                session.delete(status);
            }
            comment.getCommentReadStatus().clear();
            session.delete(comment);
        }
    }

    public Set<CustomField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(Set<CustomField> fieldList) {
        this.fieldList = fieldList;
    }

    public abstract Map<String, FieldDefinition> getFieldDefinitions();

    /**
     * @return the field of that name, or null
     */
    public CustomField getFieldByName(String name) {
        for (CustomField field : fieldList) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Adds the field, replacing one of the same name.
     */
    public void addField(CustomField field) {
        // CustomField defines no equals, so the HashSet tells fields apart by identity; this
        // lookup by name is what keeps one field per name.
        CustomField old = getFieldByName(field.getName());
        if (old != null) {
            fieldList.remove(old);
        }
        fieldList.add(field);
    }

    public void removeField(CustomField field) {
        fieldList.remove(field);
    }

    public void clearFields() {
        fieldList.clear();
    }

    /**
     * Visits the comments held here; a review's visit also covers the comments on its files.
     */
    public void visit(CommentVisitor visitor) {
        // The copy keeps the held list unchanged when the review's file discussion comments are
        // added to roots.
        List<Comment> roots = new ArrayList<Comment>(comments);
        if (this instanceof Review) {
            for (FileRevisionExtraInfo frx : ((Review) this).getFrxs()) {
                for (FRXComment frxComment : frx.getFrxComments()) {
                    roots.add(frxComment.getComment());
                }
                for (InlineComment inlineComment : frx.getInlineComments()) {
                    roots.add(inlineComment.getComment());
                }
            }
        }
        for (Comment comment : roots) {
            visitor.visit(new CommentVisitorContext(comment, visitor));
        }
    }
}
