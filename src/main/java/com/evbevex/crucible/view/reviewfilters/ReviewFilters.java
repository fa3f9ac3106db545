/*
 * Defines the named review filters and builds a ReviewFilterDef for each. FilterKey gives every
 * filter a string id that fromId maps back to the constant. getFilterDefByKey dispatches on the
 * key to a builder that fills in state names from StateManager, the current user in role fields,
 * the project and the review type. Container filters such as Inbox, Outbox, Archive, To Do and To
 * Summarize call getFilterDefByKey again for their children, so each request returns a newly built
 * tree. The user and project are read at build time, so setUser or setProject affects only
 * definitions built after the call.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Review.ReviewType;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.evbevex.crucible.view.reviewfilters.ReviewFilters.FilterKey.*;

public class ReviewFilters {
    /**
     * The key strings are what fromId maps back from. They must stay unique, or the later constant
     * overwrites the earlier one in the map.
     */
    public enum FilterKey {
        // review filters
        ALL_REVIEWS("allReviews"),
        ALL_OPEN_REVIEWS("allOpenReviews"),
        ALL_CLOSED_REVIEWS("allClosedReviews"),
        ALL_DRAFT_REVIEWS("draftReviews"),
        INBOX("inbox"),
        OUTBOX("outbox"),
        ARCHIVE("archive"),
        // user-dependent filters
        TO_REVIEW("toReview"),
        ACTIVE_PARTICIPANT("activeParticipant"),
        REQUIRE_MY_APPROVAL("requireMyApproval"),
        TO_SUMMARIZE("toSummarize"),
        OUT_FOR_REVIEW("outForReview"),
        MY_DRAFT("drafts"),
        MY_OPEN("open"),
        MY_CLOSED("closed"),
        MY_TRASH("trash"),
        CUSTOM("custom"),
        MY_COMPLETED("completed"),
        MY_TODO("todo"),

        // snippet filters
        ALL_SNIPPETS("allSnippets"),
        ALL_OPEN_SNIPPETS("allOpenSnippets"),
        MY_SNIPPETS("mySnippets"),
        MY_OPEN_SNIPPETS("myOpenSnippets");

        public final String id;

        private static final Map<String, FilterKey> keyToFilter;

        static {
            // The map is sized to the number of constants, and the null check skips constants
            // without an id, which fromId then cannot return. Each of the 23 constants has a
            // non-null id, so all of them are mapped.
            Map<String, FilterKey> map = new HashMap<String, FilterKey>(FilterKey.values().length);

            for (FilterKey type : values()) {
                if (type.id != null) {
                    map.put(type.id, type);
                }
            }
            // The map is copied into a ConcurrentHashMap, so fromId(null) throws
            // NullPointerException instead of returning null.
            keyToFilter = Collections.unmodifiableMap(new ConcurrentHashMap<String, FilterKey>(map));
        }

        /**
         * Looks up by id string, not by constant name: "drafts" gives MY_DRAFT, "draftReviews"
         * gives ALL_DRAFT_REVIEWS, and an unknown id gives null.
         */
        public static FilterKey fromId(String id) {
            return keyToFilter.get(id);
        }


        FilterKey(String id) {
            this.id = id;
        }
    }


    /**
     * This is the same singleton that some builders below reach directly as StateManager.INSTANCE.
     * It supplies every state name array set on a definition.
     */
    private final StateManager stateMgr = StateManager.INSTANCE;

    /**
     * Copied into the reviewer, moderator, author or creator fields of the user-dependent
     * definitions. The project constructor leaves it null unless setUser is called.
     */
    private User user;
    public void setUser(User user) {
        this.user = user;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Copied into each definition's project field as it is built. The user constructor leaves it
     * null unless setProject is called.
     */
    private Project project;

    public ReviewFilters(User user) {
        this.user = user;
    }

    public ReviewFilters(Project project) {
        this.project = project;
    }

    public User getUser() {
        return user;
    }

    /**
     * Each call builds new definitions, including all children of a container. All 23 constants
     * have a case, so the warning and null return are reached only by a constant added without
     * one. A null key throws NullPointerException at the switch.
     */
    public ReviewFilterDef getFilterDefByKey(FilterKey key) {
        switch (key) {
            case INBOX:
                return getInboxFilterDef();

            case OUTBOX:
                return getOutboxFilterDef();

            case ARCHIVE:
                return getArchiveFilterDef();

            case ALL_REVIEWS:
                return getAllReviewsFilterDef();

            case ALL_OPEN_REVIEWS:
                return getAllOpenReviewsFilterDef();

            case ALL_CLOSED_REVIEWS:
                return getAllClosedReviewsFilterDef();

            case ALL_DRAFT_REVIEWS:
                return getAllDraftReviewsFilterDef();

            // user dependent
            case TO_REVIEW:
                return getToReviewFilterDef();

            case ACTIVE_PARTICIPANT:
                return getAllActiveReviewsIParticipateIn();

            case REQUIRE_MY_APPROVAL:
                return getRequireMyApprovalFilterDef();

            case TO_SUMMARIZE:
                return getToSummarizeFilterDef();

            case OUT_FOR_REVIEW:
                return getOutForReviewFilterDef();

            case MY_DRAFT:
                return getAllMyDraftReviewsFilterDef();

            case MY_OPEN:
                return getAllMyOpenReviewsFilterDef();

            case MY_COMPLETED:
                return getMyCompletedReviewsFilterDef();

            case MY_TODO:
                return getToDoFilterDef();

            case MY_CLOSED:
                return getAllMyClosedReviewsFilterDef();

            case MY_TRASH:
                return getMyTrashedReviewsFilterDef();

            case MY_OPEN_SNIPPETS:
                return getMyOpenSnippetsFilterDef();

            case MY_SNIPPETS:
                return getAllMySnippetsFilterDef();

            case ALL_OPEN_SNIPPETS:
                return getOpenSnippetsFilterDef();

            case ALL_SNIPPETS:
                return getAllSnippetsFilterDef();

            case CUSTOM:
                return getCustomFilterDef();

            default:
                Logs.APP_LOG.warn("No filter with name " + key + " found");
                return null;
        }
    }

    private ReviewFilterDef getInboxFilterDef() {
        // Inbox nests four child definitions, built in this order through getFilterDefByKey, and
        // each child reads the same user and project at this moment.
        ReviewFilterDef f = new ReviewFilterDef(INBOX,
                getFilterDefByKey(TO_REVIEW),
                getFilterDefByKey(TO_SUMMARIZE),
                getFilterDefByKey(MY_DRAFT),
                getFilterDefByKey(REQUIRE_MY_APPROVAL));
        f.filterName = "Inbox";
        f.filterDescription = "All reviews requiring my attention";
        f.project = project;
        return f;
    }

    /**
     * The reviews waiting on the user's own action: to review, to summarize and to approve.
     */
    private ReviewFilterDef getToDoFilterDef() {
        // Same children as Inbox minus MY_DRAFT, so Inbox has four children and To Do has three.
        ReviewFilterDef f = new ReviewFilterDef(MY_TODO,
                getFilterDefByKey(TO_REVIEW),
                getFilterDefByKey(TO_SUMMARIZE),
                getFilterDefByKey(REQUIRE_MY_APPROVAL));
        f.filterName = "To Do";
        f.filterDescription = "Reviews awaiting my action";
        f.project = project;
        return f;
    }

    private ReviewFilterDef getOutboxFilterDef() {
        // Outbox pairs OUT_FOR_REVIEW, where the user is moderator or author, with MY_COMPLETED,
        // where the user is a reviewer marked complete.
        ReviewFilterDef f = new ReviewFilterDef(OUTBOX,
                getFilterDefByKey(OUT_FOR_REVIEW),
                getFilterDefByKey(MY_COMPLETED));
        f.filterName = "Outbox";
        f.filterDescription = "Reviews awaiting action by others";
        f.project = project;
        return f;
    }

    private ReviewFilterDef getArchiveFilterDef() {
        // Archive pairs MY_CLOSED, which puts the user in all four role fields, with MY_TRASH,
        // which sets the user only as creator.
        ReviewFilterDef f = new ReviewFilterDef(ARCHIVE,
                getFilterDefByKey(MY_CLOSED),
                getFilterDefByKey(MY_TRASH));
        f.filterName = "Archive";
        f.filterDescription = "Archived reviews";
        f.project = project;
        return f;
    }

    private ReviewFilterDef getAllReviewsFilterDef() {
        ReviewFilterDef f = new ReviewFilterDef(ALL_REVIEWS);
        // No reviewType and no description are set, whereas ALL_OPEN_REVIEWS and
        // ALL_CLOSED_REVIEWS both set ReviewType.REVIEW.
        f.state = StateManager.INSTANCE.getNotDeadStateNames();
        f.filterName = "All Reviews";
        f.project = project;
        return f;
    }

    private ReviewFilterDef getAllDraftReviewsFilterDef() {
        // All Draft Reviews filter
        ReviewFilterDef f = new ReviewFilterDef(ALL_DRAFT_REVIEWS);
        // A one-element state array with no creator or type. MY_DRAFT uses the same state but adds
        // the user as creator and REVIEW as the type.
        f.state = new String[]{stateMgr.getDraftState().getName()};
        f.filterDescription = "All Draft reviews";
        f.filterName = "Drafts";
        f.project = project;
        return f;
    }

    private ReviewFilterDef getAllOpenReviewsFilterDef() {
        // All Open Reviews filter
        ReviewFilterDef f = new ReviewFilterDef(ALL_OPEN_REVIEWS);
        f.state = StateManager.INSTANCE.getOpenStateNames();
        f.filterName = "All Open Reviews";
        f.project = project;
        f.reviewType = ReviewType.REVIEW;
        return f;
    }

    private ReviewFilterDef getAllClosedReviewsFilterDef() {
        // All Closed Reviews filter
        ReviewFilterDef f = new ReviewFilterDef(ALL_CLOSED_REVIEWS);
        f.state = StateManager.INSTANCE.getClosedStateNames();
        f.filterName = "All Closed Reviews";
        f.project = project;
        f.reviewType = Review.ReviewType.REVIEW;
        return f;
    }

    private ReviewFilterDef getToReviewFilterDef() {
        // 'To Review' filter
        ReviewFilterDef f = new ReviewFilterDef(TO_REVIEW);
        // TO_REVIEW, OUT_FOR_REVIEW and the first To Summarize part all use this single review
        // state and differ only in role and completion fields.
        f.state = new String[]{stateMgr.getReviewState().getName()};
        f.filterName = "To Review";
        f.filterDescription = "Reviews you need to do as reviewer";
        f.reviewer = user;
        // On the reviewer side, TO_REVIEW in Inbox sets complete to FALSE while MY_COMPLETED in
        // Outbox sets it to true.
        f.complete = Boolean.FALSE;
        f.project = project;

        return f;
    }

    private ReviewFilterDef getRequireMyApprovalFilterDef() {
        // Require My Approval filter
        ReviewFilterDef f = new ReviewFilterDef(REQUIRE_MY_APPROVAL);
        // Here the user is set as moderator, not reviewer, together with the approval state.
        f.state = new String[]{stateMgr.getApprovalState().getName()};
        f.filterName = "Require My Approval";
        f.filterDescription = "Reviews awaiting my approval";
        f.moderator = user;
        f.project = project;
        return f;
    }

    private ReviewFilterDef getToSummarizeFilterDef() {
        // 'To Summarize' filter
        ReviewFilterDef withCompleteReviewers = new ReviewFilterDef(null);
        withCompleteReviewers.state = new String[]{stateMgr.getReviewState().getName()};
        withCompleteReviewers.moderator = user;
        withCompleteReviewers.allReviewersComplete = Boolean.TRUE;
        withCompleteReviewers.project = project;

        ReviewFilterDef inSummarize = new ReviewFilterDef(null);
        inSummarize.state = new String[]{stateMgr.getSummarizeState().getName()};
        inSummarize.moderator = user;
        inSummarize.project = project;

        // The project is carried by the two parts; the container itself gets only a name and
        // description.
        ReviewFilterDef f = new ReviewFilterDef(TO_SUMMARIZE,
                withCompleteReviewers,
                inSummarize);
        f.filterName = "To Summarize";
        f.filterDescription = "Reviews that need summarizing";
        return f;
    }

    private ReviewFilterDef getOutForReviewFilterDef() {
        // 'Out for review' filter
        ReviewFilterDef f = new ReviewFilterDef(OUT_FOR_REVIEW);
        f.state = new String[]{stateMgr.getReviewState().getName()};
        f.filterName = "Out For Review";
        f.filterDescription = "Reviews that are in progress but don't require your immediate action";
        f.moderator = user;
        f.author = user;
        // orRoles is set while both moderator and author hold the user. allReviewersComplete is
        // FALSE here and TRUE in the first To Summarize part, so for a moderator in the review
        // state the two definitions differ only by that flag.
        f.orRoles = true;
        f.allReviewersComplete = Boolean.FALSE;
        f.project = project;

        return f;
    }

    private ReviewFilterDef getAllMyDraftReviewsFilterDef() {
        // In Draft filter
        ReviewFilterDef f = new ReviewFilterDef(MY_DRAFT);
        // Matches on creator rather than author, as MY_OPEN, MY_TRASH and the snippet definitions
        // also do.
        f.state = new String[]{stateMgr.getDraftState().getName()};
        f.filterDescription = "My draft reviews";
        f.filterName = "In Draft";
        f.creator = user;
        f.project = project;
        f.reviewType = ReviewType.REVIEW;
        return f;
    }

    private ReviewFilterDef getMyCompletedReviewsFilterDef() {
        // Completed filter
        ReviewFilterDef f = new ReviewFilterDef(MY_COMPLETED);
        // Uses every open state name, a wider set than TO_REVIEW's single review state. The
        // literal true is autoboxed into the complete field.
        f.state = stateMgr.getOpenStateNames();
        f.filterName = "Completed";
        f.filterDescription = "Open reviews I have completed";
        f.reviewer = user;
        f.complete = true;
        f.project = project;
        f.reviewType = ReviewType.REVIEW;

        return f;
    }

    private ReviewFilterDef getAllMyOpenReviewsFilterDef() {
        // Open filter
        ReviewFilterDef f = new ReviewFilterDef(MY_OPEN);
        // Like MY_COMPLETED this sets complete to true, but with the user as creator instead of
        // reviewer.
        f.state = stateMgr.getOpenStateNames();
        f.filterName = "Open";
        f.filterDescription = "Open reviews I have created";
        f.creator = user;
        f.complete = true;
        f.project = project;
        f.reviewType = ReviewType.REVIEW;
        return f;
    }

    private ReviewFilterDef getAllMyClosedReviewsFilterDef() {
        // Closed filter
        ReviewFilterDef f = new ReviewFilterDef(MY_CLOSED);
        // All four role fields hold the user with orRoles set, as ACTIVE_PARTICIPANT does for open
        // states. The two differ in their state set and in ACTIVE_PARTICIPANT's complete FALSE.
        f.state = stateMgr.getClosedStateNames();
        f.filterName = "Closed";
        f.filterDescription = "Closed reviews I participated in";

        f.author = user;
        f.moderator = user;
        f.creator = user;
        f.reviewer = user;
        f.orRoles = true;
        f.project = project;
        f.reviewType = ReviewType.REVIEW;

        return f;
    }

    public ReviewFilterDef getCustomFilterDef() {
        // Custom filter
        ReviewFilterDef f = new ReviewFilterDef(CUSTOM);
        f.filterName = "Custom Filter";

        return f;
    }

    private ReviewFilterDef getMyTrashedReviewsFilterDef() {
        // Abandoned filter
        ReviewFilterDef f = new ReviewFilterDef(MY_TRASH);
        // The only definition here on the dead state, with the user as creator. No reviewType is
        // set, unlike the other creator-based review definitions.
        f.state = new String[]{stateMgr.getDeadState().getName()};
        f.filterDescription = "My abandoned reviews";
        f.filterName = "Abandoned";
        f.creator = user;
        f.project = project;
        return f;
    }

    private ReviewFilterDef getAllActiveReviewsIParticipateIn() {
        // Active Participant filter
        ReviewFilterDef f = new ReviewFilterDef(ACTIVE_PARTICIPANT);
        f.orRoles = true;
        f.author = user;
        f.moderator = user;
        f.creator = user;
        f.reviewer = user;
        f.state = StateManager.INSTANCE.getOpenStateNames();
        f.filterName = "Active";
        // FALSE here excludes none of the four roles by name; it is the only completion flag
        // combined with orRoles in this class.
        f.complete = Boolean.FALSE;
        f.filterDescription = "Any reviews I have an incomplete role in";
        f.project = project;
        f.reviewType = Review.ReviewType.REVIEW;
        return f;
    }

    private ReviewFilterDef getMyOpenSnippetsFilterDef() {
        ReviewFilterDef f = new ReviewFilterDef(MY_OPEN_SNIPPETS);
        // The open snippet variants use the open state names with ReviewType.SNIPPET, while
        // MY_SNIPPETS and ALL_SNIPPETS set no state at all.
        f.state = stateMgr.getOpenStateNames();
        f.filterName = "My Open Snippets";
        f.filterDescription = "Open snippets I have created";
        f.creator = user;
        f.project = project;
        f.reviewType = ReviewType.SNIPPET;
        return f;
    }

    private ReviewFilterDef getAllMySnippetsFilterDef() {
        ReviewFilterDef f = new ReviewFilterDef(MY_SNIPPETS);
        // Differs from MY_OPEN_SNIPPETS only by having no state array and by its name and
        // description.
        f.filterName = "My Snippets";
        f.filterDescription = "Snippets I have created";
        f.creator = user;
        f.project = project;
        f.reviewType = ReviewType.SNIPPET;
        return f;
    }

    private ReviewFilterDef getOpenSnippetsFilterDef() {
        ReviewFilterDef f = new ReviewFilterDef(ALL_OPEN_SNIPPETS);
        f.state = stateMgr.getOpenStateNames();
        f.filterName = "All Open Snippets";
        f.filterDescription = "All open snippets";
        f.project = project;
        f.reviewType = ReviewType.SNIPPET;
        return f;
    }

    private ReviewFilterDef getAllSnippetsFilterDef() {
        ReviewFilterDef f = new ReviewFilterDef(ALL_SNIPPETS);
        // The broadest snippet definition: only the project and ReviewType.SNIPPET, with no state
        // and no creator.
        f.filterName = "All Snippets";
        f.filterDescription = "All snippets";
        f.project = project;
        f.reviewType = ReviewType.SNIPPET;
        return f;
    }

}
