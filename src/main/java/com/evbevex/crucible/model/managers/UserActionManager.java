/*
 * Defines the catalogue of review actions as an enum. Each action carries an identifier string,
 * display text, permission wording, several flags and the review types it applies to. The
 * identifiers are also exposed as string constants, which StateManager uses to label its
 * transitions. A lazily created singleton indexes the actions by identifier and by review type.
 * getAllowedActions hands the set for a review's type to ReviewUtil, which filters it for the
 * principal. resetForTests drops the singleton so the next getInstance call rebuilds it.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.tags.ReviewUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserActionManager {

    /**
     * Created on first getInstance call, which is synchronized.
     */
    private static UserActionManager INSTANCE;

    /**
     * Filled at class initialisation from the enum identifiers, e.g. ACTION_VIEW holds
     * "action:viewReview".
     */
    public static final String ACTION_VIEW              = Action.ACTION_VIEW.getName();
    public static final String ACTION_CREATE            = Action.ACTION_CREATE.getName();
    public static final String ACTION_ABANDON           = Action.ACTION_ABANDON.getName();
    public static final String ACTION_DELETE            = Action.ACTION_DELETE.getName();
    public static final String ACTION_SUBMIT            = Action.ACTION_SUBMIT.getName();
    public static final String ACTION_APPROVE           = Action.ACTION_APPROVE.getName();
    public static final String ACTION_REJECT            = Action.ACTION_REJECT.getName();
    public static final String ACTION_SUMMARIZE         = Action.ACTION_SUMMARIZE.getName();
    public static final String ACTION_CLOSE             = Action.ACTION_CLOSE.getName();
    public static final String ACTION_REOPEN            = Action.ACTION_REOPEN.getName();
    public static final String ACTION_RECOVER           = Action.ACTION_RECOVER.getName();
    public static final String ACTION_COMPLETE          = Action.ACTION_COMPLETE.getName();
    public static final String ACTION_UNCOMPLETE        = Action.ACTION_UNCOMPLETE.getName();
    public static final String ACTION_COMMENT           = Action.ACTION_COMMENT.getName();
    public static final String ACTION_MOD_FILES         = Action.ACTION_MOD_FILES.getName();
    public static final String ACTION_CLOSE_SNIPPET     = Action.ACTION_CLOSE_SNIPPET.getName();
    public static final String ACTION_REOPEN_SNIPPET    = Action.ACTION_REOPEN_SNIPPET.getName();
    public static final String ACTION_DELETE_SNIPPET    = Action.ACTION_DELETE_SNIPPET.getName();
    public static final String ACTION_CREATE_SNIPPET    = Action.ACTION_CREATE_SNIPPET.getName();

    /**
     * Flag order in the long constructor is confirmationNeeded, configurable,
     * crucibleLicenseRequired, allowsAnonymousPermission, then the review types.
     */
    public enum Action {
        /**
         * The only action that permits anonymous permission and the only one that applies to both
         * review and snippet types.
         */
        ACTION_VIEW("action:viewReview", "View", "view a review", false, true, false, true, Review.ReviewType.REVIEW, Review.ReviewType.SNIPPET),
        ACTION_CREATE("action:createReview", "Create", "create a review", false),
        ACTION_ABANDON("action:abandonReview", "Abandon", "abandon (i.e. cancel) a review", false),
        ACTION_DELETE("action:deleteReview", "Delete", "permanently delete a review", false),
        ACTION_SUBMIT("action:submitReview", "Submit", "submit a review to the moderator for approval", false),
        ACTION_APPROVE("action:approveReview", "Approve", "approve a review (i.e. issue it to the reviewers)", false),
        ACTION_REJECT("action:rejectReview", "Reject", "reject a review submitted for approval", false),
        ACTION_SUMMARIZE("action:summarizeReview", "Summarize", "summarize a review", false),
        ACTION_CLOSE("action:closeReview", "Close", "close a review once it has been summarized", true, true, true, false, Review.ReviewType.REVIEW),
        ACTION_REOPEN("action:reopenReview", "Re-Open", "re-open a closed review", false),
        ACTION_RECOVER("action:recoverReview", "Recover", "recover an abandoned review", false),
        ACTION_COMPLETE("action:completeReview", "Complete", "indicate they have completed a review", true, true, true, false, Review.ReviewType.REVIEW),
        ACTION_UNCOMPLETE("action:uncompleteReview", "Uncomplete", "indicate they have not completed a review, after indicating they have completed a review", false),
        ACTION_COMMENT("action:commentOnReview", "Comment", "add or remove a comment on a review", false),
        ACTION_MOD_FILES("action:modifyReviewFiles", "Edit Review Details", "change review details including the set of revisions being reviewed", false),
        ACTION_CLOSE_SNIPPET("action:closeSnippet", "Close", "close a snippet", false, false, true, false, Review.ReviewType.SNIPPET),
        ACTION_REOPEN_SNIPPET("action:reopenSnippet", "Re-Open", "reopen a closed snippet", false, false, true, false, Review.ReviewType.SNIPPET),
        ACTION_DELETE_SNIPPET("action:deleteSnippet", "Delete", "delete a snippet", true, false, true, false, Review.ReviewType.SNIPPET),
        ACTION_CREATE_SNIPPET("action:createSnippet", "Create", "create a snippet", false, false, true, false, Review.ReviewType.SNIPPET);

        private final String name, displayName, permissionDescription;
        private final boolean confirmationNeeded;
        /**
         * Enum constants are built before static fields initialise, so constructors cannot
         * register here; the static block below fills it once all constants exist.
         */
        private static Map<String,Action> mapByName = new HashMap<String,Action>();
        private final boolean configurable;
        private final boolean crucibleLicenseRequired;
        /**
         * Assigned only in the constructor.
         */
        private EnumSet<Review.ReviewType> reviewType;
        private final boolean allowsAnonymousPermission;

        static {
            for(Action a : values()) {
                mapByName.put(a.getName(), a);
            }
        }

        /**
         * Defaults: no confirmation, configurable, licence required, and review type REVIEW only;
         * ACTION_CREATE is built this way.
         */
        Action(final String name, final String displayName, final String permissionDescription, final boolean allowsAnonymousPermission) {
            this(name, displayName, permissionDescription, false, true, true, allowsAnonymousPermission, Review.ReviewType.REVIEW);
        }

        Action(final String name, final String displayName, final String permissionDescription, final boolean confirmationNeeded, final boolean configurable,
            final boolean crucibleLicenseRequired, final boolean allowsAnonymousPermission, final Review.ReviewType... reviewTypes) {
            this.name = name;
            this.displayName = displayName;
            this.permissionDescription = permissionDescription;
            this.confirmationNeeded = confirmationNeeded;
            this.configurable = configurable;
            this.crucibleLicenseRequired = crucibleLicenseRequired;
            this.allowsAnonymousPermission = allowsAnonymousPermission;
            // EnumSet.copyOf on a collection throws IllegalArgumentException when the collection
            // is empty, so every constant must name at least one review type; all of them do.
            reviewType = EnumSet.copyOf(Arrays.asList(reviewTypes));
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPermissionDescription() {
            return permissionDescription;
        }

        public String getPermissionViolationMsg() {
            // e.g. ACTION_ABANDON gives "you are not authorized to abandon (i.e. cancel) a
            // review".
            return "you are not authorized to "+ permissionDescription;
        }

        public boolean isConfirmationNeeded() {
            return confirmationNeeded;
        }

        public boolean isConfigurable() {
            return configurable;
        }

        public boolean isCrucibleLicenseRequired() {
            return crucibleLicenseRequired;
        }

        /**
         * Returns null for an unknown identifier.
         */
        public static Action getByName(String name) {
            return mapByName.get(name);
        }

        public boolean allowsAnonymousPermission()
        {
            return allowsAnonymousPermission;
        }
    }

    
    public static synchronized UserActionManager getInstance() {
        if (INSTANCE ==  null) {
            INSTANCE = new UserActionManager();
        }
        return INSTANCE;
    }

    /**
     * Clears the singleton so the next getInstance builds fresh maps.
     */
    public static void resetForTests() {
        INSTANCE = null;
    }

    private Map<String, Action>               actionMap = new HashMap<String, Action>();
    /**
     * Each action is listed under every type it declares, so ACTION_VIEW appears in both the
     * REVIEW and SNIPPET sets.
     */
    private Map<Review.ReviewType, Set<Action>> mapByType = new EnumMap<Review.ReviewType, Set<Action>>(Review.ReviewType.class);

    private UserActionManager() {
        setUpActions();
    }

    private void setUpActions() {
        for(Action a : Action.values()) {
            putAction(a);
        }
    }

    /**
     * Uses the same identifier keys as Action.getByName, so both lookups agree.
     */
    private void putAction(Action a) {
        actionMap.put(a.getName(), a);
        for(Review.ReviewType type : a.reviewType)
        {
            Set<Action> typeActions = mapByType.get(type);
            if(typeActions == null)
            {
                // An EnumSet keeps actions in declaration order when iterated.
                typeActions = EnumSet.noneOf(Action.class);
                mapByType.put(type, typeActions);
            }
            typeActions.add(a);
        }
    }

    public Action getAction(String name) {
        return actionMap.get(name);
    }

    /**
     * Unlike getAction, an unknown name raises NotFoundException, with the name in the message,
     * instead of returning null.
     */
    public Action ensureActionExists(String name) throws NotFoundException {
        Action action = getAction(name);
        if (action != null) {
            return action;
        }
        throw new NotFoundException(String.format("Action: %s not found", name));
    }

    public Collection<Action> getActions() {
        // Returns the map's values collection, whose iteration order is not defined.
        return actionMap.values();
    }

    public Collection<Action> getAllowedActions(Principal principal, Review review, ReviewUtil.AllowedActionsCache permissionCache)
    {
        // A review type with no registered actions yields null from mapByType, and that null is
        // passed on unchanged.
        return ReviewUtil.actionsAllowedForPrincipal(principal, mapByType.get(review.getType()), review, permissionCache);
    }
}
