/*
 * Answers what the effective user or a given principal may do on a review or project by handing
 * the project's permission scheme to the permission manager, and builds on those answers to decide
 * which review controls a page shows. The effective user provider is looked up from the Spring
 * context on first use and kept in a static field until resetEffectiveUserProvider clears it.
 * Optional caches are plain maps keyed by permission scheme id and the principal's participation
 * bitmask, plus an action or state name where needed. Principals with the same role in reviews
 * under the same scheme therefore share one cached answer.
 */
package com.evbevex.crucible.tags;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultPermissionManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Triple;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReviewUtil
{
    public static final int MAX_TITLE_LENGTH = 100;
    /**
     * Filled lazily by getEffectiveUserProvider and set back to null by
     * resetEffectiveUserProvider, so the Spring lookup runs again on the next call after a reset.
     */
    private static EffectiveUserProvider effectiveUserProvider;

    private static EffectiveUserProvider getEffectiveUserProvider()
    {
        if (effectiveUserProvider == null)
        {
            effectiveUserProvider = SpringContext.getComponentByClass(EffectiveUserProvider.class);
        }
        return effectiveUserProvider;
    }

    private static PermissionManager getPermissionManager()
    {
        return (PermissionManager) SpringContext.getComponent("permissionManager");
    }

    /**
     * After this call the next use of the provider fetches it from the Spring context again, which
     * picks up a different registered provider.
     */
    public static void resetEffectiveUserProvider()
    {
        effectiveUserProvider = null;
    }

    private static Principal getEffectivePrincipal()
    {
        return getEffectiveUserProvider().getEffectivePrincipal();
    }

    public static User getEffectiveUser()
    {
        return getEffectiveUserProvider().getEffectiveUser();
    }

    public static List<StateTransition> getStateActions(Review review)
    {
        return getStateActions(getEffectivePrincipal(), review, null);
    }

    /**
     * Keeps each transition of the review's current state that the principal may perform, checked
     * with a null user. If both approve and submit are permitted, submit is dropped. For example,
     * permitted [submit, approve, abandon] yields [approve, abandon]. The cache key uses the state
     * name, so one cached list serves every review in the same scheme, participation and state.
     */
    public static List<StateTransition> getStateActions(
            Principal principal,
            Review review,
            AllowedTransitionsCache cache)
    {
        PrincipalReviewStringKey key = PrincipalReviewStringKey.create(principal, review, review.getState().getName());
        // With no cache the list is rebuilt on every call; a cache miss shows up as null.
        List<StateTransition> allowedTrans = cache == null ? null : cache.get(key);
        if (allowedTrans == null)
        {
            allowedTrans = new LinkedList<StateTransition>();
            List<StateTransition> trans = review.getState().getStateProgressionActions();
            StateTransition sendToMod = null;
            boolean approveIncluded = false;
            for (StateTransition t : trans)
            {
                if (principalCanDoReviewAction(principal, null, t.getActionName(), review))
                {
                    if (t.getActionName().equals(UserActionManager.ACTION_SUBMIT))
                        sendToMod = t;
                    if (t.getActionName().equals(UserActionManager.ACTION_APPROVE))
                        approveIncluded = true;
                    allowedTrans.add(t);
                }
            }
            // Removal happens after the loop because approve may come after submit in the
            // progression list.
            if (approveIncluded && sendToMod != null)
            {
                allowedTrans.remove(sendToMod);
            }

            // The cache stores the same list object that is returned, so a caller that changes the
            // returned list also changes the cached entry.
            if (cache != null)
                cache.put(key, allowedTrans);
        }

        return allowedTrans;
    }

    public static List<StateTransition> getPrioritizedStateActions(Review review)
    {
        List<StateTransition> trans = getStateActions(review);
        // getStateActions is called here without a cache, so sorting changes only a fresh list.
        // The comparator returns the second priority minus the first, giving descending order:
        // priorities 1 and 5 compare as 5 - 1 = 4, so 5 comes first.
        Collections.sort(trans, new Comparator<StateTransition>()
        {
            public int compare(StateTransition stateTransition, StateTransition stateTransition1)
            {
                return stateTransition1.getPriority() - stateTransition.getPriority();
            }
        });
        return trans;
    }

    public static boolean isShowMarkAllCommentsRead(Review review, User user)
    {
        return review.checkUserCanComment(user);
    }

    public static boolean isShowDelete(Review review, User user)
    {
        // The permission check uses the effective user, not the user argument; the argument is
        // only tested for null.
        return canDoReviewAction(UserActionManager.ACTION_DELETE, review) && user != null && review.getState().isDeletable();
    }

    public static boolean isShowClose(Review review, User user)
    {
        return canDoReviewAction(UserActionManager.ACTION_CLOSE, review) && user != null && review.getState().isSummarizeState();
    }

    /**
     * Shown only to a logged-in reviewer who has not yet completed, while the review is in a
     * review state.
     */
    public static boolean isShowComplete(Review review, User user)
    {
        return canDoReviewAction(UserActionManager.ACTION_COMPLETE, review) && user != null
               && review.isUncompletedParticipant(user)
               && review.getState().isReviewState();
    }

    public static boolean isShowUncomplete(Review review, User user)
    {
        return canDoReviewAction(UserActionManager.ACTION_UNCOMPLETE, review) && user != null
               && review.isCompletedParticipant(user)
               && review.getState().isReviewState();
    }

    public static boolean isShowEmailReview(Review review)
    {
        return !Principal.Anonymous.isAnon(getEffectivePrincipal())
               && canDoReviewAction("action:viewReview", review)
               && !review.isSnippet();
    }

    /**
     * Needs the summarize permission, at least one reviewer, an open meta state, and a non-snippet
     * review.
     */
    public static boolean isShowNotifyIncompleteReviewer(Review review)
    {
        return !Principal.Anonymous.isAnon(getEffectivePrincipal())
               && canDoReviewAction("action:summarizeReview", review)
               && !review.getReviewers().isEmpty()
               && review.getState().isOpenMetaState()
               && !review.isSnippet();
    }

    public static boolean isShowTextReview(Review review)
    {
        return canDoReviewAction("action:viewReview", review);
    }

    /**
     * Builds a relative path of the form permaId/rawcontent/revisionId/fileName from the first
     * file revision of a snippet review; non-snippet reviews give null. A snippet with no file
     * revisions makes next() throw NoSuchElementException.
     */
    public static String snippetDownloadUrl(Review review)
    {
        if (review.isSnippet())
        {
            FileRevisionExtraInfo frx = review.getFrxs().iterator().next();
            CrucibleRevision cruRev = frx.getFileRevision();
            return review.getPermaId()
                   + "/rawcontent/"
                   + cruRev.getId()
                   + "/"
                   + cruRev.getFileName();
        }
        return null;
    }

    /**
     * An empty allowed-reviewer list on the project lets anyone join; otherwise the user must be
     * in it. The review must also allow joining, and the user must not already take part.
     */
    public static boolean isShowJoinReview(Review review, User user) throws DbException
    {
        return review.isAllowReviewerToJoin()
               && !isParticipant(review, user)
               && (review.getProject().getAllowedReviewers().contains(user)
                   || review.getProject().getAllowedReviewers().isEmpty());
    }

    /**
     * Same test as isShowJoinReview without the review's allow-join flag.
     */
    public static boolean isAllowedParticipant(Review review, User user) throws DbException
    {
        return !isParticipant(review, user)
               && (review.getProject().getAllowedReviewers().contains(user)
                   || review.getProject().getAllowedReviewers().isEmpty());
    }

    public static boolean isParticipant(Review review, User user)
    {
        return review.getParticipant(user) != null;
    }

    /**
     * Linear scan comparing each revision with equals; stops at the first match.
     */
    public static boolean isInReview(Review review, CrucibleRevision fr)
    {
        // look through my frxs for the one containing the FileRevision
        List<FRXRevision> frxRevs = review.getFRXRevisions();
        for (FRXRevision frxRev : frxRevs)
        {
            if (frxRev.getRevision().equals(fr))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Uncached check against the review's project scheme; the user may be null, as other callers
     * in this class pass.
     */
    public static boolean principalCanDoReviewAction(Principal p, User user, String actionName, Review review)
    {
        PermissionScheme ps = review.getProject().getPermissionScheme();
        return getPermissionManager().canPrincipalDoAction(ps, p, user, actionName, review);
    }

    /**
     * This method caches the action allow semantic for better big page performance
     *
     * @param p             the user to check for
     * @param actionName    the action to check
     * @param review        the review to check
     * @param permissionsCache the auth cache
     *
     * @return true if allowed
     */
    public static boolean principalCanDoReviewAction(
            Principal p, String actionName, Review review, ActionAllowedCache permissionsCache)
    {
        // A Boolean rather than a boolean lets null mark a cache miss, distinct from a cached
        // false.
        PrincipalReviewStringKey key = PrincipalReviewStringKey.create(p, review, actionName);
        Boolean allowed = permissionsCache == null ? null : permissionsCache.get(key);
        if (allowed == null)
        {
            PermissionScheme ps = review.getProject().getPermissionScheme();
            allowed = getPermissionManager().canPrincipalDoAction(ps, p, null, actionName, review);
            if (permissionsCache != null)
            {
                permissionsCache.put(key, allowed);
            }
        }
        return allowed;
    }

    public static Collection<UserActionManager.Action> actionsAllowedForPrincipal(Principal p, Collection<UserActionManager.Action> actions, Review review)
    {
        PermissionScheme ps = review.getProject().getPermissionScheme();
        return getPermissionManager().canPrincipalDoActions(ps, p, actions, review);
    }

    /**
     * The key holds only scheme and participation, not the actions collection, so one cache must
     * be used with a single fixed set of actions or it returns results computed for another set.
     */
    public static Collection<UserActionManager.Action> actionsAllowedForPrincipal(
            Principal p,
            Collection<UserActionManager.Action> actions,
            Review review, AllowedActionsCache actionsCache)
    {
        if (actionsCache == null)
        {
            return actionsAllowedForPrincipal(p, actions, review);
        }
        PrincipalReviewKey key = PrincipalReviewKey.create(p, review);
        Collection<UserActionManager.Action> actionsList = actionsCache.get(key);
        if (actionsList == null)
        {
            actionsList = actionsAllowedForPrincipal(p, actions, review);
            actionsCache.put(key, actionsList);
        }
        return actionsList;
    }

    public static boolean principalCanDoProjectAction(
            Principal principal,
            String actionName,
            Project project)
    {
        return principalCanDoProjectAction(principal, makeGroupManager(), actionName, project);
    }

    /**
     * A project with no permission scheme is logged and denied. Otherwise the check passes a null
     * user and null review, making it a project-level decision.
     */
    public static boolean principalCanDoProjectAction(
            Principal principal,
            GroupManager groupManager,
            String actionName,
            Project project)
    {
        PermissionScheme ps = project.getPermissionScheme();
        if (ps == null)
        {
            Logs.APP_LOG.error("Project " + project.getProjKey() + " has a null permission scheme.");
            return false;
        }
        return getPermissionManager().canPrincipalDoAction(ps, principal, null, actionName, null);
    }

    /**
     * Resolves a principal's groups through the application's user manager by user name; it is
     * built anew on each call.
     */
    private static GroupManager makeGroupManager()
    {
        return new GroupManager()
        {
            public List<String> getPrincipalGroups(Principal p) throws DbException
            {
                UserManager feum = AppConfig.getsConfig().getUserManager();
                return feum.getGroupsForUser(p.getUserName());
            }
        };
    }

    public static boolean canModifyReview(Review review)
    {
        return !review.getState().isClosedMetaState()
               && principalCanDoReviewAction(
                getEffectivePrincipal(),
                getEffectiveUser(),
                "action:modifyReviewFiles",
                review);
    }

    public static boolean canDoReviewAction(String actionName, Review review)
    {
        return principalCanDoReviewAction(
                getEffectivePrincipal(),
                getEffectiveUser(),
                actionName,
                review);
    }

    public static Collection<UserActionManager.Action> actionsAllowedForReview(Collection<UserActionManager.Action> actions, Review review)
    {
        return actionsAllowedForPrincipal(getEffectivePrincipal(), actions, review);
    }

    /**
     * Pairs the review with whether the effective principal may view it. An unknown id is logged
     * and gives a null review with false.
     */
    public static MaybeReview getSecuredReviewById(Integer id)
    {
        Review r = DefaultReviewManager.get().getReviewById(id);
        if (r == null)
        {
            Logs.APP_LOG.warn("Review with ID " + id + " not found while getting Review by ID");
            return new MaybeReview(r, false);
        }
        return new MaybeReview(r, canDoReviewAction(UserActionManager.ACTION_VIEW, r));
    }

    /**
     * Keeps the order of ids, drops unknown ids and reviews in a trash meta state, but keeps
     * reviews the user cannot view, flagged false, so callers must check the flag.
     */
    public static List<MaybeReview> getSecuredUndeadReviewsById(Collection<Integer> ids)
    {
        List<MaybeReview> reviews = new ArrayList<MaybeReview>();

        for (Integer id : ids)
        {
            MaybeReview mr = getSecuredReviewById(id);
            if (mr.getReview() != null
                && !mr.getReview().getState().isTrashMetaState())
            {
                reviews.add(mr);
            }
        }

        return reviews;
    }

    /**
     * True when the principal may perform the action in at least one project.
     */
    public static boolean principalCanDoAction(Principal p, String actionName)
    {
        return !DefaultPermissionManager.getProjectsPrincipalCanDoActionIn(p, actionName, makeGroupManager()).isEmpty();
    }

    public static boolean canDoAction(String actionName)
    {
        return principalCanDoAction(getEffectivePrincipal(), actionName);
    }

    /**
     * Returns a query string such as "?projectKey=ABC" only when the key is not blank, the project
     * exists and the effective principal may create in it; otherwise it returns an empty string.
     */
    public static String getProjectKey(String projectKey)
    {
        if (StringUtils.isNotBlank(projectKey))
        {
            ProjectManager projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
            Project p = projectManager.getProjectByKey(projectKey);
            if (p != null && principalCanDoProjectAction(getEffectivePrincipal(), UserActionManager.ACTION_CREATE, p))
            {
                return "?projectKey=" + projectKey;
            }
        }
        return "";
    }

    public static Object valueOrDefault(Object value, Object defaultVal)
    {
        return value == null ? defaultVal : value;
    }

    /**
     * Only the first letter, lower-cased, picks the unit, so "Hours" maps to HOUR and "weeks" to
     * WEEK_OF_YEAR. Any word starting with m maps to MONTH. Other letters throw
     * IllegalArgumentException, and an empty string makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public static Period makePeriod(int count, String units)
    {
        int u = Calendar.DAY_OF_YEAR;
        char firstLetter = units.toLowerCase().charAt(0);
        switch (firstLetter)
        {
            case 'h':
                u = Calendar.HOUR;
                break;
            case 'd':
                u = Calendar.DAY_OF_YEAR;
                break;
            case 'w':
                u = Calendar.WEEK_OF_YEAR;
                break;
            case 'm':
                u = Calendar.MONTH;
                break;
            default:
                throw new IllegalArgumentException("Unknown unit: " + units + "use hours, days, weeks, months");
        }
        Period p = new Period();
        p.tMinus(count, u);
        return p;
    }

    /**
     * Extracts a title (the first line) from a text. Also removes new lines and trims the result
     * @param text the text to extract the title from
     * @return a title is all new lines are removed and the result is trimmed
     */
    public static String extractReviewTitle(String text)
    {
        // Runs of carriage returns and line feeds become one space, so a multi-line text like
        // "Fix\r\nbug" turns into "Fix bug" before being cut to MAX_TITLE_LENGTH characters.
        String oneLine = text.replaceAll("[\r\n]+", " ");
        return StringUtil.firstLineOf(oneLine, MAX_TITLE_LENGTH, false, true, true);
    }

    /**
     * Cache of permitted actions per scheme and participation key; a plain HashMap with no
     * synchronization.
     */
    public static class AllowedActionsCache extends HashMap<PrincipalReviewKey, Collection<UserActionManager.Action>>
    {
    }

    /**
     * Cache of single yes/no permission answers per scheme, participation and action name.
     */
    public static class ActionAllowedCache extends HashMap<PrincipalReviewStringKey, Boolean>
    {

    }

    /**
     * Cache of permitted state transitions per scheme, participation and state name.
     */
    public static class AllowedTransitionsCache extends HashMap<PrincipalReviewStringKey, List<StateTransition>>
    {

    }

    /**
     * Pair of permission scheme id and participation bitmask; the principal's identity is not part
     * of it.
     */
    public static class PrincipalReviewKey extends Pair<Integer, Integer>
    {
        private PrincipalReviewKey(Integer comp1, Integer comp2)
        {
            super(comp1, comp2);
        }

        public static PrincipalReviewKey create(Principal p, Review review)
        {
            int permissionScheme = review.getProject().getPermissionScheme().getId();
            int participations = 0;
            // A null principal keeps participations at 0, the same key as a non-participant.
            if (p != null)
            {
                for (ReviewParticipant rp : review.getParticipants())
                {
                    if (rp.getUser().getUsername().equals(p.getUserName()))
                    {
                        // Author adds 1, moderator 2 and reviewer 4, so an author who also reviews
                        // gets 5. The value is assigned, not combined, so if several participant
                        // entries match the user name, the last one wins.
                        participations = (rp.isAuthor() ? 1 : 0) +
                                         (rp.isModerator() ? 2 : 0) +
                                         (rp.isReviewer() ? 4 : 0);
                    }
                }
            }
            return new PrincipalReviewKey(permissionScheme, participations);
        }
    }

    /**
     * Extends the participation key with a string, either an action name or a state name depending
     * on the caller.
     */
    public static class PrincipalReviewStringKey extends Triple<Integer, Integer, String>
    {
        private PrincipalReviewStringKey(int permissionScheme, int participations, String string)
        {
            super(permissionScheme, participations, string);
        }

        public static PrincipalReviewStringKey create(Principal p, Review review, String s)
        {
            PrincipalReviewKey k = PrincipalReviewKey.create(p, review);
            return new PrincipalReviewStringKey(k.getFirst(), k.getSecond(), s);
        }
    }
}
