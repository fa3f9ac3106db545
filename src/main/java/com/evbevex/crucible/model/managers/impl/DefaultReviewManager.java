/*
 * Implements the review manager as a Spring component. It creates reviews with project defaults
 * and publishes creation and deletion events, looks reviews up by id or perma id, and answers
 * counting and search requests. Filtered searches go through the review search index: filter
 * definitions become Lucene boolean queries, the index returns review ids, and getReviewsByIds
 * loads the rows with Hibernate in batched in-clauses. Other lookups, counts and state-history
 * reports are HQL run on the session from HibernateUtil.currentSession. A static instance,
 * replaced by every constructor call, lets code outside Spring reach the manager through get and
 * create.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.ReviewCreatedEventImpl;
import com.atlassian.crucible.event.ReviewDeletedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.AuthorizationException;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.review.ParticipantDAO;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.StoppableVisitor;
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
import com.evbevex.crucible.model.Role;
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
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewIterator;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.DefaultNotificationManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.crucible.util.ReviewSort;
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
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.SortField;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AvailableToPlugins
public class DefaultReviewManager implements ReviewManager {
    /**
     * Maximum number of reviews we can retrieve in a single request before we warn in the log.
     */
    private static final int COUNT_WARNING = 500;

    private final EventPublisher eventPublisher;
    private final ParticipantDAO participantDAO;
    /**
     * Injected through setReviewItemIndexer after construction, so it stays null until that setter
     * runs; every index-backed search and count reads it.
     */
    private ReviewItemIndexer reviewItemIndexer;

    private final ActionManager actionManager;
    private final SecureProjectManager secureProjectManager;
    private SPIUserUtils spiUserUtils;
    private final CommentManager commentManager;

    /**
     * Shared by the static get, set and create; the constructor stores each new instance here, so
     * the most recently constructed manager is the one returned.
     */
    private static ReviewManager instance;

    /**
     * Lets ensureReviewRoleExists match role names ignoring case; keys are lowered with Locale.US
     * so lookups don't depend on the default locale's casing rules.
     */
    private static final Map<String, Role> ROLE_BY_LOWER_CASE_NAME = ImmutableMap.of(
            AUTHOR.getName().toLowerCase(Locale.US), AUTHOR,
            MODERATOR.getName().toLowerCase(Locale.US), MODERATOR,
            REVIEWER.getName().toLowerCase(Locale.US), REVIEWER,
            CREATOR.getName().toLowerCase(Locale.US), CREATOR
    );

    /**
     * Maps each sortable column to the index field or fields to sort on, with the SortField type
     * telling Lucene whether to compare terms as strings, ints or longs.
     */
    private static final EnumMap<ReviewSort, org.apache.lucene.search.Sort> LUCENE_SORT_FIELDS = new EnumMap<ReviewSort, org.apache.lucene.search.Sort>(ReviewSort.class)
    {{
        put(ReviewSort.STATE, new org.apache.lucene.search.Sort(new SortField("state", SortField.STRING)));
        put(ReviewSort.REVIEW, new org.apache.lucene.search.Sort(new SortField("reviewPK", SortField.INT)));
        put(ReviewSort.OWNER, new org.apache.lucene.search.Sort(new SortField("owner", SortField.STRING)));
        put(ReviewSort.NAME, new org.apache.lucene.search.Sort(new SortField("reviewTitleSort", SortField.STRING)));
        put(ReviewSort.FILES, new org.apache.lucene.search.Sort(new SortField("countFrxs", SortField.INT)));
        put(ReviewSort.COMMENTS, new org.apache.lucene.search.Sort(new SortField("countComments", SortField.INT)));
        put(ReviewSort.AGE, new org.apache.lucene.search.Sort(new SortField("createTime", SortField.LONG)));
        // Due order breaks ties by creation time, so reviews with the same due time still come out
        // in age order.
        put(ReviewSort.DUE, new org.apache.lucene.search.Sort(new SortField[]{new SortField("dueTime", SortField.LONG), new SortField("createTime", SortField.LONG)}));
        put(ReviewSort.REVIEWERS, new org.apache.lucene.search.Sort(new SortField("countReviewers", SortField.INT)));
    }};

    /**
     * Falls back to the due-date sort for any ReviewSort without an entry, so callers never get a
     * null sort.
     */
    private static org.apache.lucene.search.Sort getLuceneSort(ReviewSort reviewSort)
    {
        org.apache.lucene.search.Sort sort = LUCENE_SORT_FIELDS.get(reviewSort);
        if (sort != null) {
            return sort;
        }
        return LUCENE_SORT_FIELDS.get(ReviewSort.DUE);
    }

    /**
     * Wired by Spring and registered as the static instance, so get() returns it without a context
     * lookup; the index is injected separately through setReviewItemIndexer.
     */
    @Autowired
    public DefaultReviewManager(EventPublisher eventPublisher, ActionManager actionManager, SecureProjectManager secureProjectManager, SPIUserUtils spiUserUtils, CommentManager commentManager, ParticipantDAO participantDAO) {
        this.eventPublisher = eventPublisher;
        this.actionManager = actionManager;
        this.secureProjectManager = secureProjectManager;
        this.spiUserUtils = spiUserUtils;
        this.commentManager = commentManager;
        this.participantDAO = participantDAO;
        set(this);
    }

    // Creates an instance without collaborators; events and SPI services don't work with it.
    public static ReviewManager create() {
        // Builds the collaborator-less instance only when no manager has been registered yet;
        // otherwise it returns whatever set or the constructor stored, which may be a fully wired
        // one.
        if (instance == null) {
            instance = new DefaultReviewManager(null, null, null, null, null, null);
        }
        return instance;
    }
    @Autowired
    public void setReviewItemIndexer(ReviewItemIndexer reviewItemIndexer) {
        this.reviewItemIndexer = reviewItemIndexer;
    }

    public static ReviewManager get() {
        // On the first call with nothing registered, asks the Spring context for the ReviewManager
        // bean and caches it for later calls.
        if (instance == null)
            instance = SpringContext.getComponentByClass(ReviewManager.class);
        return instance;
    }

    public static void set(ReviewManager reviewManager) {
        instance = reviewManager;
    }

    /**
     * Each call fetches the current Hibernate session, so every query here joins whatever session
     * and transaction the caller has open.
     */
    private Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Starts a snippet review in the snippet-open state rather than the first workflow state.
     * Unlike createReviewWithDefaults it sets no moderator, reviewers or dates, always lets
     * reviewers join, and turns a missing default objective into an empty description. The
     * creation event goes out only after these defaults are applied.
     */
    @Override
    public Review createSnippetReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator) {
        Review review = doCreateReview(projectManager, project, Review.ReviewType.SNIPPET, name, creator, StateManager.INSTANCE.getSnippetOpenState());
        if (!StringUtils.isEmpty(project.getDefaultRepositoryName())) {
            review.setDefaultSource(project.getDefaultRepositoryName());
        }
        review.setAllowReviewerToJoin(true);
        review.setDescription(StringUtils.defaultString(project.getDefaultObjectives()));
        sendReviewCreatedEvent(review, creator);
        return review;
    }

    /**
     * Creates a review using the project's default values.
     *
     * @param projectManager - the project manager to use
     * @param project        - the project to create the review under
     * @param name           - name for the new review
     * @param creator        - who created it?
     *
     * @return the newly minted review object
     *
     * @throws DbException
     */
    @Override
    public Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name, User creator)
            throws DbException {
        // Applies the project's defaults in order: moderator, repository, reviewers, due and
        // reminder dates, join policy and objectives; the created event is sent only after all of
        // them are set.
        Review review = doCreateReview(projectManager, project, Review.ReviewType.REVIEW, name, creator);

        // moderator
        if (project.isModeratorEnabled()) {
            // With moderation on but no default moderator, the creator moderates their own review.
            if (project.getDefaultModerator() != null) {
                review.setModerator(project.getDefaultModerator());
            } else {
                review.setModerator(creator);
            }
        }

        // source
        if (!StringUtils.isEmpty(project.getDefaultRepositoryName())) {
            review.setDefaultSource(project.getDefaultRepositoryName());
        }

        // reviewers
        Set<User> reviewers = project.getDefaultReviewers();
        // Goes through addReviewer, which leaves a participant unflagged when it already reports
        // being author or moderator.
        for (User reviewer : reviewers) {
            addReviewer(review, reviewer);
        }

        // dates
        Date nowRounded = DateHelper.getNearestHalfHour(new Date());
        // Both dates stay null unless the project has a positive default duration; the start point
        // is the current time passed through DateHelper.getNearestHalfHour.
        Date dueDate = null;
        Date reminderDate = null;

        Integer duration = project.getDefaultDuration();
        if (duration != null && duration > 0) {
            // Working days are counted in the creator's own time zone.
            TimeZone timeZone = AppConfig.getUserTimeZone(creator.getUsername());

            // The due date is that many working days after the rounded start, e.g. a duration of 3
            // gives a date three working days ahead.
            dueDate = ISO8601DateHelper.addWorkingDays(nowRounded, duration, timeZone);
            // A one-day duration gets a due date but no reminder; longer durations get a reminder
            // one working day before the due date.
            if (duration > 1) {
                reminderDate = ISO8601DateHelper.addWorkingDays(dueDate, -1, timeZone);
            }
        }
        review.setDueDate(dueDate);
        review.setReminderDate(reminderDate);

        review.setAllowReviewerToJoin(project.isAllowReviewersToJoin());
        // Unlike the snippet path, a null default objective is stored as null here.
        review.setDescription(project.getDefaultObjectives());

        // Send event
        sendReviewCreatedEvent(review, creator);

        return review;
    }

    /**
     * Relies on both eventPublisher and spiUserUtils; the event carries the review's perm id and
     * the acting user's SPI data.
     */
    private void sendReviewCreatedEvent(Review review, User user) {
        eventPublisher.publish(new ReviewCreatedEventImpl(review.getPermId(), spiUserUtils.createUserData(user)));
    }

    /**
     * Creates a plain review in the first workflow state with no project defaults applied, then
     * publishes the creation event.
     */
    @Override
    public Review createReview(ProjectManager projectManager, Project project, String name, User creator) {
        Review r = doCreateReview(projectManager, project, Review.ReviewType.REVIEW, name, creator);
        sendReviewCreatedEvent(r, creator);
        return r;
    }

    /**
     * Normal reviews start in the workflow's first state; snippets pass their own state to the
     * overload below.
     */
    private Review doCreateReview(ProjectManager projectManager, Project project, Review.ReviewType type, String name, User creator) {
        return doCreateReview(projectManager, project, type, name, creator, StateManager.INSTANCE.getFirstState());
    }

    private Review doCreateReview(ProjectManager projectManager, Project project, Review.ReviewType type, String name, User creator, State firstState) {
        Review review = new Review(projectManager, project, type, name, firstState);
        // Saved before anything else so the review is persistent and has its id, which the
        // state-change log below is keyed by.
        session().save(review);
        review.addPermaId(projectManager, project);
        review.setProject(project);
        // Records the initial state as the review's first state-change entry, which countStatesOn
        // and processLogRecords later read as its starting state.
        LogManager.logStateChange(review.getStateName(), review.getId(), creator);
        LogManager.logReviewCreated(review, creator);
        // Records which metrics version was current when the review was created.
        review.setMetricsVersion(MetricsManager.INSTANCE.getLatestVersion());
        review.setCreator(creator);
        return review;
    }

    /**
     * Returns every review not in the dead state, oldest first; with inState false the fragment is
     * a single <> test against the dead state's name.
     */
    @Override
    public Collection<Review> getReviews() {
        String[] states = {StateManager.INSTANCE.getDeadState().getName()};
        StringBuilder query = new StringBuilder("select review from Review review where ");
        query.append(makeSelectReviewsByStateFrag(states, false));
        query.append(" order by review.createDateTime");

        Query q = session().createQuery(query.toString());
        return HibernateUtil.typedList(q);
    }

    @Override
    public Iterable<Review> getAllReviews() {
        // Query.iterate is lazy and each call to iterator() runs the query again, so the Iterable
        // can be walked more than once, but only while the session is open.
        final Query q = session().createQuery("from Review");
        return new Iterable<Review>() {
            @Override
            public Iterator<Review> iterator() {
                return q.iterate();
            }
        };
    }

    /**
     * Counts matches with no title restriction.
     */
    @Override
    public int getMatchingReviewCount(ReviewFilterDef filter) {
        return getMatchingReviewCount(filter, null);
    }

    /**
     * Counts distinct reviews per participant username, only for reviews in the Closed, Review or
     * Summarize states. The file-revision joins and path filter apply only when a path and a
     * non-empty repository name are both given. A null or empty user set means no user filter, so
     * every participant with a matching review appears.
     */
    @Override
    public Object2LongMap<String> getReviewCountForUsers(Path path, String repoName, Set<String>users) {
        boolean shouldConstrain = path != null && !StringUtils.isEmpty(repoName);
        StringBuilder query = new StringBuilder("select count(distinct r.id), rp.user.username");
        query.append(" from ReviewParticipant rp join rp.review r");
        if (shouldConstrain) {
            // Joining through file revisions can yield several rows per review, which is why the
            // select counts distinct review ids.
            query.append(" join r.frxs frx join frx.frxRevisions frxRev");
        }
        query.append(" where (r.stateName = 'Closed' or r.stateName = 'Review' or r.stateName = 'Summarize')");

        if (shouldConstrain) {
            query.append(" and (frxRev.revision.storedPath.path = :path or frxRev.revision.storedPath.path like :subPath)");
            query.append(" and frxRev.revision.sourceName = :repoName ");
        }
        boolean hasUsers = (users != null && !users.isEmpty());
        if (hasUsers) {
            query.append(" and rp.user.username in (:users)");
        }

        query.append(" group by rp.user.username");
        
        Query q = session().createQuery(query.toString());

        if (shouldConstrain) {
            // Matches the path itself or anything below it: for a path a/b the like pattern is the
            // escaped a/b followed by /%, while the root uses % and so matches every path.
            String subPath = path.isRoot() ? "%" : StringUtil.escapeSQL(path) + "/%";
            q.setString("path", StringUtil.escapeSQL(path));
            q.setString("subPath", subPath);
            q.setString("repoName", repoName);
        }

        final Object2LongMap<String> result = new Object2LongOpenHashMap<String>();

        // Each row is [count, username]; users with no matching review get no entry in the map.
        StoppableVisitor<Object[]> resultCollector = new StoppableVisitor<Object[]>() {
            @Override
            public boolean visit(Object[] row) {
                Long count = (Long) row[0];
                String username = (String) row[1];
                result.put(username, count);
                return true;
            }
        };

        // With a user list, HqlBatchedInClauseHelper binds :users in batches and feeds every row
        // to the same collector, so results from all batches end up in one map.
        if (hasUsers) {
            HqlBatchedInClauseHelper<String> usersBatchHelper = new HqlBatchedInClauseHelper<String>(q, "users", Lists.newArrayList(users));
            usersBatchHelper.execute(resultCollector);
        } else {
            List<Object[]> queryResult = q.list();
            for (Object[] row : queryResult) {
                resultCollector.visit(row);
            }
        }

        return result;
    }

    /**
     * Counts reviews per repository name, limited to Closed, Review and Summarize states; a review
     * with files from two repositories counts once in each.
     */
    @Override
    public Object2LongMap<String> getReviewCountByRep() {
        StringBuilder query = new StringBuilder("select count(distinct r.id), frxRev.revision.sourceName ");
        query.append(" from Review r");
        query.append(" join r.frxs frx join frx.frxRevisions frxRev");
        query.append(" where (r.stateName = 'Closed' or r.stateName = 'Review' or r.stateName = 'Summarize')");

        query.append(" group by frxRev.revision.sourceName");

        Query q = session().createQuery(query.toString());

        List<Object[]> queryResult = q.list();

        final Object2LongMap<String> result = new Object2LongOpenHashMap<String>();

        for (Object[] columns : queryResult) {
            Long count = (Long) columns[0];
            String repname = (String) columns[1];
            result.put(repname, count);
        }
        return result;
    }

    /**
     * Matching ids come from the index and the rows are then loaded by id, so the result follows
     * getReviewsByIds' order, not the index order.
     */
    @Override
    public Collection<Review> getMatchingReviews(ReviewFilterDef f, String title) {
        return getReviewsByIds(getMatchingReviewIds(f, title));
    }

    /**
     * Flattens a filter tree into leaf queries: a container contributes the leaves of all its
     * children, recursively, and each leaf filter becomes one boolean query. A container holding
     * one leaf and a container of two leaves yields three queries. A non-empty title is added to
     * every leaf.
     */
    private List<BooleanQuery> createQueries(final ReviewFilterDef f, final String title) {
        if (f.isContainer()) {
            // Need to create multiple queries to be OR'd.
            List<BooleanQuery> queries = new ArrayList<BooleanQuery>();
            for (ReviewFilterDef childFilter : f.getFilters()) {
                queries.addAll(createQueries(childFilter, title));
            }
            return queries;
        }
        else {    // a filter item
            CrucibleReviewQueryBuilder queryBuilder = CrucibleReviewQueryBuilder.newBuilder();

            if (!StringUtils.isEmpty(title)) {
                queryBuilder.title(title);
            }
            queryBuilder.states(f.state);

            queryBuilder.participants(f.creator, f.author, f.moderator, f.reviewer, f.orRoles, f.complete);
            queryBuilder.allComplete(f.allReviewersComplete);

            queryBuilder.moderatorIsNotAuthor(f.moderatorIsNotAuthor, f.author);

            // A date bound of zero or less leaves that side open, so fromDate 0 with toDate set
            // gives an upper bound only.
            if (f.fromDate > 0 || f.toDate > 0) {
                Date from = f.fromDate > 0 ? new Date(f.fromDate) : null;
                Date to = f.toDate > 0 ? new Date(f.toDate) : null;
                queryBuilder.dateRange(from, to);
            }

            if (f.project != null) {
                queryBuilder.projectId(f.project.getId());
            }

            if (f.reviewType != null) {
                queryBuilder.reviewType(f.reviewType);
            }

            return Arrays.asList(queryBuilder.build());
        }
    }

    /**
     * A single leaf is used as is; several become SHOULD clauses of one query, so a review matches
     * when it satisfies any leaf filter.
     */
    private BooleanQuery createQuery(final ReviewFilterDef f, final String title) {
        final List<BooleanQuery> queries = createQueries(f, title);

        final BooleanQuery query;
        if (queries.size() == 1) {
            query = queries.get(0);
        } else {
            query = new BooleanQuery();
            for (BooleanQuery q : queries) {
                query.add(q, BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }

    /**
     * Returns review primary keys from the index. With a sort, up to Integer.MAX_VALUE hits come
     * back ordered by getLuceneSort; a null sort keeps the indexer's own order. An index failure
     * is logged and yields an empty list, which callers can't tell apart from no matches.
     */
    @Override
    public List<Integer> getMatchingReviewIds(ReviewFilterDef f, String title, ReviewSort sort) {
        BooleanQuery mainQuery = createQuery(f, title);

        Collection<Integer> integerCollection;
        try {
            if (sort != null) {
                // If the user explicitly chose a sort, honor it.  Otherwise, use the order the indexer returns. (below)
                integerCollection = reviewItemIndexer.findIds(mainQuery, "reviewPK", Integer.MAX_VALUE, getLuceneSort(sort));
            } else {
                integerCollection = reviewItemIndexer.findIds(mainQuery, "reviewPK");
            }
            return (List<Integer>)integerCollection;
        } catch (DbException e) {
            Logs.APP_LOG.error("Exception", e);
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<Integer> getMatchingReviewIds(ReviewFilterDef f, String title) {
        return getMatchingReviewIds(f, title, null);
    }

    /**
     * Returns the index hit count, or 0 when the index fails (logged as an error) or reports
     * itself unavailable through IllegalStateException (logged only at debug level).
     */
    @Override
    public int getMatchingReviewCount(ReviewFilterDef f, String title) {
        BooleanQuery mainQuery = createQuery(f, title);
        try {
            return reviewItemIndexer.countHits(mainQuery);
        } catch (DbException e) {
            Logs.APP_LOG.error("Exception", e);
        } catch (IllegalStateException e) {
            Logs.APP_LOG.debug("Review counts unavailable because review indexer is unavailable: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Finds open reviews, defined by the states of the ALL_OPEN_REVIEWS filter, whose due time is
     * before dueBefore, earliest due first, compared as epoch milliseconds. A null project
     * searches all projects, and a filter with no states drops the state condition.
     */
    @Override
    public List<Review> findReviewsByDueDate(Project p, Date dueBefore) {
        ReviewFilterDef filterDef = new ReviewFilters(p).getFilterDefByKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS);
        String stateFrag = makeSelectReviewsByStateFrag(filterDef.state, true);
        Query q = session().createQuery("select review from Review review where " +
                (p != null ? "review.project = :p and " : "") +
                (stateFrag == null ? "" : stateFrag + " and ") +
                "review.dueDateTime < :dueBefore order by review.dueDateTime");
        if (p != null) {
            q.setEntity("p", p);
        }
        q.setLong("dueBefore", dueBefore.getTime());
        return q.list();
    }

    /**
     * Single-term search with no permission or project filter; the HashSet drops duplicate rows
     * and loses the newest-first order.
     */
    @Override
    public Set searchReviewForTerm(String term, String selector, String grouper, Integer limit) {
        return new HashSet(searchReviewForTerms(
                null,
                Collections.singletonList(term),
                selector,
                grouper,
                limit,
                null));
    }

    /**
     * Every term must match, and a term matches when it is a case-insensitive substring of the
     * review name, description or project key, equals a state name, or is the perma id of an
     * existing review. Dead reviews are excluded, rows come newest id first, and limit caps their
     * number. Selector and grouper are inserted into the HQL as given, so they decide what each
     * row holds.
     */
    @Override
    public List searchReviewForTerms(Principal principal, List<String> terms, String selector, String grouper,
                                     Integer limit, String projectKey) {
        // No terms returns empty instead of building an empty term clause.
        if (terms.isEmpty()) {
            return Collections.emptyList();
        }

        String permissionFilter = "";
        // With a principal, results are limited to projects they can see; seeing none returns
        // empty at once, since the permission fragment would otherwise be empty.
        if (principal != null) {
            permissionFilter = filterByProjects(principal);
            if (StringUtil.nullOrEmpty(permissionFilter)) {
                return Collections.emptyList();
            }

            permissionFilter = "(" + permissionFilter + ") and ";
        }

        List<String> termQueries = new ArrayList<String>();
        int termCounter = 0;
        for (String term : terms) {
            Review r = null;

            // A term that parses as a perma id also matches that review directly by id; a perma id
            // naming no review adds nothing.
            PermaIdKey permaKey = parsePermaId(term);
            if (permaKey != null) {
                r = getReviewByPermaId(permaKey);
            }

            StringBuilder sb = new StringBuilder();
            // Parameter names carry the term's position, e.g. term0 and term1 for two terms, so
            // each term binds separately; the binding loop below walks the terms in the same
            // order.
            sb.append("(lower(review.name) like :term" + termCounter + " ")
                    .append("or lower(review.description) like :term" + termCounter + " ")
                    .append("or lower(proj.projKey) like :term" + termCounter + " ");
            // The state clause is added only for terms that are state names, and the binding loop
            // repeats the same test, so each stateName parameter is bound exactly when it appears
            // in the query.
            if (StateManager.INSTANCE.isStateName(term)) {
                sb.append("or review.stateName = :stateName" + termCounter + " ");
            }
            if (r != null) {
                sb.append("or review.id = ").append(r.getId());
            }
            sb.append(")");
            termQueries.add(sb.toString());

            termCounter++;
        }

        // Match all terms:
        String termQuery = StringUtil.join(termQueries, " and ");

        String qstr = new StringBuilder()
                .append("select ").append(selector).append(" ")
                .append("from Review review join review.project proj where ")
                .append(permissionFilter)
                .append("( ").append(termQuery).append(") ")
                .append("and review.stateName <> :deadStateName ")
                .append(projectKey == null ? "" : " and proj.projKey = :projectKey ")
                .append(grouper != null ? "group by " + grouper : "")
                .append(" order by review.id desc")
                .toString();

        try {
            Query q = session().createQuery(qstr);
            if (limit != null) {
                q.setMaxResults(limit);
            }
            q.setString("deadStateName", StateManager.INSTANCE.getDeadState().getName());
            if (projectKey != null) {
                q.setString("projectKey", projectKey);
            }

            // Reset so the numbering matches the parameter names used while building the query.
            termCounter = 0;
            for (String term : terms)
            {
                // A term Fix binds %fix%, matched against the lower-cased columns.
                q.setString("term" + termCounter, "%" + term.toLowerCase(Locale.US) + "%");

                if (StateManager.INSTANCE.isStateName(term))
                {
                    // Binds the name of the state returned by getStateByName rather than the raw
                    // term.
                    q.setString("stateName" + termCounter, StateManager.INSTANCE.getStateByName(term).getName());
                }

                termCounter++;
            }

            // Any failure, including a selector or grouper the HQL parser rejects, is logged and
            // returns an empty list.
            return q.list();
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Resolves one of the four fixed roles by name ignoring case, so reviewer and REVIEWER give
     * the same role. A null name fails the precondition check with NullPointerException; an
     * unknown name throws NotFoundException.
     */
    @Override
    public Role ensureReviewRoleExists(String roleName) throws NotFoundException
    {
        Preconditions.checkNotNull(roleName);
        Role role = ROLE_BY_LOWER_CASE_NAME.get(roleName.toLowerCase(Locale.US));
        if (role == null)
        {
            throw new NotFoundException(String.format("Role: %s not found.", roleName));
        }
        return role;
    }

    /**
     * Builds an OR list with one project-key equality test per project the principal can see; it
     * returns an empty string when none are visible, which the caller treats as no access.
     */
    private String filterByProjects(Principal p) {
        StringBuilder sb = new StringBuilder();
        for (Project project : secureProjectManager.getVisibleProjects(p)) {
            if (sb.length() != 0) sb.append(" or ");
            sb.append(" proj.projKey = '").append(project.getProjKey()).append("'");
        }
        return sb.toString();
    }

    /**
     * Reviews whose linked issue key equals key exactly.
     */
    @Override
    public List<Review> getReviewsWithLinkedJira(String key) {
        Query q = session().createQuery("from Review review where review.jiraIssueKey = :issueKey");
        q.setString("issueKey", key);
        return HibernateUtil.typedList(q);
    }

    /**
     * Reconstructs how many of the project's reviews were in each state just before date. Logs
     * before the date are read newest first, so the first log seen for a review is its latest
     * change, and that log's new state is the review's state at the date. A review logged to Draft
     * and then to Review, both before date, counts once under Review. Reviews with no log before
     * date are not counted.
     */
    @Override
    public Map<String, Long> countStatesOn(Date date, Project project) {
        String qstr = "select log from StateChangeLog log where log.reviewId in (select review.id from Review review where review.project = :project) and log.dateTimeStamp < :date " +
                "order by log.dateTimeStamp desc";
        Query q = session().createQuery(qstr);
        q.setLong("date", date.getTime());
        q.setEntity("project", project);
        List<StateChangeLog> logs = q.list();

        HashSet<Integer> reviews = new HashSet<Integer>();
        Object2LongOpenHashMap stateCounts = new Object2LongOpenHashMap();
        // Missing states read as 0, so the first increment for a state stores 1.
        stateCounts.defaultReturnValue(0);

        //assume the result set is ordered by date - and find the first state for each review
        for (StateChangeLog log : logs) {
            //skip if we've already seen this review
            if (reviews.contains(log.getReviewId()))
                continue;
            long count = stateCounts.getLong(log.getNewState());
            stateCounts.put(log.getNewState(), ++count);
            reviews.add(log.getReviewId());
        }

        return stateCounts;
    }

    /**
     * Streams the project's state-change logs that were in effect at some point in [from, to):
     * created before to and either never superseded or superseded after from. Ordering by review
     * and then time gives the processor each review's history as one contiguous run, and
     * afterFinalRecord is called once after the loop, also when there were no records.
     */
    @Override
    public void processLogRecords(Date from, Date to, Project project, LogRecordProcessor processor) {
        String qstr = "select log from StateChangeLog log, Review review " +
                "where log.dateTimeStamp < :to and (log.supersededTime = null or log.supersededTime > :from) and review.id = log.reviewId and review.project = :project " +
                "order by log.reviewId, log.dateTimeStamp";
        Query q = session().createQuery(qstr);
        q.setLong("to", to.getTime());
        q.setLong("from", from.getTime());
        q.setEntity("project", project);
        for (StateChangeLog log : (List<StateChangeLog>) q.list()) {
            processor.handle(log);
        }
        processor.afterFinalRecord();
    }

    @Override
    public Collection<Review> getReviewsInStates(String[] states) {
        return getReviewsInState(null, states);
    }

    @Override
    public Collection<Review> getReviewsInStates(Project project, String[] states) {
        return getReviewsInState(project, states);
    }

    /**
     * Null or empty states returns null rather than an empty collection. Otherwise the index finds
     * matching ids, optionally within one project, and the rows are loaded by id; an index failure
     * is printed and yields an empty list.
     */
    private Collection<Review> getReviewsInState(Project project, String[] states) {
        if (states == null || states.length == 0) {
            return null;
        }

        CrucibleReviewQueryBuilder queryBuilder = CrucibleReviewQueryBuilder.newBuilder();

        queryBuilder.states(states);

        if (project != null) {
            queryBuilder.projectId(project.getId());
        }

        try {
            return getReviewsByIds(reviewItemIndexer.findIds(queryBuilder.build(), "reviewPK"));
        } catch (DbException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Builds a parenthesised state condition: with inState the states are ORed equality tests,
     * otherwise ANDed inequality tests, meaning in none of them. States X and Y with inState true
     * give (review.stateName = 'X' or review.stateName = 'Y' ). Null or empty states return null,
     * which callers that may pass none check before joining the fragment.
     */
    private String makeSelectReviewsByStateFrag(String[] states, boolean inState) {
        if (states == null || states.length == 0) {
            return null;
        }

        String cond = inState ? "=" : "<>";
        String logic = inState ? "or" : "and";

        StringBuilder qstr = new StringBuilder("(");
        qstr.append("review.stateName ").append(cond).append(" '").append(states[0]).append("' ");
        for (int i = 1; i < states.length; i++) {
            String state = states[i];
            qstr.append(logic).append(" review.stateName ").append(cond).append(" '").append(state).append("' ");
        }
        qstr.append(")");
        return qstr.toString();
    }

    /**
     * Returns rows of [path, revision, review id, review state name] for revisions of the named
     * repository that appear in reviews, leaving out the base revision (order 0) of files shown as
     * a diff.
     */
    @Override
    public List<Object[]> getRevisionDetailsConsideredInReviews(String repname) {
        Query q = session().createQuery(
                "select rev.spr.storedPath.path, " +
                        "   rev.spr.revision, " +
                        "   frx.review.id, " +
                        "frx.review.stateName " +
                        "from FileRevisionExtraInfo frx join frx.frxRevisions frxRev " +
                        "join frxRev.revision rev where :sourceName = rev.spr.sourceName " +
                        "and not (frx.showAsDiff = true and frxRev.order = 0)");

        q.setString("sourceName", repname);
        return q.list();
    }

    /**
     * A revision counts unless it is the base of a diff: for a file shown as a diff with revisions
     * at orders 0 and 1, order 0 gives false and order 1 true, while a file with one revision
     * counts even when shown as a diff. A missing review, file entry or revision entry gives
     * false.
     */
    @Override
    public boolean isConsideredInReview(CrucibleRevision fr, Integer reviewId) {
        Review review = getReviewById(reviewId);
        if (review == null) {
            return false;
        }
        FileRevisionExtraInfo frx = review.getFRX(fr);
        if (frx == null) //should never happen
        {
            return false;
        }
        FRXRevision frxRev = frx.getFRXRevision(fr);
        if (frxRev == null) //should never happen
        {
            return false;
        }

        // if more than 1 file rev, and this is the first one, and in "show as diff"
        // then return false, not considered in review;
        // if only 1 file rev (exploded file) or otherwise return true
        int numRevs = frx.getFrxRevisions().size();
        return !frx.getShowAsDiff() || frxRev.getOrder() != 0 || numRevs == 1;
    }

    /**
     * Counts the project's reviews created after startDate up to and including endDate, compared
     * as epoch milliseconds, leaving out dead and draft reviews.
     */
    @Override
    public int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project) {
        Query q = session().createQuery(
                "select count(review) " +
                        "from Review review " +
                        "where review.project = :project " +
                        "and review.createDateTime > :startDate " +
                        "and review.createDateTime <= :endDate " +
                        "and review.stateName != :deadState " +
                        "and review.stateName != :draftState");
        q.setEntity("project", project);
        q.setLong("startDate", startDate.getTime());
        q.setLong("endDate", endDate.getTime());
        q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
        q.setString("draftState", StateManager.INSTANCE.getDraftState().getName());

        return ((Long) q.uniqueResult()).intValue();
    }

    /**
     * Children in any state except dead.
     */
    @Override
    public List<Review> getReviewChildren(Review parent) {
        return getReviewChildren(parent, new String[]{StateManager.INSTANCE.getDeadState().getName()}, false);
    }

    /**
     * Finds reviews whose parent is parent; with null or empty states there is no state condition,
     * so every child is returned.
     */
    @Override
    public List<Review> getReviewChildren(Review parent, String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        Query q = session().createQuery("select review from Review review where " + (stateFrag == null ? "" : stateFrag + " and ") + "review.parentReview = :parent");
        q.setEntity("parent", parent);
        return q.list();
    }

    /**
     * Boxes the id and delegates to the Integer overload, which returns null when no row has that
     * id.
     */
    @Override
    public Review getReviewById(int id) {
        return getReviewById(Integer.valueOf(id));
    }

    /**
     * Null or unparseable input throws PermaIdFormatException; a well-formed perma id that names
     * no review returns null.
     */
    @Override
    public Review getReviewByPermaId(String permaId) throws PermaIdFormatException {
        if (permaId == null) {
            throw new PermaIdFormatException("Null Review PermaId");
        }

        PermaIdKey permaKey = parsePermaId(permaId);
        if (permaKey != null) {
            return getReviewByPermaId(permaKey);
        }

        throw new PermaIdFormatException("'" + permaId + "' is an invalid Review PermaId");
    }

    /**
     * Uses the PERMAID_PROG pattern: group 1 becomes the project key and group 2 the number, and
     * input that doesn't match the whole pattern returns null.
     */
    @Override
    public PermaIdKey parsePermaId(String permaId) {
        Matcher m = PERMAID_PROG.matcher(permaId);
        if (m.matches()) {
            return new PermaIdKey(m.group(1), Integer.parseInt(m.group(2)));
        } else {
            return null;
        }
    }

    /**
     * Project keys compare ignoring case, with the parameter lowered using Locale.US; should more
     * than one row match, uniqueResult throws instead of picking one.
     */
    @Override
    public Review getReviewByPermaId(PermaIdKey permaKey) {
        Query q = session().createQuery("select rpid.review from ReviewPermaId rpid where lower(rpid.permaIdKey.projKey) = :projKey and rpid.permaIdKey.number = :number");
        q.setString("projKey", permaKey.getProjKey().toLowerCase(Locale.US));
        q.setInteger("number", permaKey.getNumber());
        return (Review) q.uniqueResult();
    }

    /**
     * An unparseable perma id becomes null and so reports false.
     */
    @Override
    public boolean reviewExists(String permaId) {
        return reviewExists(parsePermaId(permaId));
    }

    /**
     * Same case-insensitive key match as getReviewByPermaId, but counts rows instead of loading
     * the review.
     */
    @Override
    public boolean reviewExists(PermaIdKey permaKey) {
        if (permaKey == null) {
            return false;
        }

        Query q = session().createQuery("select count(*) from ReviewPermaId rpid where lower(rpid.permaIdKey.projKey) = :projKey and rpid.permaIdKey.number = :number");
        q.setString("projKey", permaKey.getProjKey().toLowerCase(Locale.US));
        q.setInteger("number", permaKey.getNumber());
        return ((Number) q.uniqueResult()).intValue() > 0;
    }

    @Override
    public ReviewIterator getReviewIteratorForIds(Collection<Integer> ids) {
        return new ReviewIterator(ids, this);
    }

    @Override
    public ReviewIterator getReviewIteratorForIds(Collection<Integer> ids, int prefetchSize) {
        return new ReviewIterator(ids, this, prefetchSize);
    }

    /**
     * Loads the reviews, then restores the caller's id order, which getReviewsByIds does not keep.
     * Each id maps to its index, e.g. [9, 4, 7] gives 9 to 0, 4 to 1 and 7 to 2, and reviews sort
     * by that index; an id listed twice keeps its later index, and ids with no review are absent.
     */
    @Override
    public List<Review> getReviewsOrderedByIds(List<Integer> ids) {

        List<Review> reviews = getReviewsByIds(ids);

        final Map<Integer, Integer> idsByOrder = new HashMap<Integer, Integer>();

        for (int i = 0; i < ids.size(); i++) {
            idsByOrder.put(ids.get(i), i);
        }

        Collections.sort(reviews, new Comparator<Review>() {
            @Override
            public int compare(Review r1, Review r2) {
                Integer order1 = idsByOrder.get(r1.getId());
                Integer order2 = idsByOrder.get(r2.getId());
                return order1.compareTo(order2);
            }
        });


        return reviews;
    }

    /**
     * Loads reviews through HqlBatchedInClauseHelper, which binds :ids in batches and runs the
     * query for each. Results come in the order the batches return them, not the order of ids, and
     * ids without a row are skipped. Empty input returns an immutable empty list without running a
     * query.
     */
    @Override
    public List<Review> getReviewsByIds(Collection<Integer> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        // Large requests are only logged at info level; every requested review is still loaded.
        if (ids.size() > COUNT_WARNING) {
            Logs.APP_LOG.info(String.format(
                    "Requesting more than %d reviews may have a negative impact on performance and memory usage of Crucible. %d reviews selected.",
                    COUNT_WARNING,
                    ids.size()));
        }

        Query q = session().createQuery("from Review review where review.id in (:ids)");
        HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(q, "ids", Lists.newLinkedList(ids));
        final List<Review> results = new ArrayList<Review>();
        helper.execute(new StoppableVisitor<Review>() {
            @Override
            public boolean visit(final Review row) {
                results.add(row);
                return true;
            }
        });
        return results;
    }

    @Override
    public Review getReviewById(Integer id) {
        // session.get returns null when no review has this id.
        return (Review) session().get(Review.class, id);
    }

    /**
     * Visibility means the principal may perform the view action on the review.
     */
    @Override
    public boolean isVisible(Review r, Principal p) {
        return ReviewUtil.principalCanDoReviewAction(p, null, UserActionManager.ACTION_VIEW, r);
    }

    /**
     * Fetches or creates the user's participant record; only a participant that is neither author
     * nor moderator is flagged as reviewer and added to the review's participants. The participant
     * is returned in every case, so the result doesn't show whether the flag was set.
     */
    @Override
    public ReviewParticipant addReviewer(Review review, User user) {
        ReviewParticipant p = participantDAO.getOrCreateParticipant(review, user);
        if (!(p.isAuthor() || p.isModerator())) {
            p.setReviewer(true);
            review.getParticipants().add(p);
        }
        return p;
    }

    /**
     * Deletes the review and what hangs off it in three transaction phases separated by
     * bounceTransaction, reloading the review by id after each bounce so later steps use a freshly
     * loaded instance. The perma id and id are read first because the review object is replaced
     * and finally deleted. A HibernateException is logged and gives false; other exceptions
     * propagate. The deleted-state log, info log and event happen only after the commit.
     */
    @Override
    public boolean deleteReview(Review review, User deleter) {
        String permaId = review.getPermaId();
        int id = review.getId();
        try {
            HibernateUtil.beginTransaction();

            // Clean up everything related to comments

            DefaultNotificationManager.deleteNotifications(review);

            review.deleteAllComments();
            HibernateUtil.bounceTransaction();

            review = getReviewById(id);

            // Comment cleanup runs on the reloaded review, after the first phase deleted the
            // comments themselves.
            commentManager.cleanReviewComments(review);

            // Clean up parentage
            review.setParentReview(null);

            // Clean up participants
            for (ReviewParticipant p : review.getParticipants()) {
                ParticipantManager.deleteParticipant(p);
            }
            // The collection is emptied after each participant is deleted, so the review no longer
            // refers to them.
            review.getParticipants().clear();

            // Children are detached rather than deleted; they remain as reviews without a parent.
            clearChildren(review);
            HibernateUtil.bounceTransaction();

            review = getReviewById(id);
            // Revisions, patches, uploads and activity items are removed before the review row,
            // and the project drops the review from its collection before session().delete.
            removeRevisions(review);
            deletePatchRevisions(review);
            deleteUploadRevisions(review);
            deleteCrucibleActivityItems(review);

            review.getProject().removeReview(review);

            session().delete(review);

            HibernateUtil.commitTransaction();

            LogManager.logStateChange("Deleted", id, deleter);
            Logs.APP_LOG.info("Deleted review " + permaId);
            eventPublisher.publish(new ReviewDeletedEventImpl(new PermId(permaId), spiUserUtils.createUserData(deleter)));
            return true;
        } catch (HibernateException e) {
            Logs.APP_LOG.error("Trying to delete review " + permaId + "(" + id + ")", e);
            return false;
        } finally {
            // Runs on every exit: after a successful commit nothing is rolled back, while a
            // failure rolls back the transaction still open.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    /**
     * Deletes activity items whose reviewId matches, one entity at a time through a lazy iterate.
     */
    private void deleteCrucibleActivityItems(Review review) {
        Iterator<CrucibleActivityItem> it = session().createQuery("from CrucibleActivityItem logItem where reviewId = :reviewId")
                .setInteger("reviewId", review.getId())
                .iterate();
        while (it.hasNext()) {
            session().delete(it.next());

        }
    }

    /**
     * Moves the review along the transition named by action. The action must pass
     * ReviewUtil.canDoReviewAction and the current state must define that transition, otherwise
     * AuthorizationException. The review state change is logged before setState, while the review
     * still holds the old state; then the new state is logged, its entry scripts run, and
     * invitations react to the transition.
     */
    @Override
    public void changeState(Review review, String action, User currentUser) throws Exception {
        if (ReviewUtil.canDoReviewAction(action, review)) {
            // process transition and log it
            StateTransition st = review.getState().getTransition(action);
            review.getState();
            if (st == null) {
                throw new AuthorizationException("You can't do " + action + " in state " + review.getState().getName());
            }
            LogManager.logReviewStateChange(review, currentUser, action, st.getNextState());
            review.setState(st.getNextState());
            LogManager.logStateChange(review.getState().toString(), review.getId(), currentUser);
            review.getState().processEntryScripts(currentUser, review, actionManager);
            InviteManager.processReviewStateChange(st, review, currentUser);
        } else {
            throw new AuthorizationException("Crucible unauthorised action.");
        }
    }

    /**
     * An empty states array makes the state fragment null, so every child, dead ones included,
     * loses its parent link.
     */
    private void clearChildren(Review review) {
        List<Review> children = getReviewChildren(review, new String[0], false);
        for (Review child : children) {
            child.setParentReview(null);
        }
    }

    /**
     * Walks copies of the file and revision lists so removeFRXRevision can change the review's
     * collections without disturbing the loop; a failed removal is only logged and deletion goes
     * on.
     */
    private void removeRevisions(Review review) {
        for (FileRevisionExtraInfo frx : new ArrayList<FileRevisionExtraInfo>(review.getFrxs())) {
            for (FRXRevision frxRevision : new ArrayList<FRXRevision>(frx.getFrxRevisions())) {
                // Read before removal so the warning can still name the revision.
                RevInfoKey revKey = frxRevision.getRevision().getRevInfoKey();
                if (!review.removeFRXRevision(frxRevision)) {
                    Logs.APP_LOG.warn("Couldn't remove revision " + revKey + " from review " + review.getPermaId() + " while deleting review");
                }
            }
        }
    }

    /**
     * For each of the review's patches, deletes its revisions, detaches and then deletes its
     * upload, and finally removes the patches themselves. The upload item is read before it is
     * detached so it can still be deleted; an IOException while detaching is logged and the upload
     * is deleted anyway.
     */
    private void deletePatchRevisions(Review review) {
        List<Patch> patches = PatchManager.findReviewPatches(review);

        for (Patch patch : patches) {
            for (CrucibleRevision cruRev : patch.getFileRevisions()) {
                FileRevisionManager.deleteCruRevision(cruRev);
            }
            patch.getFileRevisions().clear();
            UploadItem ui = patch.getUploadItem();
            try {
                patch.setUploadItem(null);
            } catch (IOException e) {
                Logs.APP_LOG.error("Exception", e);
            }
            UploadManager.deleteUpload(ui);
        }
        PatchManager.deleteReviewPatches(review);
    }

    private void deleteUploadRevisions(Review review) {
        // Upload revisions are found by the source name UPLOAD: plus the review id, e.g. UPLOAD:42
        // for review 42. Each is detached from its upload item before the upload and then the
        // revision are deleted; revisions without an upload item are just deleted.
        List<CrucibleRevision> uploadRevs = FileRevisionManager.getRevisions("UPLOAD:" + review.getId());
        for (CrucibleRevision cruRev : uploadRevs) {
            UploadItem ui = cruRev.getUploadItem();
            cruRev.setUploadItem(null);
            if (ui != null) {
                UploadManager.deleteUpload(ui);
            }
            FileRevisionManager.deleteCruRevision(cruRev);
        }
    }


}
