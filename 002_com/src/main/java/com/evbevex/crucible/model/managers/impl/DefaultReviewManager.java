/*
 * Creates, finds, reports on and deletes review entities through the Hibernate session that
 * HibernateUtil returns at each call. Creation saves a new review first to get its ID, then adds a
 * perma-id, logs the state, and publishes a created event. Filtered lookups ask the review item
 * indexer for ids and then load the entities with a batched in-clause query; other lookups and
 * reports build HQL strings and bind parameters. Deletion removes notifications, comments,
 * participants, child links, revisions, patches, uploads and activity items in a fixed order
 * inside one transaction, then logs the deletion and publishes a deleted event. A static instance
 * field gives code outside Spring access to the manager; each constructor call stores itself
 * there, so the latest instance built wins.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.ReviewCreatedEventImpl;
import com.atlassian.crucible.event.ReviewDeletedEventImpl;
import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.AuthorizationException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleActivityItem;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.ActionManager;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that is also exported to plugins. It keeps no session or entity state of its
 * own; every method fetches the current session when it runs.
 */
@Component
@AvailableToPlugins
public class DefaultReviewManager implements ReviewManager
{

    private final EventPublisher eventPublisher;

    /**
     * Injected through the setter rather than the constructor. The index-based lookups
     * getReviewIdsAsRolesInStates and getReviewsInState dereference it.
     */
    private ReviewItemIndexer reviewItemIndexer;

    private final NotificationManager notificationManager;
    private final ActionManager actionManager;
    private final SPIUtils spiUtils;
    private SPIUserUtils spiUserUtils;
    private final CommentManager commentManager;

    /**
     * Shared by get(), create() and set(). Every constructor call overwrites it through set(this).
     */
    private static ReviewManager instance;

    @Autowired
    public DefaultReviewManager(EventPublisher eventPublisher,NotificationManager notificationManager,
                                ActionManager actionManager, SPIUtils spiUtils, SPIUserUtils spiUserUtils,
                                CommentManager commentManager)
    {
        this.eventPublisher = eventPublisher;
        this.notificationManager = notificationManager;
        this.actionManager = actionManager;
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
        this.commentManager = commentManager;
        set(this);
    }

    /**
     * Returns the registered instance if there is one. Otherwise it builds one whose collaborators
     * are all null; that constructor registers itself, and the assignment here stores the same
     * object again.
     */
    public static ReviewManager create()
    {
        if (instance == null)
        {
            // TODO constructor is not safe to publish "this" as it's being instantiated
            instance = new DefaultReviewManager(null,null,null,null,null,null);
        }

        return instance;
    }

    @Autowired
    public void setReviewItemIndexer(ReviewItemIndexer reviewItemIndexer)
    {
        this.reviewItemIndexer = reviewItemIndexer;
    }

    /**
     * Resolves the bean from the Spring context lazily, on the first call that finds no registered
     * instance, and caches it in the static field.
     */
    public static ReviewManager get()
    {
        if (instance == null)
        {
            instance = SpringContext.getComponentByClass(ReviewManager.class);
        }

        return instance;
    }

    public static void set(ReviewManager reviewManager)
    {
        instance = reviewManager;
    }

    public void setSPIUserUtils(SPIUserUtils spiUserUtils)
    {
        this.spiUserUtils = spiUserUtils;
    }

    /**
     * Every query in this class goes through this method, so each one runs in whatever session is
     * current at call time.
     */
    private Session session()
    {
        return HibernateUtil.currentSession();
    }

    /**
     * Starts snippet reviews in the snippet open state instead of the first workflow state. It
     * always allows reviewers to join. It sets the description to the project's default
     * objectives, or to an empty string when those are null.
     */
    public Review createSnippetReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator)
    {
        Review review = doCreateReview(projectManager, project, Review.ReviewType.SNIPPET, name, creator,
                StateManager.INSTANCE.getSnippetOpenState());

        if (!StringUtils.isEmpty(project.getDefaultRepositoryName())) {
            review.setDefaultSource(project.getDefaultRepositoryName());
        }

        review.setAllowReviewerToJoin(true);
        review.setDescription(StringUtils.defaultString(project.getDefaultObjectives()));

        sendReviewCreatedEvent(review, creator);

        return review;
    }

    /**
     * Builds a standard review and applies project defaults: moderator, default source, reviewers,
     * due and reminder dates, join policy and description. The created event is published only
     * after all defaults are set, so listeners see the finished review.
     */
    public Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator) throws  DbException
    {
        Review review = doCreateReview(projectManager, project, Review.ReviewType.REVIEW, name, creator);
        // set up some defaults
        if (project.isModeratorEnabled()) {
            if (project.getDefaultModerator() != null)
                review.setModerator(project.getDefaultModerator());
        }
        if (!StringUtils.isEmpty(project.getDefaultRepositoryName())) {
            review.setDefaultSource(project.getDefaultRepositoryName());
        }

        final Set<User> reviewers = project.getDefaultReviewers();
        // Each default reviewer is added through addReviewer, so any participant rules in Review
        // apply to these reviewers too.
        for (User reviewer : reviewers) {
            review.addReviewer(reviewer);
        }
        // Due dates count from the current time rounded to the nearest half hour, not from the
        // exact creation instant.
        final Date nowRounded = DateHelper.getNearestHalfHour(new Date());
        Date dueDate = null;
        Date reminderDate = null;
        Integer duration = project.getDefaultDuration();
        // Example: a duration of 3 makes the due date 3 working days after the rounded now, in the
        // creator's time zone, and the reminder 1 working day before that. A duration of 1 sets a
        // due date but no reminder. A null or zero duration leaves both dates null.
        if (duration != null && duration > 0) {
            // we've set a due date so set the reminder to be 1 working day before
            final TimeZone timeZone = AppConfig.getUserTimeZone(creator.getUsername());
            dueDate  = ISO8601DateHelper.addWorkingDays(nowRounded, duration, timeZone);
            if (duration > 1) { // it's nonsense to set reminder on the same day as due

                reminderDate = ISO8601DateHelper.addWorkingDays(dueDate, -1, timeZone);
            }
        }
        review.setDueDate(dueDate);
        review.setReminderDate(reminderDate);
        review.setAllowReviewerToJoin(project.isAllowReviewersToJoin());
        // Unlike the snippet path, the description is copied as is, so it can be null here.
        review.setDescription(project.getDefaultObjectives());

        sendReviewCreatedEvent(review, creator);

        return review;
    }

    /**
     * Converts the model user to its SPI data form before publishing, since the event carries that
     * form rather than the model User.
     */
    private void sendReviewCreatedEvent(Review review, User user)
    {
        eventPublisher.publish(new ReviewCreatedEventImpl(review, spiUserUtils.createUserData(user)));
    }

    public Review createReview(ProjectManager projectManager, Project project, String name, User creator)
    {
        final Review r = doCreateReview(projectManager, project, Review.ReviewType.REVIEW, name, creator);

        sendReviewCreatedEvent(r, creator);

        return r;
    }

    /**
     * Starts ordinary reviews in the state manager's first state.
     */
    private Review doCreateReview(ProjectManager projectManager, Project project, Review.ReviewType type, String name, User creator)
    {
        return doCreateReview(projectManager, project, type, name, creator, StateManager.INSTANCE.getFirstState());
    }

    /**
     * The order matters here. The review must be saved first so it has an ID, because the perma-id
     * and both log entries need getId(). The creator and the latest metrics version are set after
     * logging.
     */
    private Review doCreateReview(ProjectManager projectManager, Project project, Review.ReviewType type, String name,
                                  User creator, State firstState)
    {
        Review review;
        review = new Review(projectManager, project, type, name, firstState);
        session().save(review);          // generate an ID
        review.addPermaId(projectManager, project);  // and PermaID
        review.setProject(project);      // attach to project

        // Records the initial state as a state change, so the state-change reports below also
        // include each review's starting state.
        LogManager.logStateChange(review.getStateName(), review.getId(), creator);
        LogManager.logReviewCreated(review, creator);

        review.setMetricsVersion(MetricsManager.INSTANCE.getLatestVersion());
        review.setCreator(creator);
        return review;
    }

    /**
     * Loads every review whose state is not the dead state, oldest first. Passing inState false
     * builds a "<>" fragment, such as (review.stateName <> 'X' ).
     */
    public Collection<Review> getReviews()
    {
        final String[] states = {StateManager.INSTANCE.getDeadState().getName()};

        StringBuilder query = new StringBuilder("select review from Review review where ");
        query.append(makeSelectReviewsByStateFrag(states, false));
        query.append(" order by review.createDateTime");

        Query q = session().createQuery(query.toString());
        //noinspection unchecked
        return (List<Review>) q.list();
    }

    /**
     * Builds the query once, but each iterator() call runs it again through Query.iterate, which
     * loads entities lazily. The returned Iterable is tied to the session that was current when
     * this method ran.
     */
    public Iterable<Review> getAllReviews()
    {
        final Query q = session().createQuery("from Review");
        return new Iterable<Review>()
        {
            public Iterator<Review> iterator()
            {
                //noinspection unchecked
                return q.iterate();
            }
        };
    }

    /**
     * Counts the ids the index returns for the filter, so the count follows the same rules as
     * getReviewIdsAsRolesInStates.
     */
    public int countVisibleReviews(ReviewFilterDef filter)
    {
        return getReviewIdsAsRolesInStates(filter, null).size();
    }

    /**
     * Returns the count of reviews (distinct) for a given username that
     * the user participated in
     */
    public Object2LongMap<String> getReviewCountForUsers(Path path, String repoName, Set<String> users)
    {
        // The path and repository constraint applies only when both a path and a non-empty
        // repository name are given. Only then are the revision joins added, since the where
        // clause refers to them.
        boolean shouldConstrain = path != null && !StringUtils.isEmpty(repoName);

        // Counting distinct review ids means a review with several matching revisions or
        // participant rows adds one to a user's count, not several.
        StringBuilder query = new StringBuilder("select count(distinct r.id), rp.user.username");
        query.append(" from ReviewParticipant rp join rp.review r");
        if (shouldConstrain) {
            query.append(" join r.frxs frx join frx.frxRevisions frxRev");
        }

        query.append(" where (" +
                "r.stateName = 'Closed' or " +                        
                "r.stateName = 'Review' or " +
                "r.stateName = 'Summarize')");
        if (shouldConstrain) {
            query.append(" and (frxRev.revision.storedPath.path = :path or frxRev.revision.storedPath.path like :subPath)");
            query.append(" and frxRev.revision.sourceName = :repoName ");
        }


        // A null or empty user set means all users, because no "in" clause is added at all.
        boolean hasUsers = users != null && !users.isEmpty();
        if (hasUsers) {
            query.append(" and rp.user.username in (:users)");
        }

        query.append(" group by rp.user.username");

        final Query q = session().createQuery(query.toString());

        if (shouldConstrain) {
            // Example: for the path src/main, the query matches the exact path src/main and
            // anything under src/main/, but not src/mainx. The root path uses "%" as the sub-path,
            // so every path matches.
            final String subPath = path.isRoot() ? "%" : StringUtil.escapeSQL(path) + "/%";
            q.setString("path", StringUtil.escapeSQL(path));
            q.setString("subPath", subPath);
            q.setString("repoName", repoName);

        }
        if (hasUsers) {
            q.setParameterList("users", users);
        }

        @SuppressWarnings({"unchecked"}) final List<Object[]> queryResult = q.list();
        // Users with no matching reviews are absent from the map. Callers get the map's default
        // return value for them.
        Object2LongOpenHashMap map = new Object2LongOpenHashMap();
        for (Object[] columns : queryResult)
        {
            Long count = (Long) columns[0];
            String username = (String) columns[1];
            map.put(username, count);
        }
        return map;
    }

        /**
     * Returns the count of reviews by repo name
     */
    public Object2LongMap<String> getReviewCountByRep()
    {
        // Counts are per repository source name. A review holding revisions from two repositories
        // adds one to each of them. Reviews with no revisions never appear, because of the inner
        // joins.
        StringBuilder query = new StringBuilder("select count(distinct r.id), frxRev.revision.sourceName ");
        query.append(" from Review r");
        query.append(" join r.frxs frx join frx.frxRevisions frxRev");

        query.append(" where (r.stateName = 'Closed' or " +
                "r.stateName = 'Review' or " +                        
                "r.stateName = 'Summarize')");
        query.append(" group by frxRev.revision.sourceName");

        final Query q = session().createQuery(query.toString());
        @SuppressWarnings({"unchecked"}) final List<Object[]> queryResult = q.list();
        Object2LongOpenHashMap map = new Object2LongOpenHashMap();
        for (Object[] columns : queryResult)
        {
            Long count = (Long) columns[0];
            String repname = (String) columns[1];
            map.put(repname, count);
        }
        return map;
    }

    public Collection<Review> getReviewsAsRolesInStates(ReviewFilterDef f, String title)
    {
        // The index supplies the ids and the entities are then loaded in batches, so results
        // follow the load order of getReviewsByIds.
        return getReviewsByIds(getReviewIdsAsRolesInStates(f, title));
    }



    public Collection<Integer> getReviewIdsAsRolesInStates(ReviewFilterDef f, String title)
    {
        // A container filter is the union of its children, resolved recursively. Ids are appended
        // in child order and duplicates are not removed.
        if (f.isContainer())
        {
            IntList results = new IntArrayList();

            for (ReviewFilterDef child : f.getFilters())
            {
                results.addAll(getReviewIdsAsRolesInStates(child, title));
            }

            return results;
        }

        CrucibleReviewQueryBuilder queryBuilder = new CrucibleReviewQueryBuilder();

        // The title filter is applied only when a title is given. Null and empty both mean no
        // title constraint.
        if (!StringUtils.isEmpty(title))
        {
            queryBuilder.title(title);
        }

        // The second argument true means reviews must be in one of the listed states, not outside
        // them.
        queryBuilder.states(f.state,true);
        queryBuilder.participants(f.creator, f.author, f.moderator, f.reviewer, f.orRoles, f.complete);
        queryBuilder.allComplete(f.allReviewersComplete);

        if (f.project != null)
        {
            queryBuilder.projectId(f.project.getId());
        }

        if (f.reviewType != null)
        {
            queryBuilder.reviewType(f.reviewType);
        }

        // Index failures are logged and turn into an empty result, so callers cannot tell an error
        // from no matches.
        try
        {
            return reviewItemIndexer.findIds(queryBuilder.build(), "reviewPK");
        }
        catch (DbException e)
        {
            Logs.APP_LOG.error("Exception",e);
            return Collections.emptyList();
        }
    }

    /**
     * The state list comes from the all-open-reviews filter. A null project searches every
     * project. If that filter has no states, only the due-date condition applies.
     */
    public List<Review> findReviewsByDueDate(Project p, Date dueBefore)
    {
        ReviewFilterDef filterDef = new ReviewFilters(p).getFilterDefByKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS);
        String stateFrag = makeSelectReviewsByStateFrag(filterDef.state,true);
        Query q = session().createQuery("select review from Review review where " +
                (p != null?"review.project = :p and ":"")+
                (stateFrag == null ? "" : stateFrag + " and ")+
                "review.dueDateTime < :dueBefore order by review.dueDateTime");
        if (p != null)
            q.setEntity("p", p);
        // Due dates are compared as epoch milliseconds. Results are ordered from the earliest due
        // date.
        q.setLong("dueBefore", dueBefore.getTime());

        //noinspection unchecked
        return (List<Review>) q.list();
    }

    /**
     * Runs without a principal or a project key, so no permission filter applies. Collecting into
     * a HashSet drops duplicates and the result order.
     */
    public Set searchReviewForTerm(String term, String selector, String grouper, Integer limit)
    {
        return new HashSet<Object>(
                searchReviewForTerms(null, Collections.singletonList(term), selector, grouper, limit, null));
    }

    public List searchReviewForTerms(Principal principal, List<String> terms, String selector, String grouper,
                                     Integer limit, String projectKey)
    {
        // An empty term list returns at once, because joining no term groups would leave an empty
        // "( )" in the query.
        if (terms.isEmpty())
        {
            return Collections.emptyList();
        }
        String permissionFilter = "";
        // With a principal, matches are limited to projects that principal can view. If the
        // principal can view none, the result is empty instead of the search running without that
        // restriction.
        if (principal != null)
        {
            permissionFilter = filterByProjects(principal);
            if (StringUtil.nullOrEmpty(permissionFilter))
            {
                return Collections.emptyList();
            }
            permissionFilter = "(" + permissionFilter + ") and ";
        }

        List<String> termQueries = new ArrayList<String>();
        // like-patterns bound as query parameters term0, term1, ...
        List<String> termParams = new ArrayList<String>();
        // Each term becomes one parenthesized OR group, and the groups are joined with "and", so a
        // review must match every term. Example: the terms "fix" and "api" need both substrings
        // somewhere across name, description or project key.
        for (String term : terms)
        {
            Review r = null;
            // A term that parses as a perma-id also matches that review's id directly, even when
            // the text appears in none of the searched fields.
            PermaIdKey permaKey = parsePermaId(term);
            if (permaKey != null)
            {
                r = getReviewByPermaId(permaKey);
            }

            // Lower-casing with Locale.US keeps the case mapping the same whatever the default
            // locale, to match the lower() calls in the query.
            term = term.toLowerCase(Locale.US);
            // Parameter names follow list positions: the first term binds as term0, the second as
            // term1. The binding loop below uses the same index to fill them.
            String param = "term" + termParams.size();
            termParams.add("%" + term + "%");
            StringBuilder sb = new StringBuilder();

            sb.append("(lower(review.name) like :").append(param).append(" ")
                    .append("or lower(review.description) like :").append(param).append(" ")
                    .append("or lower(proj.projKey) like :").append(param).append(" ");

            // A term that is exactly a state name also matches reviews in that state. The query
            // uses the state manager's canonical name for it.
            if (StateManager.INSTANCE.isStateName(term))
            {
                sb.append("or review.stateName = '")
                        .append(StateManager.INSTANCE.getStateByName(term).getName())
                        .append("' ");
            }

            if (r != null)
            {
                sb.append("or review.id = ").append(r.getId());
            }
            sb.append(")");

            termQueries.add(sb.toString());
        }
        String termQuery = StringUtil.join(termQueries, " and ");

        // The selector and grouper are placed into the HQL as given, so callers choose the
        // projection and grouping. Dead reviews are always excluded, and the highest ids come
        // first.
        String qstr = new StringBuilder()
                .append("select ").append(selector).append(" ")
                .append("from Review review join review.project proj where ")
                .append(permissionFilter)
                .append("( ").append(termQuery).append(") ")
                .append("and review.stateName <> '")
                .append(StateManager.INSTANCE.getDeadState().getName()).append("' ")
                .append(projectKey == null ? "" : " and proj.projKey = :projectKey ")
                .append(grouper != null ? "group by " + grouper : "")
                .append(" order by review.id desc")
                .toString();

        // Any failure while building or running the query is logged and returns an empty list.
        try
        {
            Query q = session().createQuery(qstr);
            for (int i = 0; i < termParams.size(); i++)
                q.setString("term" + i, termParams.get(i));
            if (projectKey != null)
                q.setString("projectKey", projectKey);
            if (limit != null)
                q.setMaxResults(limit);
            //noinspection unchecked
            return q.list();
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Exception",e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds OR-joined equality tests on project key, for example proj.projKey = 'A' or
     * proj.projKey = 'B'. It returns an empty string when the principal can view no project.
     */
    private String filterByProjects(Principal principal)
    {
        StringBuilder sb = new StringBuilder();
        for (Project project : PermissionManager.getProjectsPrincipalCanView(principal))
        {
            if (sb.length() != 0)
            {
                sb.append(" or ");
            }

            sb.append(" proj.projKey = '").append(project.getProjKey()).append("'");
        }
        return sb.toString();
    }

    /**
     * Matches project keys that contain the term after the key is lower-cased. The term itself is
     * bound as given, and selector and grouper are inserted verbatim.
     */
    public List searchReviewProject(String term, String selector, String grouper)
    {
        String qstr = new StringBuilder()
                .append("select ").append(selector).append(" ")
                .append("from Review review join review.project proj ")
                .append("where ")
                .append("lower(proj.projKey) like :term ")
                .append(grouper != null ? "group by " + grouper : "")
                .toString();
        Query q = session().createQuery(qstr);
        q.setString("term", "%" + term + "%");

        //noinspection unchecked
        return q.list();
    }

    public List searchReviewJiraKey(String key)
    {
        String qstr = "select review from Review review where review.jiraIssueKey = :issueKey order by review.id";

        // Exact match on the review's issue key field, ordered by review id.
        Query q = session().createQuery("select review from Review review where review.jiraIssueKey = :issueKey order by review.id");
        q.setString("issueKey", key);
        //noinspection unchecked
        return q.list();
    }

    public Map<String, Long> countStatesOn(Date d, Project project)
    {
        // Only logs before the date are read, newest first. So the first log met for each review
        // is that review's most recent state as of the date.
        String qstr = "select log from StateChangeLog log where " +
                "log.reviewId in (select review.id from Review review where review.project = :project) and " +
                "log.dateTimeStamp < :date " +
                "order by log.dateTimeStamp desc";

        Query q = session().createQuery(qstr);
        q.setLong("date", d.getTime());
        q.setEntity("project", project);
        //noinspection unchecked
        List<StateChangeLog> logs = q.list();
        Set<Integer> reviews = new HashSet<Integer>();

        //noinspection unchecked
        Object2LongOpenHashMap stateCounts = new Object2LongOpenHashMap();
        stateCounts.defaultReturnValue(0L);

        // Example: a review with a Draft log at t1 and a Review log at t2, both before the date,
        // is counted once under Review. Reviews with no log before the date add nothing.
        for (StateChangeLog log : logs)
        {
            if (!reviews.contains(log.getReviewId()))
            {
                long count = stateCounts.getLong(log.getNewState());
                stateCounts.put(log.getNewState(), ++count);
                reviews.add(log.getReviewId());
            }
        }
        return stateCounts;
    }

    public List<StateChangeLog> retrieveNonDraftStateChangeLogs(Date from, Date to, Project project,
                                                                int maxResults, boolean desc,
                                                                List<Path> paths, String repoName,
                                                                String username, IntSet reviewIds)
    {

        // build query depending on parameters

        StringBuilder builder = new StringBuilder("select distinct log ");
        builder.append("from StateChangeLog log, Review review ");

        // The revision join is added only when a path constraint applies, because the matching
        // where clause refers to frx and frxRevision.
        builder.append(hasPathConstraint(paths,repoName) ? ", FileRevisionExtraInfo frx join frx.frxRevisions frxRevision " : "");
        builder.append(" where ");
        // Draft transitions are always left out. The upper bound is inclusive: logs at exactly the
        // to time are kept.
        builder.append(to != null ? " log.dateTimeStamp <= :to and " : "")
                .append(" (log.newState != 'Draft')");
        // With a from date, a log must both start at or after it and still be current then,
        // meaning it has no superseded time or was superseded at or after from.
        builder.append(from != null ? " and (log.supersededTime = null or log.supersededTime >= :from) " : "");
        builder.append(from != null?" and log.dateTimeStamp >= :from ":"");
        builder.append(" and review.id = log.reviewId ").append(project != null?"and review.project = :project ":"");
        builder.append(username != null ? " and log.user.username = :user ":"");
        // Only the first path is used, as a prefix match on the escaped path followed by "%",
        // within the given repository.
        builder.append(hasPathConstraint(paths, repoName)
                ? " and (frx.review.id = review.id and " +
                "frxRevision.revision.storedPath.path like :path and frxRevision.revision.sourceName = :repoName) "
                : "");

        // reviewIds must not be null. An empty set means no id restriction. The ids are written
        // into the query as integer literals, separated by commas.
        if (!reviewIds.isEmpty()) {
            builder.append(" and review.id in (");
            IntIterator it = reviewIds.iterator();
            String sep = "";
            while (it.hasNext()) {
                builder.append(sep);
                builder.append(it.nextInt());
                sep = " , ";
            }
            builder.append(" ) ");
        }
        builder.append("order by log.dateTimeStamp ");
        builder.append(desc? " desc " : "");
        final Query q = session().createQuery(builder.toString());


        // set up parameters on query
        if (to != null)
            q.setLong("to", to.getTime());
        if (from != null)
            q.setLong("from", from.getTime());
        if (username != null)
            q.setString("user", username);
        if (project != null)
            q.setEntity("project", project);
        // A maxResults of zero or less means no limit.
        if (maxResults > 0)
            q.setMaxResults(maxResults);


        if (hasPathConstraint(paths,repoName)) {
            Path p = paths.get(0);
            q.setString("path", StringUtil.escapeSQL(p) + "%");
            q.setString("repoName", repoName);
        }
                //noinspection unchecked
        return q.list();
    }

    public Map<String, Pair<StateChangeLog, Review>> getLatestStateChangeByUser(Principal currentUser)
    {
       // A null user collection means every user who has a non-draft state change.
       return getLatestStateChangeForUsers(currentUser, null);
    }

    public Map<String, Pair<StateChangeLog, Review>> getLatestStateChangeForUsers(Principal currentUser, Collection<String> users)
    {
        boolean hasUsers = users != null && !users.isEmpty();

        // Takes the highest log id per user, so this relies on log ids growing in the order logs
        // are written.
        StringBuilder sQuery = new StringBuilder("select max(log2.id) from StateChangeLog log2 " +
                                                "where log2.newState != 'Draft' ");
        if (hasUsers) {
           sQuery.append("and log2.user.username in (:users) ");
        }
        sQuery.append("group by log2.user.username");

        final Query sq = session().createQuery(sQuery.toString());
        if (hasUsers) {
            sq.setParameterList("users", users);
        }
        final Query oq = session().createQuery("select log, review from" +
                " StateChangeLog log, Review review where log.id = :logId and log.reviewId = review.id");

        // Runs one follow-up query per user id. A user whose latest log belongs to a review the
        // current user cannot view is left out entirely; there is no fallback to an earlier log.
        Map<String, Pair<StateChangeLog, Review>> result = new HashMap<String, Pair<StateChangeLog, Review>>();
        //noinspection unchecked
        for (Integer logId : (List<Integer>)sq.list())
        {
            oq.setInteger("logId", logId);
            @SuppressWarnings({"unchecked"}) final List<Object[]> queryResult = oq.list();

            // assumption there is only one...
            for (Object[] columns : queryResult)
            {
                StateChangeLog log = (StateChangeLog) columns[0];
                Review review = (Review) columns[1];
                if (ReviewUtil.principalCanDoReviewAction(currentUser, null, UserActionManager.ACTION_VIEW, review))
                {
                    result.put(log.getUser().getUsername(), Pair.newInstance(log, review));
                }
            }
        }
        return result;
    }

    /**
     * True only for a non-empty path list together with a non-empty repository name.
     */
    private boolean hasPathConstraint(List<Path> paths, String repoName)
    {
        return paths != null && paths.size() >= 1 && !StringUtils.isEmpty(repoName);
    }

    /**
     * Sends the processor every log that overlaps the period: logs that started before to and were
     * not superseded by from. They are ordered by review and then time, so each review's history
     * arrives in one run, in order.
     */
    public void processLogRecords(Date from, Date to, Project project, LogRecordProcessor processor)
    {
        String qstr = "select log from StateChangeLog log, Review review where " +
                "log.dateTimeStamp < :to and (log.supersededTime = null or log.supersededTime > :from) and " +
                "review.id = log.reviewId and " +
                "review.project = :project " +
                "order by log.reviewId, log.dateTimeStamp";

        Query q = session().createQuery(qstr);
        q.setLong("to", to.getTime());
        q.setLong("from", from.getTime());
        q.setEntity("project", project);

        for (Object o : q.list())
        {
            processor.handle((StateChangeLog) o);
        }
        // Called once after the loop, even when there were no logs.
        processor.afterFinalRecord();
    }

    public Collection<Review> getReviewsInStates(String[] states)
    {
        return getReviewsInState(null, states, true);
    }

    public Collection<Review> getReviewsInStates(Project project, String[] states)
    {
        return getReviewsInState(project, states, true);
    }

    /**
     * Returns null, not an empty collection, when states is null or empty. Index failures print a
     * stack trace and return an empty list.
     */
    private Collection<Review> getReviewsInState(Project project, String[] states, boolean inState)
    {
        if (states != null && states.length != 0)
        {
            CrucibleReviewQueryBuilder queryBuilder = new CrucibleReviewQueryBuilder();
            queryBuilder.states(states, inState);
            if (project != null)
                queryBuilder.projectId(project.getId());

            try
            {
                return getReviewsByIds(reviewItemIndexer.findIds(queryBuilder.build(), "reviewPK"));
            }
            catch (DbException e)
            {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }
        return null;
    }

    /**
     * Example: {"Draft","Review"} with inState true gives (review.stateName = 'Draft' or
     * review.stateName = 'Review' ); with false it gives "<>" tests joined by "and". Null or empty
     * input returns null, and callers then leave the fragment out.
     */
    private String makeSelectReviewsByStateFrag(String[] states, boolean inState)
    {
        if (states == null || states.length == 0)
            return null;

        String cond = inState?"=":"<>";
        String logic = inState?"or":"and";

        StringBuilder qstr = new StringBuilder("(review.stateName ")
                .append(cond)
                .append(" '")
                .append(states[0])
                .append("' ");
        for (int i = 1; i < states.length; i++)
        {
            String state = states[i];
            qstr.append(logic)
                    .append(" review.stateName ")
                    .append(cond)
                    .append(" '")
                    .append(state)
                    .append("' ");
        }
        return qstr.append(")").toString();
    }

    /**
     * @return a list of Object[], that hold the path,revision,reviewid and review-state
     *         for all revisions in reviews that can be found for the supplied source name.
     *         The results are NOT distinct for revisions.
     */
    public List<Object[]> getRevisionDetailsConsideredInReviews(String repname)
    {
        // Each row holds path, revision, review id and review state. Rows are not distinct. The
        // order-0 revision of any frx shown as a diff is excluded, even when it is that frx's only
        // revision.
        Query q = session().createQuery("select rev.spr.storedPath.path, " +
                "   rev.spr.revision, " +
                "   frx.review.id, frx.review.stateName " +
                "from FileRevisionExtraInfo frx join frx.frxRevisions frxRev join frxRev.revision rev " +
                "where :sourceName = rev.spr.sourceName and not (frx.showAsDiff = true and frxRev.order = 0)");
        q.setString("sourceName", repname);
        //noinspection unchecked
        return (List<Object[]>) q.list();
    }

    /**
     * Returns false if the review, its frx for the revision, or the revision entry is missing.
     */
    public boolean isConsideredInReview(CrucibleRevision fr, Integer reviewId)
    {
        final Review review = getReviewById(reviewId);
        if (review == null)
            return false;
        
        final FileRevisionExtraInfo frx = review.getFRX(fr);
        if (frx == null) return false;
        final FRXRevision frxRev = frx.getFRXRevision(fr);
        if (frxRev == null) return false;

        // Example: an frx shown as a diff with revisions at order 0 and 1 returns false for order
        // 0 and true for order 1. An frx with a single revision returns true even at order 0. Any
        // frx not shown as a diff returns true.
        int numRevs = frx.getFrxRevisions().size();
        return !frx.getShowAsDiff() ||
                frxRev.getOrder() != 0 ||
                (numRevs == 1);

    }


    public int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project)
    {
        // Counts reviews created after startDate up to and including endDate, leaving out dead and
        // draft reviews.
        Query q = session().createQuery("select count(review) from Review review " +
                "where review.project = :project and review.createDateTime > :startDate " +
                    "and review.createDateTime <= :endDate and review.stateName != :deadState " +
                        "and review.stateName != :draftState");
        q.setEntity("project", project);
        q.setLong("startDate", startDate.getTime());
        q.setLong("endDate", endDate.getTime());
        q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
        q.setString("draftState", StateManager.INSTANCE.getDraftState().getName());

        return ((Long) q.uniqueResult()).intValue();
    }

    public List<Review> getReviewChildren(Review parent)
    {
        // By default, dead children are left out.
        return getReviewChildren(parent,new String[] {StateManager.INSTANCE.getDeadState().getName()}, false);
    }

    public List<Review> getReviewChildren(Review parent, String[] states, boolean inState)
    {
        // A null or empty state array gives no state fragment, so every child is returned.
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        Query q = session().createQuery("select review from Review review where "+
            (stateFrag == null ? "" : stateFrag + " and ") +
            "review.parentReview = :parent");
        q.setEntity("parent", parent);

        //noinspection unchecked
        return (List<Review>) q.list();
    }

    /**
     * Boxes the id and uses the Integer overload. session.get returns null when no review has that
     * id.
     */
    public Review getReviewById(int id)
    {
        return getReviewById(Integer.valueOf(id));
    }

    /**
     * Throws for null input or text that does not parse. Text that parses but names no review
     * returns null.
     */
    public Review getReviewByPermaId(String permaId) throws PermaIdFormatException
    {
        if (permaId == null)
            throw new PermaIdFormatException("Null Review PermaId");

        PermaIdKey permaKey = parsePermaId(permaId);
        if (permaKey != null)
            return getReviewByPermaId(permaKey);
        else
            throw new PermaIdFormatException("'" + permaId +"' is an invalid Review PermaId");
    }

    public PermaIdKey parsePermaId(String permaId)
    {
        // The whole string must match. Group 1 becomes the project key and group 2 the number.
        Matcher m = PERMAID_PROG.matcher(permaId);
        if (m.matches())
        {
            return new PermaIdKey(m.group(1), Integer.parseInt(m.group(2)));
        }
        return null;
    }

    public Review getReviewByPermaId(PermaIdKey permaKey)
    {
        // Compares project keys in lower case on both sides, so keys match whatever their case.
        // uniqueResult returns null when no row matches.
        Query q = session().createQuery("select rpid.review from ReviewPermaId rpid " +
                "where lower(rpid.permaIdKey.projKey) = :projKey and rpid.permaIdKey.number = :number");
        q.setString("projKey", permaKey.getProjKey().toLowerCase(Locale.US));
        q.setInteger("number", permaKey.getNumber());

        return (Review) q.uniqueResult();
    }

    public boolean reviewExists(String permaId)
    {
        return reviewExists(parsePermaId(permaId));
    }

    /**
     * Shares the same case-insensitive key comparison as the lookup. A null key, for example from
     * text that did not parse, counts as not existing.
     */
    public boolean reviewExists(PermaIdKey permaKey)
    {
        if (permaKey == null)
            return false;

        Query q = session().createQuery("select count(*) from ReviewPermaId rpid " +
                "where lower(rpid.permaIdKey.projKey) = :projKey and rpid.permaIdKey.number = :number");
        q.setString("projKey", permaKey.getProjKey().toLowerCase(Locale.US));
        q.setInteger("number", permaKey.getNumber());
        return ((Number) q.uniqueResult()).intValue() > 0;
    }

    public Collection<Review> getReviewsByIds(Collection<Integer> ids)
    {
        // Returns an empty list at once for no ids, before any query is built.
        if (ids.size() == 0)
        {
            return Collections.emptyList();
        }
        Query q = session().createQuery("from Review review where review.id in (:ids)");

        // The helper runs the in-clause query in batches over a linked-list copy of the ids. The
        // visitor collects every row and returns true for each one.
        HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(q,"ids", Lists.newLinkedList(ids));

        final List<Review> results = new ArrayList<Review>();

        helper.execute(new HqlBatchedInClauseHelper.QueryResultVisitor<Review>() {
            public boolean visit(Review row)
            {
                results.add(row);
                return true;
            }
        });

        return results;
    }

    public Review getReviewById(Integer id)
    {
        return (Review) session().get(Review.class, id);
    }

    public Review getById(Integer id)
    {
        return getReviewById(id);
    }

    /**
     * A LinkedHashMap keeps the order of the input reviews. A repeated id keeps its first position
     * but holds the last RowDetail.
     */
    public LinkedHashMap<Integer, RowDetail> getReviewDetailsMap(Collection<Review> reviews)
    {
        LinkedHashMap<Integer, RowDetail> reviewDetails = new LinkedHashMap<Integer, RowDetail>();
        for (Review review : reviews)
        {
            reviewDetails.put(review.getId(), new RowDetail(review));
        }

        return reviewDetails;
    }

    public boolean isVisible(Review r, Principal p)
    {
        return ReviewUtil.principalCanDoReviewAction(p, null, UserActionManager.ACTION_VIEW, r);
    }

    /**
     * The perma-id and id are read before any deletion, so the error log can still name the
     * review. The finally block rolls back whatever was not committed. A HibernateException is
     * logged and returns false; other exceptions propagate after that rollback.
     */
    public boolean deleteReview(Review review, User deleter)
    {
        final String permaId = review.getPermaId();
        final int id = review.getId();
        try
        {
            HibernateUtil.beginTransaction();

            // delete any notifications
            notificationManager.deleteNotifications(review);

            // delete comments
            review.deleteAllComments();
            // Comments are removed from the review first; commentManager then cleans the review's
            // comments after the transaction is bounced.
            HibernateUtil.bounceTransaction();
            commentManager.cleanReviewComments(review);

            
            // remove relationships so we don't get hibernate ObjectDeleted exceptions

            review.setParentReview(null);

            // Participants are deleted one by one and the collection is cleared, so the review no
            // longer refers to deleted rows.
            for (ReviewParticipant p : review.getParticipants())
            {
                ParticipantManager.deleteParticipant(p);
            }
            review.getParticipants().clear();

            // Children are detached by clearing their parent link, whatever their state, and the
            // transaction is bounced before the review itself can be deleted.
            clearChildren(review);
            // Must clear the review children before deleting the Review
            HibernateUtil.bounceTransaction();

            // delete associated revisions
            removeRevisions(review);
            // Patch revisions go before upload revisions. Both are deleted through their managers,
            // not through the review.
            deletePatchRevisions(review);
            deleteUploadRevisions(review);

            // Delete Crucible Activity Items
            deleteCrucibleActivityItems(review);

            // remove review from project
            review.getProject().removeReview(review);

            // do the database
            session().delete(review);

            // finish
            HibernateUtil.commitTransaction();

            // Logging and the event run only after the commit succeeds, so a failed deletion
            // publishes nothing.
            LogManager.logStateChange("Deleted", review.getId(), deleter);
            Logs.APP_LOG.info("Deleted review " + permaId);

            eventPublisher.publish(new ReviewDeletedEventImpl(review, spiUserUtils.createUserData(deleter)));

            return true;
        }
        catch (HibernateException e)
        {
            Logs.APP_LOG.error("Trying to delete review " + permaId + "(" + id + ")", e);
            return false;
        }
        finally
        {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    private void deleteCrucibleActivityItems(Review review)
    {
        // Each activity item is loaded through iterate and deleted one at a time with the session.
        final Iterator<CrucibleActivityItem> it = session().createQuery("from CrucibleActivityItem logItem where reviewId = :reviewId")
                .setInteger("reviewId", review.getId()).iterate();

        while (it.hasNext())
        {
          session().delete(it.next());
        }
    }

    public void changeState(Review review, String action, User currentUser) throws Exception
    {
        // The authorization check comes first. Only then is the transition for the action looked
        // up in the current state; a missing transition also throws AuthorizationException.
        if (ReviewUtil.canDoReviewAction(action, review))
        {
            StateTransition st = review.getState().getTransition(action);
            // The old state is captured before setState so that the event can report both the old
            // and the new state.
            final State oldState = review.getState();

            if (st == null)
                throw new AuthorizationException("You can't do " + action + " in state " + review.getState().getName());

            // The transition is logged against the review before its state changes. The plain
            // state log below records the new state.
            LogManager.logReviewStateChange(review, currentUser, action, st.getNextState());

            review.setState(st.getNextState());
            LogManager.logStateChange(review.getState().toString(), review.getId(), currentUser);


            // Entry scripts and invite processing run after the new state is set, so both see the
            // review in its new state.
            review.getState().processEntryScripts(currentUser, review, actionManager);

            // process the invite mechanisms
            InviteManager.processReviewStateChange(st, review, currentUser);

            eventPublisher.publish(new ReviewStateChangedEventImpl(review,
                    spiUtils.modelStateToDataState(oldState),
                    spiUtils.modelStateToDataState(review.getState()),
                    action,
                    spiUtils.createUserData(currentUser)));

        }
        else
            throw new AuthorizationException("Crucible unauthorised action.");
    }


    private void clearChildren(Review review)
    {
        // Passing an empty state array builds no state fragment, so every child is detached,
        // whatever its state.
        List<Review> children = getReviewChildren(review, new String[] {}, false);
        for (Review child : children)
        {
            child.setParentReview(null);
        }
    }

    private void removeRevisions(Review review)
    {
        // Loops over copies of both collections, because removeFRXRevision may change the ones the
        // review holds. A failed removal is logged as a warning and deletion goes on.
        for (FileRevisionExtraInfo frx : new ArrayList<FileRevisionExtraInfo>(review.getFrxs()))
        {
            for (FRXRevision frxRevision : new ArrayList<FRXRevision>(frx.getFrxRevisions()))
            {

                final RevInfoKey revKey = frxRevision.getRevision().getRevInfoKey();
                if (!review.removeFRXRevision(frxRevision))
                {
                    Logs.APP_LOG.warn("Couldn't remove revision " + revKey + " from review " + review.getPermaId() + " while deleting review");
                }
            }
        }
    }

    private void deletePatchRevisions(Review review)
    {
        // For each patch, its revisions are deleted and the list cleared, and the upload item is
        // detached before the upload is deleted. The patches themselves are deleted last.
        List<Patch> patches = PatchManager.findReviewPatches(review);
        for (Patch patch : patches)
        {
            for (CrucibleRevision cruRev : patch.getFileRevisions())
            {
                FileRevisionManager.deleteCruRevision(cruRev);
            }

            patch.getFileRevisions().clear();
            UploadItem ui = patch.getUploadItem();
            // An IOException from detaching the upload is logged, and the upload is still deleted.
            try {
                patch.setUploadItem(null);
            } catch (IOException e) {
                Logs.APP_LOG.error("Exception", e);
            }
            UploadManager.deleteUpload(ui);
            
        }
        PatchManager.deleteReviewPatches(review);
    }

    private void deleteUploadRevisions(Review review)
    {
        // Upload revisions are found by the source name "UPLOAD:" followed by the review id, for
        // example UPLOAD:42.
        List<CrucibleRevision> uploadRevs = FileRevisionManager.getRevisions("UPLOAD:" + review.getId());
        for (CrucibleRevision cruRev : uploadRevs)
        {
            UploadItem ui = cruRev.getUploadItem();
            // The upload link is cleared before the upload is deleted. Revisions without an upload
            // just have the revision deleted.
            cruRev.setUploadItem(null);
            if (ui != null)
                UploadManager.deleteUpload(ui);
            FileRevisionManager.deleteCruRevision(cruRev);
        }
    }
}
