/*
 * Declares the review operations: creating reviews, looking them up by numeric id or perma id,
 * filtering, counting, searching, changing state and deleting. It also holds the four built-in
 * review roles and the perma-id pattern as constants. ReviewIterator loads its batches through
 * getReviewsOrderedByIds and passes over null entries in the result.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.util.ReviewSort;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Creates, finds, counts and deletes reviews, and moves them between states.
 */
public interface ReviewManager {
    /**
     * The roles a user can have in a review.
     */
    Role AUTHOR = new Role("author");
    Role MODERATOR = new Role("moderator");
    Role REVIEWER = new Role("reviewer");
    /**
     * CREATOR is separate from AUTHOR; the completion notification events notify only AUTHOR and
     * MODERATOR.
     */
    Role CREATOR = new Role("creator");

    /**
     * A review perma id: the project key (group 1), a dash and the review number (group 2).
     */
    Pattern PERMAID_PROG = Pattern.compile("([A-Za-z0-9\\-]+)-(\\d+)");

    Review createSnippetReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator);

    /**
     * Only this create method declares DbException; the snippet and plain forms declare none.
     */
    Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator) throws DbException;

    Review createReview(ProjectManager projectManager, Project project, String name, User creator);

    Collection<Review> getReviews();

    Iterable<Review> getAllReviews();

    int getMatchingReviewCount(ReviewFilterDef filter);

    Object2LongMap<String> getReviewCountForUsers(Path path, String repoName, Set<String> users);

    Object2LongMap<String> getReviewCountByRep();

    Collection<Review> getMatchingReviews(ReviewFilterDef f, String title);

    /**
     * This is the only matching-id query that takes a ReviewSort and returns a List; the overload
     * without a sort returns a Collection.
     */
    List<Integer> getMatchingReviewIds(ReviewFilterDef f, String title, ReviewSort sort);

    Collection<Integer> getMatchingReviewIds(ReviewFilterDef f, String title);

    int getMatchingReviewCount(ReviewFilterDef f, String title);

    List<Review> findReviewsByDueDate(Project p, Date dueBefore);

    /**
     * This and searchReviewForTerms return raw Set and List types, so callers must cast the
     * elements themselves.
     */
    Set searchReviewForTerm(String term, String selector, String grouper, Integer limit);

    List searchReviewForTerms(Principal principal, List<String> terms, String selector, String grouper, Integer limit, String projectKey);

    Role ensureReviewRoleExists(String roleName) throws NotFoundException;

    List<Review> getReviewsWithLinkedJira(String key);

    Map<String, Long> countStatesOn(Date date, Project project);

    void processLogRecords(Date from, Date to, Project project, LogRecordProcessor processor);

    Collection<Review> getReviewsInStates(String[] states);

    Collection<Review> getReviewsInStates(Project project, String[] states);

    List<Object[]> getRevisionDetailsConsideredInReviews(String repname);

    boolean isConsideredInReview(CrucibleRevision fr, Integer reviewId);

    int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project);

    List<Review> getReviewChildren(Review parent);

    List<Review> getReviewChildren(Review parent, String[] states, boolean inState);

    Review getReviewById(int id);

    /**
     * It declares the checked PermaIdFormatException, unlike parsePermaId and the PermaIdKey
     * overload, which declare none.
     */
    Review getReviewByPermaId(String permaId) throws PermaIdFormatException;

    PermaIdKey parsePermaId(String permaId);

    Review getReviewByPermaId(PermaIdKey permaKey);

    boolean reviewExists(String permaId);

    boolean reviewExists(PermaIdKey permaKey);

    /**
     * The prefetchSize overload matches ReviewIterator's constructor, which raises batch sizes
     * below 1 to 1.
     */
    ReviewIterator getReviewIteratorForIds(Collection<Integer> ids);

    ReviewIterator getReviewIteratorForIds(Collection<Integer> ids, int prefetchSize);

    /**
     * ReviewIterator relies on this method: it passes sublists of ids, skips null entries in the
     * returned list and keeps the rest in order.
     */
    List<Review> getReviewsOrderedByIds(List<Integer> ids);

    List<Review> getReviewsByIds(Collection<Integer> ids);

    /**
     * This overloads getReviewById(int). An Integer argument selects this form without unboxing,
     * and an int argument selects the other.
     */
    Review getReviewById(Integer id);

    boolean isVisible(Review r, Principal p);

    ReviewParticipant addReviewer(Review review, User user);

    boolean deleteReview(Review review, User deleter);

    /**
     * It declares plain Exception, so callers must handle any checked exception.
     */
    void changeState(Review review, String action, User currentUser) throws Exception;

}
