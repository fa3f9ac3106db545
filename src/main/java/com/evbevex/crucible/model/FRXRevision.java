/*
 * Links one file revision to its FileRevisionExtraInfo record, records when and in what order it
 * was attached, and holds the inline comment details placed on it. Comment counts first gather the
 * comments of those details and their replies into one set, then count only those that are neither
 * deleted nor draft. Equality and hashing rest on the id alone, so an instance needs an id before
 * it goes into a hash-based collection. getLinesChanged reads line-count details from the linked
 * revision, so a revision must be set before it is called.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Will map files/revisions during upload to FileRevisionExtraInfo (FRX)
 * There will be one of these for each file & revision currently attached to a review.
 *
 */
public class FRXRevision
{

    /**
     * Database id; null until saved, and both equals and hashCode depend on it.
     */
    private Integer id;

    /**
     * Linked FRX
     */
    private FileRevisionExtraInfo frx;

    /**
     * Linked File Revision
     */
    private CrucibleRevision revision;

    /**
     * When this was added
     */
    private Long dateAdded;

    /**
     * All comments posted/draft/removed associated FRX
     */
    private Set<InlineCommentRevisionDetail> inlineCommentRevisionDetails = new HashSet<InlineCommentRevisionDetail>();

    /**
     * Order of revisions as they appear in upload
     */
    private int order;

    // no-arg constructor
    public FRXRevision()
    {
    }

    public FRXRevision(final FileRevisionExtraInfo frx, CrucibleRevision fr, final Date dateAdded)
    {
        this.frx = frx;
        // The date is kept as epoch milliseconds, so a null dateAdded throws NullPointerException
        // here.
        this.dateAdded = dateAdded.getTime();
        setRevision(fr);
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public FileRevisionExtraInfo getFrx()
    {
        return frx;
    }

    public void setFrx(FileRevisionExtraInfo frx)
    {
        this.frx = frx;
    }

    public void setRevision(CrucibleRevision crucibleRevision)
    {
        this.revision = crucibleRevision;
    }

    public CrucibleRevision getRevision()
    {
        return revision;
    }

    public String getRevisionDisplayName()
    {
        // Gives null instead of failing when no revision is linked.
        return getRevision() == null ? null : getRevision().getRevisionDisplayName();
    }

    public boolean hasComments()
    {
        return inlineCommentRevisionDetails.size() > 0;
    }

    public boolean isAnyPostedComments()
    {
        // Stops at the first viewable comment; only the comment of each detail is checked, not its
        // replies, unlike getCommentCount.
        for (InlineCommentRevisionDetail icrd : inlineCommentRevisionDetails)
        {
            final InlineComment ic = icrd.getInlineComment();
            if (isCommentViewable(ic.getComment()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a count of visible comments (i.e. not draft or deleted) on this file.
     */
    public int getCommentCount()
    {
        final Set<Comment> comments = getDistinctComments();
        int count = 0;
        for (Comment c : comments)
        {
            if (isCommentViewable(c))
            {
                ++count;
            }
        }
        return count;
    }

    // All comments on this file and replies all at one level.
    private Set<Comment> getDistinctComments()
    {
        // A set is used so a comment reached through several details is counted once.
        final Set<Comment> comments = new HashSet<Comment>();
        for (InlineCommentRevisionDetail icrd : inlineCommentRevisionDetails)
        {
            comments.add(icrd.getInlineComment().getComment());
        }
        // Replies go into a second set and are merged after the loop, so the set being iterated is
        // never changed during iteration.
        Set<Comment> replies = new HashSet<Comment>();
        for (Comment c : comments)
        {
            replies.addAll(c.getComments());
        }
        comments.addAll(replies);
        return comments;
    }

    private static boolean isCommentViewable(Comment c)
    {
        return !c.isDeleted() && !c.isDraft();
    }


    public void addInlineComment(InlineCommentRevisionDetail inlineComment)
    {
        inlineCommentRevisionDetails.add(inlineComment);
    }

    public void removeInlineComment(InlineCommentRevisionDetail inlineComment)
    {
        // un-hook comment
        inlineComment.getInlineComment().setFrx(null);
        inlineComment.setFrxRevision(null);

        inlineCommentRevisionDetails.remove(inlineComment);
    }

    public Date getDateAdded()
    {
        return new Date(dateAdded);
    }

    public void setDateAdded(Date dateAdded)
    {
        this.dateAdded = dateAdded.getTime();
    }

    public Long getDateTimeAdded()
    {
        return this.dateAdded;
    }


    public void setDateTimeAdded(Long dateAdded)
    {
        this.dateAdded = dateAdded;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        // An unsaved instance is equal only to itself, even if all other fields match.
        if (this.id == null)
        {   // not saved yet
            return false;
        }

        if (o == null || !(o instanceof FRXRevision))
        {
            return false;
        }

        final Integer oid = ((FRXRevision) o).getId();
        return oid != null && this.id.equals(oid);
    }

    public int hashCode()
    {
        if (id == null)
        {
            // otherwise could violate contract..
            throw new IllegalStateException("Called hashCode with null id");
        }
        return this.id.hashCode();
    }


    public Set<InlineCommentRevisionDetail> getInlineCommentRevisionDetails()
    {
        return inlineCommentRevisionDetails;
    }

    public void setInlineCommentRevisionDetails(Set<InlineCommentRevisionDetail> inlineCommentRevisionDetails)
    {
        this.inlineCommentRevisionDetails = inlineCommentRevisionDetails;
    }

    public int getReadInlineCommentCount(User user)
    {
        int count = 0;
        Set<Comment> comments = getDistinctComments();
        // Counts the same distinct set as getCommentCount, but only the viewable comments that the
        // given user has read.
        for (final Comment comment : comments)
        {
            if (!isCommentViewable(comment))
            {
                continue;
            }
            if (comment.isRead(user))
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Returns an approximate number of lines changed. This is the number of lines added + the number of lines removed.
     * This information may not be present so the method returns 1 as a default.
     */
    public int getLinesChanged()
    {
        // Default used when the counts are missing or unparsable, so a file is never reported as
        // having zero changed lines.
        int linesChanged = 1;
        // getRevision() must be non-null here, or this throws NullPointerException.
        final String linesAddedDetail = getRevision().getDetail("linesAdded");
        final String linesRemovedDetail = getRevision().getDetail("linesRemoved");
        // Both details must be present; for example linesAdded "3" with linesRemoved missing or
        // empty gives 1, not 3.
        if (StringUtil.nullOrEmpty(linesAddedDetail) || StringUtil.nullOrEmpty(linesRemovedDetail))
        {
            return linesChanged;
        }
        try
        {
            final int linesAdded = Integer.parseInt(linesAddedDetail);
            final int linesRemoved = Integer.parseInt(linesRemovedDetail);
            // For example "5" and "2" give 7. If either value does not parse, say "x", the
            // exception is swallowed and the default of 1 is kept.
            linesChanged = linesAdded + linesRemoved;
        }
        catch (NumberFormatException e)
        {
        }
        return linesChanged;
    }
}
