/*
 * Sends email notifications for watches that users place on repository paths, and stores and edits
 * those watches. A repository-update event queues the repository name for a background worker
 * thread. A daemon timer also flags a daily pass over every repository. For each watch, the worker
 * checks the owner's login and access, then finds changesets newer than the watch's saved position
 * using an activity search. It saves the new position, renders the changesets with a mail
 * template, and sends either one email per changeset or a single digest. The public search and
 * edit methods go through the DAO, and writes run inside transactions.
 */
package com.evbevex.fisheye.web;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.event.RepositoryUpdatedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.CheckinCommentFormatter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Both background threads live for the bean's lifetime: afterPropertiesSet starts the worker and
 * the daily timer, init registers for events, and stop cancels both.
 */
@Component("watchManager")
public class DefaultWatchManager implements WatchManager, InitializingBean {
    /**
     * Passed to the ActivitySearchMonitor constructor when getActivitySearchMonitor first creates
     * it.
     */
    private long ACTIVITY_SEARCH_TIMEOUT = 1000;

    /**
     * Caps how many activity items one watch search returns, and so how many changesets one check
     * can mail.
     */
    private int MAX_ITEMS = 100;

    /**
     * Null until getActivitySearchMonitor creates it on first use; after that, every watch search
     * shares this instance.
     */
    private ActivitySearchMonitor activitySearchMonitor;

    private final ActivityItemManager activityManager;
    private final TxTemplate txTemplate;
    private final WatchDAO watchDAO;
    private final UserDAO userDAO;
    private final EventPublisher eventPublisher;
    private final WatchChecker watchChecker;
    private final RepositoryManager repositoryManager;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final TemplateManager templateManager;
    private final Mailer mailer;
    /**
     * Daemon timer, so it never keeps the JVM alive; its only task flags the daily pass on the
     * worker.
     */
    private final Timer dailyWatchCheckTrigger;
    /**
     * Set only by stop and reported by isStopped; the worker loop reads its own volatile stopping
     * flag instead.
     */
    private boolean stopped = false;

    /**
     * Period of the daily trigger: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Looked up in an HTML or plain-text variant, chosen by the recipient's email format.
     */
    private static final String WATCH_TEMPLATE = "changeset-mail.ftl";

    /**
     * Lets checkWatchesForRep run each search and send as the watch's owner; every push is paired
     * with a pop in a finally block.
     */
    private EffectiveUserProviderImpl effectiveUserProvider;

    /**
     * Wraps one changeset for the mail template, together with the user its committer maps to (or
     * null) and two links that are computed once in the constructor.
     */
    public static class ChangeSetData implements WatchManager.ChangeSetData {
        private ChangeSet changeset;
        private final User mappedUser;
        private String commentUrl;
        private String createReviewUrl;

        public ChangeSetData(ChangeSet changeset, RepositoryEngine rep, User user) {
            this.changeset = changeset;
            this.mappedUser = user;
            commentUrl = null;
            // commentUrl is set only when AppConfig.isCrucible() holds and the repository allows
            // changeset discussions; otherwise it stays null and getCanComment reports false.
            if (AppConfig.isCrucible() && rep.getCfg().isAllowChangesetDiscussions()) {
                commentUrl = NavBuilder.changesetDiscussion(changeset.getRepName(), changeset.getId());
            }
            // Outside that mode createReviewUrl keeps its default null, so getCanCreateReview
            // reports false.
            if (AppConfig.isCrucible()) {
                createReviewUrl = NavBuilder.createReview(null, changeset.getRepName(), changeset.getId());
            }
        }

        public ChangeSet getCs() {
            return changeset;
        }

        /**
         * Each call returns a new iterator over the changeset's revisions, so the template can
         * walk them more than once.
         */
        public Iterator<? extends FileRevision> getRevisionsIterator() {
            return changeset.getRevisionsIterable().iterator();
        }

        public String getCommentUrl() {
            return commentUrl;
        }

        public boolean getCanComment() {
            return commentUrl != null;
        }

        public String getCreateReviewUrl() {
            return this.createReviewUrl;
        }

        public boolean getCanCreateReview() {
            return this.createReviewUrl != null;
        }

        public User getMappedUser() {
            return this.mappedUser;
        }
    }

    /**
     * The single worker behind all watch checks. repQueue and doDailyWatchCheck are read and
     * written only while holding repQueue's monitor, which is also the wait/notify object.
     * stopping is volatile, so loops running outside the lock see cancel.
     */
    class WatchChecker implements Runnable {
        /**
         * A LinkedHashSet collapses repeated updates to the same repository into one pending entry
         * and keeps them in arrival order.
         */
        private final Set<String> repQueue = new LinkedHashSet<String>();
        private boolean doDailyWatchCheck = false;
        private volatile boolean stopping = false;

        public void repositoryChanged(String repname) {
            synchronized (repQueue) {
                // A repository already waiting is not added again; one notify is enough because
                // only the worker thread waits on this monitor.
                if (!repQueue.contains(repname)) {
                    repQueue.add(repname);
                    repQueue.notify();
                }
            }
        }

        /**
         * Only sets a flag, so several triggers before the worker wakes still lead to a single
         * daily pass.
         */
        public void triggerCheckDailyWatches() {
            synchronized (repQueue) {
                doDailyWatchCheck = true;
                repQueue.notify();
            }
        }

        /**
         * Sets the flag under the lock and notifies, so a waiting worker wakes and returns. A
         * worker in the middle of a check sees the flag at its next per-repository or per-watch
         * test.
         */
        public void cancel() {
            synchronized (repQueue) {
                stopping = true;
                repQueue.notify();
            }
        }

        /**
         * Each loop takes at most one queued repository and the daily flag in one locked step,
         * then does the slow work outside the lock so events can keep queueing. A pending daily
         * pass runs before that repository's instant check. numExceptionsCaught counts consecutive
         * failures and is reset after any clean loop; the 51st failure in a row ends the thread,
         * and watches stop being processed.
         */
        public void run() {
            int numExceptionsCaught = 0;
            while (!stopping) {
                try {
                    String rep = null;
                    boolean dailyCheck;
                    synchronized (repQueue) {
                        // The condition is tested again after every wakeup, because wait can
                        // return on interrupt or spuriously; the only early exit is when stopping
                        // is set.
                        while (!(doDailyWatchCheck || !repQueue.isEmpty())) {
                            try {
                                repQueue.wait();
                            } catch (InterruptedException e) {
                            }
                            if (stopping) {
                                Logs.APP_LOG.debug("Leaving watch thread");
                                return;
                            }
                        }
                        // Only the first queued name is removed; the rest stay queued, and the
                        // loop handles one per pass.
                        if (!repQueue.isEmpty()) {
                            rep = repQueue.iterator().next();
                            repQueue.remove(rep);
                        }
                        // The flag is read and cleared together under the lock, so a trigger that
                        // arrives after this point is kept for the next loop.
                        dailyCheck = doDailyWatchCheck;
                        doDailyWatchCheck = false;
                    }
                    if (dailyCheck) {
                        checkDailyWatches();
                    }
                    if (null != rep) {
                        Logs.APP_LOG.debug("watch check triggered for '" + rep + "'");
                        // true marks an instant check, which serves only users whose watch mode is
                        // 0.
                        checkWatchesForRep(rep, true);
                    }
                    numExceptionsCaught = 0;
                } catch (Throwable e) {
                    Logs.APP_LOG.error("Exception caught while processing watches: " + e.getMessage(), e);
                    numExceptionsCaught++;
                    if (numExceptionsCaught > 50) {
                        Logs.APP_LOG.error("Too many consecutive exceptions encountered in watch processing. Watches will be stopped. Please report this problem by raising a Support Request in the Atlassian Support system");
                        break;
                    }
                }
            }
            Logs.APP_LOG.debug("Leaving watch thread");
        }

        /**
         * Checks every repository handle with instant=false, so only users with a non-zero watch
         * mode get mail from this pass. It stops early once cancel has been called.
         */
        private void checkDailyWatches() {
            for (RepositoryHandle rep : repositoryManager.getHandles()) {
                if (stopping) {
                    break;
                }
                checkWatchesForRep(rep, false);
            }
        }

        // watch thread needs to wake up whenever a repository is updated
        // check watches for next unread revision on this repository

        private void checkWatchesForRep(String rep, boolean instant) {
            // Resolves the queued name to a handle through the repository manager.
            checkWatchesForRep(repositoryManager.getRepository(rep), instant);
        }

        /**
         * Returns without work when the mailer is not configured, watches are disabled for the
         * repository, or it is not running. Otherwise it handles each watch: builds a trusted
         * login, checks access, pushes the effective principal, matches the watch mode, then calls
         * checkWatch, sorts the result and sends. The Hibernate session is closed before the
         * Disposer scope is popped, and the pop sits in a nested finally so it still runs if
         * closing throws.
         */
        private void checkWatchesForRep(RepositoryHandle repHandle, boolean instant) {
            Logs.APP_LOG.debug("checkWatchesForRep [" + repHandle + "] instant [" + instant + "]");
            if (!mailer.isConfigured()) {
                return;
            }
            if (!repHandle.getCfg().isWatchesEnabled()) {
                return;
            }
            if (!repHandle.isRunning()) {
                return;
            }
            // Opens a per-thread Disposer scope; the outer finally block pops it on every exit
            // path, including the early return below.
            Disposer.pushThreadInstance();
            try {
                RepositoryEngine repEngine = repHandle.acquireEngine();
                // Returns before any watch is touched, so no lastChecked value moves, and a later
                // check still covers these changes.
                if (!repEngine.getStatus().isInitialCrucibleIndexingComplete()) {
                    // bail out until the initial indexing is complete
                    Logs.APP_LOG.debug("not checking watches on [" + repHandle.getName() + "]: still indexing.");
                    return;
                }
                List<Watch> repWatches = getWatchesForRep(repHandle.getName());
                final UserManager um = AppConfig.getsConfig().getUserManager();

                Logs.APP_LOG.debug("checking " + repWatches.size() + " watches on '" + repHandle.getName() + "'");
                for (Watch watch : repWatches) {
                    if (stopping) break;
                    Logs.APP_LOG.debug("Processing watch [" + watch.toString() + "]");
                    // A null login is treated as an effectively inactive owner, and that watch is
                    // skipped.
                    UserLogin userLogin = um.createTrustedUserLogin(watch.getUser().getUsername(), true, false);
                    if (userLogin == null) {
                        Logs.APP_LOG.debug("Found watch for effectively inactive user:" + watch.getUser() + "]. BaseReviewNotification skipped for this user.");
                        continue;
                    }
                    // Without read access to this repository, the watch is skipped and its saved
                    // position is left as it was.
                    if (!um.hasPermissionToAccess(userLogin, repHandle)) {
                        Logs.APP_LOG.debug("user '" + userLogin.getUsername() + "' doesn't have perms to check watch on '" + repHandle.getName() + "'");
                        continue;
                    }
                    User user = um.getActiveUser(userLogin.getUsername());
                    try {
                        // The effective principal is pushed before the profile and search are
                        // used. The finally block pops it even when checkWatch or sending throws,
                        // so the stack stays balanced for the next watch.
                        effectiveUserProvider.pushEffectivePrincipal(userLogin, user);
                        UserProfile profile = user.getUserProfile();
                        Logs.APP_LOG.debug("User profile [" + profile + "]");
                        if (profile != null) {
                            // If daily watch type and periodic check or if instant watch type (mode 0) and instant check.
                            if (instant == (profile.getWatchMode() == 0)) {
                                List<ChangeSet> changesets = checkWatch(user, watch, repEngine, userLogin);
                                // Sorted by ChangeSet's natural ordering before mailing, which
                                // sets the email order and the first author in a digest's sender
                                // name.
                                Collections.sort(changesets);
                                Logs.APP_LOG.debug("sending "+changesets.size()+" changesets");
                                if (changesets.size() > 0) {
                                    sendEmailForChangesets(user, repEngine, watch.getPath().toString(), changesets, instant, watch.getConstraint());
                                }
                            } else {
                                Logs.APP_LOG.debug("Not checking watch of wrong type (at this time) " + profile.getWatchMode());
                            }
                        } else {
                            Logs.APP_LOG.warn("unable to load profile for user [" + user.getUsername() + "]");
                        }
                    } finally {
                        effectiveUserProvider.popEffectivePrincipal();
                    }
                }
            } catch (RepositoryHandle.StateException e) {
                // Repository not running
                Logs.APP_LOG.warn("Not checking watches for repository [" + repHandle.getName() + "] at this time. Repository not running.");
            } catch (Exception e) {
                // Exceptions are logged per repository here, so they never reach the worker's
                // consecutive-failure counter.
                Logs.APP_LOG.error("Exception processing watches for repository [" + repHandle.getName() + "]", e);
            } finally {
                try {
                    HibernateUtil.closeSession();
                } finally {
                    Disposer.popThreadInstance();
                }
            }

        }
    }// WatchChecker

    /**
     * Only stores collaborators and creates the worker and timer; neither is started until
     * afterPropertiesSet.
     */
    @Autowired
    public DefaultWatchManager(TxTemplate txTemplate, WatchDAO watchDAO,
                               UserDAO userDAO, EventPublisher eventPublisher,
                               @Qualifier("defaultActivityItemManager") ActivityItemManager activityManager,
                               RepositoryManager repositoryManager,
                               CommitterUserMappingManager committerUserMappingManager,
                               TemplateManager templateManager,
                               Mailer mailer,
                               EffectiveUserProviderImpl effectiveUserProvider) {
        this.txTemplate = txTemplate;
        this.watchDAO = watchDAO;
        this.userDAO = userDAO;
        this.eventPublisher = eventPublisher;
        this.activityManager = activityManager;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
        this.templateManager = templateManager;
        this.mailer = mailer;
        this.effectiveUserProvider = effectiveUserProvider;

        watchChecker = new WatchChecker();
        // The second argument makes the timer thread a daemon.
        dailyWatchCheckTrigger = new Timer("FE-WatchDaily", true);
    }

    /**
     * Starts the worker as a daemon thread. The daily trigger first fires at the end of the
     * current day in the configured timezone, then repeats every ONE_DAY_MILLIS with Timer's
     * fixed-delay scheduling, measured from each actual run.
     */
    public void afterPropertiesSet() throws Exception {
        Thread watchCheckerThread = new Thread(watchChecker, "FE-WatchChecker");
        watchCheckerThread.setDaemon(true);
        watchCheckerThread.start();

        dailyWatchCheckTrigger.schedule(new TimerTask() {
            public void run() {
                Logs.APP_LOG.debug("checking daily watches");
                watchChecker.triggerCheckDailyWatches();
            }
        },
                DateHelper.getEndOfDay(new Date(), AppConfig.getsConfig().getTimezone()),
                ONE_DAY_MILLIS);
    }

    /**
     * Signals both threads and returns at once; it does not wait for the worker to finish any
     * check in progress.
     */
    public void stop() {
        stopped = true;
        watchChecker.cancel();
        dailyWatchCheckTrigger.cancel();
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @PostConstruct
    public void init() {
        // Registration is what routes RepositoryUpdatedEvent to repositoryUpdated.
        eventPublisher.register(this);
    }

    @PreDestroy
    public void release() {
        // Undoes init's registration so no further events reach this bean.
        eventPublisher.unregister(this);
    }

    /**
     * Runs on the publisher's thread and only enqueues the name, so event delivery is never held
     * up by searching or mailing.
     */
    @EventListener
    public void repositoryUpdated(RepositoryUpdatedEvent repositoryUpdatedEvent) {
        String repname = repositoryUpdatedEvent.getRepositoryName();
        Logs.APP_LOG.debug("Notifying watch thread about a change in [" + repname + "] repository ");
        watchChecker.repositoryChanged(repname);
    }



    // SEARCH METHODS =====================================================================================

    public List<Watch> getWatchesForUser(String username) throws DbException {
        // Copies the DAO result into an immutable list, so callers cannot change the stored
        // collection.
        User user = userDAO.getByUsername(username);
        // todo: anything to do for the case of no user?
        return ImmutableList.copyOf(watchDAO.getWatchesForUser(user));
    }

    public Watch getWatch(String username, String rep, Path path) throws DbException {
        // Returns whatever the DAO finds for this user, repository and path.
        User user = userDAO.getByUsername(username);
        return watchDAO.getWatchForUserRepPath(user, rep, path);
    }

    public Watch getWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException {
        User user = userDAO.getByUsername(username);
        // Same lookup as the overload above, with the wayback constraint included in the match.
        return watchDAO.getWatchForUserRepPathConstraint(user, rep, path, constraint);
    }

    public List<Watch> getWatchesForUser(User user) throws DbException {
        // Same immutable copy as the username overload, without the user lookup.
        return ImmutableList.copyOf(watchDAO.getWatchesForUser(user));
    }

    public List<Watch> getWatchesForRep(String rep) throws DbException {
        // The immutable copy gives checkWatchesForRep a fixed snapshot to iterate while it updates
        // individual watches.
        return ImmutableList.copyOf(watchDAO.getWatchesForRep(rep));
    }

    public Watch addWatch(final String username, final String rep, final Path path) throws DbException {
        // A null constraint means an unconstrained watch; checkWatch later uses an empty
        // WaybackSpec in its place.
        return addWatch(username, rep, path, null);
    }

    public Watch addWatch(final String username, final String rep, final Path path, final WaybackSpec constraint) throws DbException {
        // The delete and add run in one transaction, so re-adding the same user, repository, path
        // and constraint replaces the stored watch instead of duplicating it.
        return txTemplate.execute(new TxCallback<Watch>() {
            public Watch doInTransaction(TransactionStatus status) throws Exception {
                User user = userDAO.getByUsername(username);
                Watch watch = new Watch(user, rep, path, constraint);
                // Watches are unique so remove existing ones, if any.
                watchDAO.deleteByKey(watch.getWatchKey());
                // Mark as just checked to ignore old changesets and only consider new changesets now.
                watch.setLastChecked(System.currentTimeMillis());
                watchDAO.add(watch);
                return watch;
            }
        });
    }


    public void updateWatch(final Watch watch) throws DbException {
        // checkWatch persists each watch's progress through this method.
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                watchDAO.update(watch);
                return null;
            }
        });

    }

    public boolean deleteWatch(final long id) throws DbException {
        // Returns the DAO's result for deleting by id.
        return txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                return watchDAO.delete(id);
            }
        });
    }

    public boolean deleteWatch(final String username, final String rep, final Path path, final WaybackSpec constraint) throws DbException {
        return txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                User user = userDAO.getByUsername(username);
                // Builds the same key that addWatch stores, so this removes the watch addWatch
                // would create for these arguments.
                String watchKey = Watch.watchKey(user, rep, path, constraint);
                return watchDAO.deleteByKey(watchKey);
            }
        });
    }


    /**
     * Creates the monitor on first call; its only caller is checkWatch on the worker thread.
     */
    private ActivitySearchMonitor getActivitySearchMonitor() {
        if (activitySearchMonitor == null) {
            activitySearchMonitor = new ActivitySearchMonitor(ACTIVITY_SEARCH_TIMEOUT);
        }
        return activitySearchMonitor;
    }


    /**
     * return changesets which have been added since last check
     */
    private List<ChangeSet> checkWatch(User user, Watch watch, RepositoryEngine rep, Principal principal) throws DbException {
        // Searches the window (minDate, revLastMod]. Example: lastChecked 1000 and revLastMod 5000
        // with no saved revision give minDate 1001 and maxDate 5000, and afterwards lastChecked
        // becomes 5000. When the search reports errors or collecting throws, it returns early
        // without saving, so the same window is searched again.
        Logs.APP_LOG.debug("checking watch " + watch);
        List<ChangeSet> changesets = new ArrayList<ChangeSet>();
        final RevisionCache revCache = rep.getRevisionCache();
        final long revLastMod = revCache.getLastModifiedDate();
        final long currentCSN = revCache.getCacheSerialNumber();

        long lastChecked = watch.getLastChecked();
        Logs.APP_LOG.debug("revLastMod = " + revLastMod);
        Logs.APP_LOG.debug("currentCSN = " + currentCSN);
        Logs.APP_LOG.debug("lastChecked = " + lastChecked);
        // No search is made, but the code still falls through to the save below, which writes
        // revLastMod into lastChecked.
        if (revLastMod <= lastChecked) {
            // no need to check if rev cache not modified since last check
        } else {
            FileRevision rev = null;
            RevInfoKey lastRevisionSent = watch.getLastRevisionSent();
            if (lastRevisionSent != null) {
                long lastCSN = watch.getCacheSerialOfLastRevisionSent();
                // A saved key from a different cache serial number is not looked up, so the window
                // starts from lastChecked.
                if (lastCSN != currentCSN) {
                    Logs.APP_LOG.debug("CSN changed, skipping lastRevisionSent");
                } else {
                    rev = revCache.getFileRevision(lastRevisionSent);
                }
            }
            // The +1 makes the lower bound exclusive. Example: a last sent revision dated 4200
            // gives minDate 4201, so that revision is not found again.
            Date minDate = new Date((rev != null ? rev.getDate() : lastChecked) + 1);
            Date maxDate = new Date(revLastMod);

            ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();
            WaybackSpec wb = watch.getConstraint();
            // With no constraint, an empty WaybackSpec is used as the filter.
            if (wb == null) {
                wb = new WaybackSpec();
            }
            builder
                    .excludeCrucible() // Exclude crucible activity items
                    .excludeExternals() // Exclude externals path when searching for watch activity 
                    .includeFisheye() // Include fisheye activity items in the search result
                    .setWbFilter(wb)
                    .repository(rep.getName())
                    .minDate(minDate)
                    .maxDate(maxDate)
                    .path(rep.getName(), watch.getPath())
                    .timeZone(TimeZone.getTimeZone(user.getEffectiveTimezone()))
                    .maxItems(MAX_ITEMS);
            ActivitySearchMonitor activitySearchMonitor = getActivitySearchMonitor();
            ActivityItemSearchParams params = builder.build();

            ActivityItemList itemList = activityManager.findActivityItems(params, principal, activitySearchMonitor);

            // Any reported error returns an empty list before updateWatch, so lastChecked stays
            // put for a retry.
            if (!itemList.getExceptions().isEmpty()) {
                Logs.APP_LOG.warn("Errors retrieving activity for watch " + watch.toString());
                for (Exception e : itemList.getExceptions()) {
                    Logs.APP_LOG.debug("", e);
                }
                return changesets;
            }

            try {
                long lastRevDate = -1;
                // An empty result leaves the saved revision and cache serial as they were, while
                // lastChecked still advances below.
                if (itemList.getItems().size() == 0) {
                    ;
                } else {
                    for (ActivityItem item : itemList.getItems()) {
                        // Ignore non-changeset items for now.
                        if (!(item instanceof ChangeSetHolder)) {
                            continue;
                        }
                        ChangeSet cs = ((ChangeSetHolder) item).getChangeset();
                        if (cs == null) {
                            continue;
                        }
                        changesets.add(cs);
                        // get last rev sent for this watch.
                        Iterator<? extends FileRevision> it = cs.getRevisionsIterable().iterator();
                        if (it.hasNext()) {
                            FileRevision fileRevision = it.next();
                            long frDate = fileRevision.getDate();
                            if (frDate > lastRevDate) {
                                lastRevDate = frDate;
                                lastRevisionSent = fileRevision.getRevInfoKey();
                            }
                        }
                    }
                    watch.setLastRevisionSent(lastRevisionSent);
                    watch.setCacheSerialOfLastRevisionSent(currentCSN);
                }
            } catch (Exception e) {
                // A failure while collecting changesets discards them and leaves lastChecked, so
                // the same window is searched again on the next check.
                Logs.APP_LOG.error("Exception running watch search", e);
                changesets.clear();
                return changesets;
            }
        }
        // The watch is saved before the caller sends any mail, so a failed or skipped send does
        // not bring these changesets back later.
        watch.setLastChecked(revLastMod);
        Logs.APP_LOG.debug("updating watch " + watch);
        updateWatch(watch);
        return changesets;
    }

    /**
     * Builds one template model shared by every email in the call. In individual mode it sends one
     * email per changeset, with the display id and formatted comment in the subject. Otherwise it
     * sends a single digest whose subject gives the count, pluralised as change or changes.
     * DbException, IOException and TemplateException are logged here; other exceptions reach
     * checkWatchesForRep's catch.
     */
    private void sendEmailForChangesets(User user, RepositoryEngine rep, String watchpath, List<ChangeSet> changesets, boolean individual, WaybackSpec wbSpec) {
        try {
            if (wbSpec == null) {
                wbSpec = new WaybackSpec();
            }
            // Nothing is sent, yet checkWatch has already advanced the watch, so these changesets
            // are not mailed later.
            if (user == null || user.getEmail() == null) {
                // todo: should disable watches for this user or something
                Logs.APP_LOG.debug("Could not sent watch mail for " + watchpath + ": no email address set.");
                return;
            }
            // email format 1 is HTML
            boolean isHtml = user.getUserProfile().getEmailFormat() == 1;
            String contentType;
            if (isHtml) {
                contentType = "text/html; charset=UTF-8";
            } else {
                contentType = "text/plain; charset=UTF-8";
            }
            Template csTmpl = templateManager.getFishEyeTemplate(WATCH_TEMPLATE, isHtml);

            BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
            // Exposes CheckinCommentFormatter's static methods to the template under the name
            // commentFormatter.
            TemplateHashModel commentFormatter = (TemplateHashModel) wrapper.getStaticModels().get(CheckinCommentFormatter.class.getName());

            Map<String, Object> root = FreemarkerUtil.init();

            root.put("repname", rep.getName());
            root.put("repcfg", rep.getCfg());
            root.put("commentFormatter", commentFormatter);
            root.put("siteurl", AppConfig.getsConfig().getSiteURL());
            root.put("timezone", user.getEffectiveTimezone());
            root.put("watchpath", watchpath);
            root.put("appnametag", "FishEye");
            root.put("wbspec", wbSpec);
            if (individual) {
                // send emails individually
                for (ChangeSet cs : changesets) {
                    // The same root model is reused, and changesets and size are overwritten for
                    // each email.
                    List<ChangeSetData> oneCs = new ArrayList<ChangeSetData>();
                    final User mappedUser = getMappedUserForChangeset(cs);
                    oneCs.add(new ChangeSetData(cs, rep, mappedUser));
                    root.put("changesets", oneCs);
                    root.put("size", 1);
                    StringWriter msg = new StringWriter();
                    csTmpl.process(root, msg);
                    msg.flush();
                    // Uses the mapped user's display name when the committer maps to one, and the
                    // raw author string otherwise.
                    final String fromDisplayName = getFromDisplayName((mappedUser != null ? mappedUser.getDisplayName() : cs.getAuthor()));
                    // A sender address is passed only when the mailer is not set to use its own
                    // From and the committer maps to a user; otherwise it is null and
                    // sendWatchEmail leaves From unset.
                    final String from = (!mailer.getUseFrom() && mappedUser != null ? mappedUser.getEmail() : null);
                    sendWatchEmail(contentType, user.getEmail(), "[FishEye]" + rep.getName() + ":/" + watchpath + " " + cs.getDisplayId() + ": " + CheckinCommentFormatter.format(rep.getCfg(), cs.getComment(), cs.getDateValue(), 80, false, false), fromDisplayName, from, msg.toString());
                }
            } else {
                // The LinkedHashSet keeps each author once, in first-seen order. Example: authors
                // X, Y, X become [X, Y], which gives "X + 1 other - Committed".
                Set<String> authors = new LinkedHashSet<String>();
                List<ChangeSetData> csDatas = new ArrayList<ChangeSetData>();

                for (ChangeSet cs : changesets) {
                    User mappedUser = getMappedUserForChangeset(cs);
                    csDatas.add(new ChangeSetData(cs, rep, mappedUser));
                    authors.add(mappedUser != null ? mappedUser.getDisplayName() : cs.getAuthor());
                }
                root.put("changesets", csDatas);
                root.put("size", changesets.size());
                StringWriter msg = new StringWriter();
                csTmpl.process(root, msg);
                msg.flush();
                // The digest passes no sender address, so only the display name is set on the
                // message.
                final String fromDisplayName = getFromDisplayName(authors.toArray(new String[authors.size()]));

                sendWatchEmail(contentType, user.getEmail(), "[" + AppConfig.getProductName() + "] " + rep.getName() + ":/" + watchpath + " " + changesets.size() + ExpressionUtil.pluralise(" change", " changes", changesets.size()), fromDisplayName, null, msg.toString());
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Exception loading info for user '" + user.getUsername() + "'", e);
        } catch (IOException e) {
            Logs.APP_LOG.error("Exception processing watch email template", e);
        } catch (TemplateException e) {
            Logs.APP_LOG.error("Exception processing watch email template", e);
        }
    }

    /**
     * Examples: no authors gives null, which leaves the display name unset; one author gives "X -
     * Committed"; three give "X + 2 others - Committed".
     */
    protected String getFromDisplayName(String... authors) {
        int totalAuthors = authors.length;
        if (totalAuthors == 0) {
            return null;
        } else if (totalAuthors == 1) {
            return authors[0] + " - Committed";
        } else {
            return authors[0] + " + " + (totalAuthors - 1) + ExpressionUtil.pluralise(" other", " others", totalAuthors - 1) + " - Committed";
        }
    }

    /**
     * A database failure is logged and treated as no mapping, so the email falls back to the raw
     * author name and no sender address.
     */
    private User getMappedUserForChangeset(ChangeSet cs) {
        try {
            return committerUserMappingManager.getUserForCommitter(cs.getRepName(), cs.getAuthor());
        } catch (DbException e) {
            Logs.APP_LOG.warn("Could not retrieve user mapping for changeset author", e);
            return null;
        }
    }

    /**
     * From and the display name are set only when non-empty; otherwise they are left unset on the
     * message.
     */
    private void sendWatchEmail(String contentType, String email, String subject, String fromDisplayName, String fromEmail, String body) {
        MailMessageData msg = new MailMessageData();
        msg.addRecipient(email);
        msg.setSubject(subject);
        msg.setBodyText(contentType, body);
        if (!Strings.isNullOrEmpty(fromEmail)) {
            msg.setFrom(fromEmail);
        }
        if (!Strings.isNullOrEmpty(fromDisplayName)) {
            msg.setFromDisplayName(fromDisplayName);
        }
        mailer.sendMessage(msg);
    }
}
