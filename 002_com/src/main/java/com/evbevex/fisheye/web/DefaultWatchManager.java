/*
 * Queues repository-change notices and a daily trigger onto one background thread. That thread
 * walks each repository's stored watches, finds new changesets for each watch through an activity
 * search, and mails them to the watching user. The public methods repositoryChanged and stop feed
 * and halt that thread, while most of the other public methods read and write watches through
 * WatchEAV inside DB0Handle read and write callbacks. The watch thread shares repQueue and the
 * daily flag with callers on other threads, using the queue's monitor. afterPropertiesSet must run
 * before any work is processed, and each check saves its progress on the watch so that later
 * checks skip revisions already seen.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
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
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.CheckinCommentFormatter;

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
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Responds to changes to a repository by examining all
 * watches on the repository and sending mail notifications when appropriate
 */
@Component
public class DefaultWatchManager implements WatchManager, InitializingBean {

    /**
     * Time limit handed to the lazily created ActivitySearchMonitor that every watch search uses.
     */
    private long ACTIVITY_SEARCH_TIMEOUT = 1000L;
    /**
     * Upper bound passed to the search builder as maxItems for each watch check.
     */
    private int MAX_ITEMS = 100;
    /**
     * Created on first use by getActivitySearchMonitor and then reused for all later searches.
     */
    private ActivitySearchMonitor activitySearchMonitor;

    private final ActivityItemManager activityManager;
    private final DB0Handle dbHandle;
    private final WatchChecker watchChecker;
    private final RepositoryManager repositoryManager;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final TemplateManager templateManager;
    private final Mailer mailer;
    /**
     * Timer that fires the daily watch pass; stop cancels it.
     */
    private final Timer dailyWatchCheckTrigger;
    /**
     * Set by stop and reported by isStopped; the watch thread tests its own stopping flag instead.
     */
    private boolean stopped = false;
    /**
     * Copied from the mailer at construction; it gates the verbose debug logging throughout.
     */
    private boolean debug;
    /**
     * Period of the daily timer: 24*60*60*1000 = 86,400,000 ms, computed in int arithmetic, which
     * stays within int range.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Template name given to the template manager, which picks the HTML or plain variant of it.
     */
    private static final String WATCH_TEMPLATE = "changeset-mail.ftl";
    private EffectiveUserProvider effectiveUserProvider;

    /**
     * Per-changeset model that the mail template receives under the key changesets; it carries the
     * changeset, the user mapped to its committer, and optional links.
     */
    public static class ChangeSetData implements WatchManager.ChangeSetData {
        private ChangeSet changeset;
        private final User mappedUser;
        private String commentUrl;
        private String createReviewUrl;

        /**
         * Builds both links once. The discussion link needs both AppConfig.isCrucible() and the
         * repository's allowChangesetDiscussions setting, while the review link needs only the
         * first, so either link may stay null.
         */
        public ChangeSetData(ChangeSet changeset, RepositoryEngine rep, User mappedUser) {
            this.changeset = changeset;
            this.mappedUser = mappedUser;
            this.commentUrl = null;
            if (AppConfig.isCrucible() && rep.getCfg().isAllowChangesetDiscussions()) {
                this.commentUrl = NavBuilder.changesetDiscussion(changeset.getRepName(), changeset.getId());
            }
            if (AppConfig.isCrucible()) {
                this.createReviewUrl = NavBuilder.createReview(changeset.getRepName(), changeset.getId());
            }
        }

        public ChangeSet getCs() {
            return changeset;
        }

        /**
         * Returns a fresh iterator over the changeset's revisions on each call.
         */
        public Iterator<? extends FileRevision> getRevisionsIterator() {
            return changeset.getRevisionsIterable().iterator();
        }

        public String getCommentUrl() {
            return commentUrl;
        }

        /**
         * True exactly when the constructor built a discussion link.
         */
        public boolean getCanComment() {
            return commentUrl != null;
        }

        public String getCreateReviewUrl() {
            return createReviewUrl;
        }

        /**
         * True exactly when the constructor built a review link.
         */
        public boolean getCanCreateReview() {
            return createReviewUrl != null;
        }

        public User getMappedUser() {
            return mappedUser;
        }

    }

    /**
     * Runnable body of the single watch thread. repQueue serves as the lock and the wait/notify
     * monitor for the queue, the daily flag and the stop request, so producers on other threads
     * touch these only inside synchronized blocks.
     */
    class WatchChecker implements Runnable {

        /**
         * Pending repository names in arrival order; because it is a set, repeated change notices
         * for a repository that is still queued collapse into one check.
         */
        private final Set<String> repQueue = new LinkedHashSet<String>();
        private boolean doDailyWatchCheck = false; // should we trigger daily watches?
        /**
         * Volatile so that the outer loop test sees a cancel made on another thread even outside
         * the monitor.
         */
        private volatile boolean stopping = false;

        /**
         * Queues the name once and wakes the waiting thread; if the name is already pending
         * nothing changes, because the one later check covers all of its changes.
         */
        public void repositoryChanged(String repname) {
            synchronized (repQueue) {
                if (!repQueue.contains(repname)) {
                    repQueue.add(repname);
                    repQueue.notify();
                }
            }
        }

        /**
         * Raises a flag rather than queuing work, so several triggers before the thread wakes
         * still cause only one daily pass.
         */
        public void triggerCheckDailyWatches() {
            synchronized (repQueue) {
                doDailyWatchCheck = true;
                repQueue.notify();
            }
        }

        /**
         * Sets the stop flag and wakes the thread. A waiting thread leaves without taking more
         * work, and a busy thread exits once its current pass ends.
         */
        public void cancel() {
            synchronized (repQueue) {
                stopping = true;
                repQueue.notify();
            }
        }

        /**
         * Under the lock, it waits until a repository is queued or the daily flag is up, then
         * takes at most one name and consumes the flag. Outside the lock, it runs the daily pass
         * first and then the instant check. A backlog of n names takes n iterations, and because
         * the lock is never held during checks, producers can keep queuing meanwhile.
         */
        public void run() {
            int numExceptionsCaught = 0;
            // The label lets the stop test inside the inner wait loop leave the outer loop
            // directly.
            processing:
            while (!stopping) {
                try {
                    String rep = null;
                    boolean dailyCheck;
                    synchronized (repQueue) {
                        while (true) {
                            // Testing the condition again after each wakeup covers spurious
                            // wakeups and notifies that bring no work.
                            if (doDailyWatchCheck || !repQueue.isEmpty()) {
                                break; // we have work to do
                            }
                            try {
                                repQueue.wait();
                            } catch (InterruptedException e) {
                                // no worries
                            }
                            // Stop is tested only after a wait, so work already present is taken
                            // before the flag is seen.
                            if (stopping) {
                                // stop without processing any pending work
                                break processing;
                            }
                        }
                        if (!repQueue.isEmpty()) {
                            // Takes the oldest queued name, since LinkedHashSet iterates in
                            // insertion order.
                            rep = repQueue.iterator().next();
                            repQueue.remove(rep);
                        }
                        // Reading and clearing the flag together under the lock means a trigger
                        // that arrives during the pass raises it again for the next iteration
                        // instead of being lost.
                        dailyCheck = doDailyWatchCheck;
                        doDailyWatchCheck = false;
                    }
                    if (dailyCheck) {
                        checkDailyWatches();
                    }
                    if (rep != null) {
                        Logs.APP_LOG.debug("watch check triggered for '" + rep + "'");
                        checkWatchesForRep(rep, true);
                    }
                    // A pass that completes without throwing resets the counter, so only
                    // consecutive failures count toward the limit.
                    numExceptionsCaught = 0;
                }
                // catch ANYTHING including errors
                catch (Throwable e) {
                    Logs.APP_LOG.error("Exception caught while processing watches: " + e.getMessage(), e);
                    numExceptionsCaught++;
                    // After 51 consecutive failing passes the loop breaks and the watch thread
                    // ends.
                    if (numExceptionsCaught > 50) {
                        Logs.APP_LOG.error("Too many consecutive exceptions encountered in watch processing. Watches will be stopped. Please report this problem by raising a Support Request in the Atlassian Support system");
                        break;
                    }
                }
            }
            Logs.APP_LOG.debug("Leaving watch thread");
        }

        /**
         * Daily pass over every repository handle with instant set to false, so only users whose
         * profile is not in instant mode receive mail.
         */
        private void checkDailyWatches() {
            for (RepositoryHandle rep : repositoryManager.getHandles()) {
                checkWatchesForRep(rep, false);
            }
        }

        /**
         * Resolves a queued repository name to its handle and runs the instant check on it.
         */
        private void checkWatchesForRep(String rep, boolean instant) {
            checkWatchesForRep(repositoryManager.getRepository(rep), instant);
        }

        /**
         * Checks every watch stored for one repository and mails any matches. The instant flag
         * picks which users are served: instant passes handle profiles with watch mode 0 and the
         * daily pass handles all other modes, so each watch is mailed by exactly one kind of pass.
         */
        private void checkWatchesForRep(RepositoryHandle repHandle, boolean instant) {
            if (debug) {
                Logs.APP_LOG.debug("checkWatchesForRep [" + repHandle + "] instant [" + instant + "]");
            }
            // These three tests return before the try block, so nothing has been pushed yet and
            // the finally below, with its pop and session close, does not run for them.
            if (!mailer.isConfigured()) {
                // mail must be configured
                return;
            }
            if (!repHandle.getCfg().isWatchesEnabled()) {
                // Don't send any watches if they are explicitly disabled for this repository.
                return;
            }
            if (!repHandle.isRunning()) {
                // Don't send any watches for this repository if it is not currently running
                return;
            }

            try {
                // Pushed before the engine is acquired and popped in the outer finally, after the
                // Hibernate session is closed, so every early return or exception below still
                // unwinds it.
                Disposer.pushThreadInstance();

                // Don't send if we're still in slurp or ref index update...
                RepositoryEngine repEngine = repHandle.acquireEngine();
                // Until the full index is complete, this repository sends no mail. Its watches
                // keep their old lastChecked, so these changes are still found on a later check.
                if (!repEngine.getStatus().isDoneFullSlurp()) {
                    Logs.APP_LOG.debug("not checking watches on ["+repHandle.getName()+"]: still indexing.");
                    return;
                }

                List<Watch> repWatches = getWatchesForRep(repHandle.getName());
                UserManager um = AppConfig.getsConfig().getUserManager();
                Logs.APP_LOG.debug("checking " + repWatches.size() + " watches on '" + repHandle.getName() + "'");
                for (Watch watch : repWatches) {
                    if (debug) {
                        Logs.APP_LOG.debug("Processing watch [" + watch.toString() + "]");
                    }
                    // first check that there is anything even worth looking at!
                    UserLogin userLogin = um.createTrustedUserLogin(watch.getUser(), true, false);
                    if (userLogin == null) {
                        Logs.APP_LOG.error("Could not create trusted user login for user [" + watch.getUser()
                                + "]. BaseReviewNotification skipped for this user.");
                        continue;
                    }
                    // Watches whose owner cannot access the repository are skipped, logged only at
                    // debug level, and left unchanged.
                    if (!um.hasPermissionToAccess(userLogin, repHandle)) {
                        Logs.APP_LOG.debug("user '" + userLogin.getUsername()
                                + "' doesn't have perms to check watch on '" + repHandle.getName() + "'");
                        continue;
                    }
                    User user = um.getUser(userLogin.getUsername());
                    try {
                        // Makes the owner the effective principal while the search runs; the
                        // finally pops it even when the check throws.
                        effectiveUserProvider.pushEffectivePrincipal(userLogin, user);
                        UserProfile profile = user.getUserProfile();
                        if (debug) {
                            Logs.APP_LOG.debug("User profile [" + profile + "]");
                        }
                        if (profile != null) {
                            // watch mode 0 means instant notification
                            if (instant == (profile.getWatchMode() == 0)) {
                                List<ChangeSet> changesets = checkWatch(user, watch, repEngine, userLogin);
                                // Sorts by ChangeSet's natural ordering, so the mail lists
                                // changesets in that order whatever order the search returned them
                                // in.
                                Collections.sort(changesets);
                                if (debug) {
                                    Logs.APP_LOG.debug("sending " + changesets.size() + " changesets");
                                }
                                // checkWatch has already saved the watch, so an empty result sends
                                // nothing but still moves lastChecked forward.
                                if (changesets.size() > 0) {
                                    sendEmailForChangesets(user, repEngine, watch.getPath().toString(),
                                            changesets, instant, watch.getConstraint());
                                }
                            } else {
                                if (debug) {
                                    Logs.APP_LOG.debug("Not checking watch of wrong type (at this time) " + profile.getWatchMode());
                                }
                            }
                        } else {
                            Logs.APP_LOG.warn("unable to load profile for user [" + user.getUsername() + "]");
                        }
                    } finally {
                        effectiveUserProvider.popEffectivePrincipal();
                    }
                }
            } catch (RepositoryHandle.StateException e) {
                // A handle that stops while in use ends this repository's check with a warning;
                // the finally still closes the session and pops the disposer.
                Logs.APP_LOG.warn("Not checking watches for repository [" + repHandle.getName()
                            + "] at this time. Repository not running.");
                return;
            } catch (Exception e) {
                // Any other failure is logged and swallowed here, so it never reaches run's
                // consecutive-failure counter; the remaining watches on this repository are
                // skipped.
                Logs.APP_LOG.error("Exception processing watches for repository ["
                    + repHandle.getName() + "]", e);
            } finally {
                try {
                    // Closed before the disposer is popped, and the nested finally makes sure the
                    // pop happens even if closing the session throws.
                    HibernateUtil.closeSession();
                } finally {
                    Disposer.popThreadInstance();
                }
            }
        }
    }

    /**
     * Only wires collaborators and creates the thread body and the timer; nothing runs until
     * afterPropertiesSet, so changes queued before then wait in repQueue.
     */
    @Autowired
    public DefaultWatchManager(DB0Handle dbHandle, RootConfig rootConfig,
                               @Qualifier("defaultActivityItemManager") ActivityItemManager activityManager,
                               RepositoryManager repositoryManager,
                               CommitterUserMappingManager committerUserMappingManager,
                               TemplateManager templateManager, Mailer mailer,
                               EffectiveUserProvider effectiveUserProvider) {
        this.dbHandle = dbHandle;
        this.activityManager = activityManager;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
        this.templateManager = templateManager;
        this.mailer = mailer;
        this.effectiveUserProvider = effectiveUserProvider;
        this.watchChecker = new WatchChecker();
        this.debug = mailer.isDebug();
        // Daemon timer thread, so it does not keep the JVM alive at shutdown.
        this.dailyWatchCheckTrigger = new Timer("FE-WatchDaily", true /* daemon */);
    }

    /**
     * Spring calls this after construction; it starts the daemon watch thread and schedules the
     * daily trigger.
     */
    public void afterPropertiesSet() throws Exception {
        // start the watch checker thread
        Thread watchCheckerThread = new Thread(watchChecker, "FE-WatchChecker");
        watchCheckerThread.setDaemon(true);
        watchCheckerThread.start();

        // schedule a future task to check all daily watches
        dailyWatchCheckTrigger.schedule(new TimerTask() {
            public void run() {
                Logs.APP_LOG.debug("checking daily watches");
                watchChecker.triggerCheckDailyWatches();
            }
        }, DateHelper.getEndOfDay(new Date(), AppConfig.getsConfig().getTimezone()) /* start time */, ONE_DAY_MILLIS);
    }

    /**
     * Stops the thread and the timer; a cancelled java.util.Timer rejects any new schedule, so
     * this manager cannot be started again.
     */
    public void stop() {
        stopped = true;
        watchChecker.cancel();
        dailyWatchCheckTrigger.cancel();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Returns at once for the caller; it only queues the name for the watch thread.
     */
    public void repositoryChanged(String repname) {
        if (debug) {
            Logs.APP_LOG.debug("Notifying watch thread about a change in [" + repname + "] repository ");
        }
        watchChecker.repositoryChanged(repname);
    }

    /**
     * Scans the user's watches in order and returns the first one on this repository and path,
     * whatever its constraint; returns null when none matches.
     */
    public Watch getWatch(String user, String rep, Path path) throws DbException {
        final List<Watch> userWatches = getWatchesForUser(user);
        for (Watch watch : userWatches) {
            if (watch.isSameEntity(rep, path)) {
                return watch;
            }
        }
        return null;  // No watch on that path by that user.
    }

    /**
     * Builds a probe watch and returns the first stored watch equivalent to it, so the constraint
     * takes part in the match.
     */
    public Watch getWatch(String user, String rep, Path path, WaybackSpec constraint) throws DbException {
        final Watch search = new Watch(user, rep, path, constraint);
        final List<Watch> userWatches = getWatchesForUser(user);

        final ListIterator<Watch> it = userWatches.listIterator();
        while (it.hasNext()) {
            final Watch watch = it.next();
            if (watch.isEquivalent(search)) {
                // Only return first match.
                return watch;
            }
        }
        return null;
    }

    /**
     * Runs inside a DB0Handle read callback, so WatchEAV works on the database handle that
     * callback is given.
     */
    public List<Watch> getWatchesForUser(final String user) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<List<Watch>>() {
            public List<Watch> read(InfinityDbHandle db) throws DbException {
                final WatchEAV weav = new WatchEAV(db);
                return weav.getWatchesForUser(user);
            }
        });
    }

    /**
     * Same read pattern as getWatchesForUser, keyed by repository name instead.
     */
    public List<Watch> getWatchesForRep(final String rep) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<List<Watch>>() {
            public List<Watch> read(InfinityDbHandle db) throws DbException {
                final WatchEAV weav = new WatchEAV(db);
                return weav.getWatchesForRep(rep);
            }
        });
    }

    /**
     * Adds a watch with no constraint; both the search and the mail later replace a null
     * constraint with a default WaybackSpec.
     */
    public Watch addWatch(String user, String rep, Path path) throws DbException {
        return addWatch(user, rep, path, null);
    }

    public Watch addWatch(final String user, final String rep, final Path path, final WaybackSpec constraint)
            throws DbException {
        return dbHandle.write(new DB0Handle.Writer<Watch>() {
            public Watch write(InfinityDbHandle db) throws DbException {
                final Watch watch = new Watch(user, rep, path, constraint);
                // Setting lastChecked to the current time means the first check only reports
                // revisions newer than the watch; earlier history is never mailed.
                watch.setLastChecked(System.currentTimeMillis());
                final WatchEAV weav = new WatchEAV(db);
                weav.add(watch);
                return watch;
            }
        });
    }

    /**
     * Writes back the watch's current fields, including the progress markers that checkWatch sets.
     */
    public void updateWatch(final Watch watch) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                final WatchEAV weav = new WatchEAV(db);
                weav.update(watch, false);
                return null;
            }
        });
    }

    /**
     * Returns true whenever WatchEAV.delete returns normally; a failure comes back as an exception
     * instead.
     */
    public boolean deleteWatch(final long id) throws DbException {
        return dbHandle.write(new DB0Handle.Writer<Boolean>() {
            public Boolean write(InfinityDbHandle db) throws DbException {
                final WatchEAV weav = new WatchEAV(db);
                weav.delete(id);
                return true;
            }
        });
    }

    /**
     * Deletes only the first stored watch equivalent to the probe, and returns false when none
     * matches.
     */
    public boolean deleteWatch(String user, String rep, Path path, WaybackSpec constraint) throws DbException {
        final Watch deleting = new Watch(user, rep, path, constraint);
        final List<Watch> userWatches = getWatchesForUser(user);

        final ListIterator<Watch> it = userWatches.listIterator();
        while (it.hasNext()) {
            final Watch watch = it.next();
            if (watch.isEquivalent(deleting)) {
                return deleteWatch(watch.getId());
            }
        }
        return false;
    }

    /**
     * Created on first call; the monitor is then shared by every later search from checkWatch.
     */
    private ActivitySearchMonitor getActivitySearchMonitor() {
        if (activitySearchMonitor == null) {
            activitySearchMonitor = new ActivitySearchMonitor(ACTIVITY_SEARCH_TIMEOUT);
        }
        return activitySearchMonitor;
    }

    /**
     * Checks this watch, returning a List of <code>ChangeSet</code>s which
     * should be added to a watch notification mail.
     * @param watch
     * @param rep
     * @param principal
     */
    private List<ChangeSet> checkWatch(User user, Watch watch, RepositoryEngine rep, Principal principal) throws DbException {
        // Searches a time window that starts just after the last revision already mailed, or after
        // lastChecked when that revision cannot be used, and ends at the cache's last-modified
        // time. It then records the newest revision found, moves lastChecked to the window's end
        // and saves the watch.
        if (debug) {
            Logs.APP_LOG.debug("checking watch " + watch);
        }
        final List<ChangeSet> changesets = new ArrayList<ChangeSet>();
        final RevisionCache revCache = rep.getRevisionCache();

        // The cache's last-modified time is the window's upper bound and the new lastChecked; its
        // serial number identifies the cache generation, so a stored revision key is used only
        // while the serial still matches.
        long revLastMod = revCache.getLastModifiedDate();
        long currentCSN = revCache.getCacheSerialNumber();
        long lastChecked = watch.getLastChecked();
        if (debug) {
            Logs.APP_LOG.debug("revLastMod = " + revLastMod);
            Logs.APP_LOG.debug("currentCSN = " + currentCSN);
            Logs.APP_LOG.debug("lastChecked = " + lastChecked);
        }
        // With no change since the last check the search is skipped, yet the watch is still
        // written back below.
        if (revLastMod > lastChecked) {
            // There have been new revisions since the last time we checked
            RevInfoKey lastRevisionSent = watch.getLastRevisionSent();
            FileRevision rev = null;
            if (lastRevisionSent != null) {
                long lastCSN = watch.getCacheSerialOfLastRevisionSent();
                // A different serial means the cache was rebuilt after that revision was recorded,
                // so the key is not looked up and the window falls back to lastChecked.
                if (lastCSN != currentCSN) {
                    Logs.APP_LOG.debug("CSN changed, skipping lastRevisionSent");
                } else {
                    rev = revCache.getFileRevision(lastRevisionSent);
                }
            }

            // Example: with lastChecked 1000, revLastMod 5000 and no usable stored revision, the
            // window is 1001 to 5000; with a stored revision dated 3000 it becomes 3001 to 5000.
            // The +1 keeps the boundary revision from being mailed twice.
            Date minDate = new Date(((rev != null ? rev.getDate() : lastChecked)) + 1);
            Date maxDate = new Date(revLastMod);

            ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();
            WaybackSpec wb = watch.getConstraint();
            // A watch without a constraint searches with a default WaybackSpec.
            if (wb == null) {
                wb = new WaybackSpec();
            }
            // Asks only for items from includeFisheye, with excludeCrucible and excludeExternals
            // applied, on this repository and watched path within the window; dates are read in
            // the owner's effective timezone.
            builder.excludeCrucible().excludeExternals().includeFisheye()
                    .setWbFilter(wb)
                    .repository(rep.getName())
                    .minDate(minDate)
                    .maxDate(maxDate)
                    .path(rep.getName(), watch.getPath())
                    .timeZone(TimeZone.getTimeZone(user.getEffectiveTimezone()))
                    .maxItems(MAX_ITEMS);

            ActivitySearchMonitor activitySearchMonitor = getActivitySearchMonitor();

            final ActivityItemSearchParams params = builder.build();

            // Runs as the given principal, so it returns only activity that the watch owner can
            // see.
            final ActivityItemList itemList = activityManager.findActivityItems(params, principal, activitySearchMonitor);


            // If the search reported any error, no changesets are returned and the watch is not
            // saved, so the same window is searched again next time.
            if (!itemList.getExceptions().isEmpty()) {
                Logs.APP_LOG.warn("Errors retrieving activity for watch " + watch.toString());
                for (Exception e : itemList.getExceptions()) {
                    Logs.APP_LOG.debug(e);
                }
                return changesets;
            }
            else {
                try {
                    long lastRevDate = -1;
                    if (itemList.getItems().size() > 0) {
                        Iterator<ActivityItem> it = itemList.getItems().iterator();
                        while (it.hasNext()) {
                            Object item = it.next();
                            // Only items that wrap a changeset are mailed; all other activity
                            // items are skipped.
                            if (!(item instanceof ChangeSetHolder)) {
                                continue;
                            }
                            ChangeSet cs = ((ChangeSetHolder) item).getChangeset();
                            if (cs != null) {
                                changesets.add(cs);
                                // Takes the date from the first revision of each changeset only;
                                // the newest such revision's key becomes lastRevisionSent, which
                                // sets where the next window starts.
                                Iterator<? extends FileRevision> iRev = cs.getRevisionsIterable().iterator();
                                if (iRev.hasNext()) {
                                    final FileRevision fileRevision = iRev.next();
                                    final long frDate = fileRevision.getDate();
                                    if (frDate > lastRevDate) {
                                        lastRevDate = frDate;
                                        lastRevisionSent = fileRevision.getRevInfoKey();
                                    }
                                }
                            }
                        }
                        // Progress markers change only when items came back; the serial stored
                        // with the key lets the next check notice a rebuilt cache.
                        watch.setLastRevisionSent(lastRevisionSent);
                        watch.setCacheSerialOfLastRevisionSent(currentCSN);
                    }
                } catch (Exception e) {
                    Logs.APP_LOG.error("Exception running watch search", e);
                    // A failure while reading items drops the partial results and returns before
                    // the watch is saved, so the window is tried again.
                    changesets.clear();
                    return changesets;
                }
            }
        }
        // since we've looked at the revisions, we don't need to look at any of them
        // the next time we check this watch
        watch.setLastChecked(revLastMod);
        if (debug) {
            Logs.APP_LOG.debug("updating watch " + watch);
        }
        // Saved on every path that gets here, including when nothing new was found; the
        // search-error and exception paths above return without saving.
        updateWatch(watch);
        return changesets;
    }

    /**
     * Dispatches the given list of changesets as an email to the given address, using an appropriate subject.
     * @param user              The user the notification will be sent to
     * @param rep               The repository (since we may have a list of changesets)
     * @param watchpath         The path or path prefix the watch is on
     * @param changesets        A list of the changesets on this path
     * @param individual        Whether this watch is an "individual", as opposed to "daily"
     */
    private void sendEmailForChangesets(User user, RepositoryEngine rep, String watchpath, List<ChangeSet> changesets,
                                        boolean individual, WaybackSpec wbSpec) {
        // Builds one shared Freemarker data model, then either renders and sends one mail per
        // changeset (individual) or a single digest of all of them. A DbException, IOException or
        // TemplateException is logged and ends sending for any mails still to go.
        try {
            if (wbSpec == null) { // should probably fix the database...
                wbSpec = new WaybackSpec();
            }

            // Use freemarker for this thing!
            // skip all this if we don't have an address to send stuff to
            if (user == null || user.getEmail() == null) {
                Logs.APP_LOG.debug("Could not sent watch mail for " + watchpath + ": no email address set.");
                return;
            }

            // send based on the configured watch display type (1 = HTML)
            boolean isHtml = user.getUserProfile().getEmailFormat() == 1;

            // The content type follows the same HTML choice as the template variant, and both use
            // UTF-8.
            String contentType;
            if (isHtml) {
                contentType = "text/html; charset=UTF-8";
            } else {
                contentType = "text/plain; charset=UTF-8";
            }

            Template csTmpl = templateManager.getFishEyeTemplate(WATCH_TEMPLATE, isHtml);

            // The default BeansWrapper's static models expose CheckinCommentFormatter's static
            // methods to the template as commentFormatter.
            BeansWrapper wrapper = BeansWrapper.getDefaultInstance();

            TemplateHashModel commentFormatter =
                    (TemplateHashModel) wrapper.getStaticModels().get(CheckinCommentFormatter.class.getName());

            Map<String, Object> root;
            String fromDisplayName;

            // Starts from FreemarkerUtil's base model; the keys put here are shared by every mail
            // below, while changesets and size are replaced for each message.
            root = FreemarkerUtil.init();
            root.put("repname", rep.getName());
            root.put("repcfg", rep.getCfg());
            root.put("commentFormatter", commentFormatter);
            root.put("siteurl", AppConfig.getsConfig().getSiteURL());
            root.put("timezone", user.getEffectiveTimezone());
            root.put("watchpath", watchpath);
            root.put("appnametag", "FishEye");
            root.put("wbspec", wbSpec);

            // Per-changeset mode: the same root map is reused, and its changesets and size entries
            // are overwritten before each message is rendered.
            if (individual) {
                for (ChangeSet cs : changesets) {
                    List<ChangeSetData> oneCs = new ArrayList<ChangeSetData>();
                    User mappedUser = getMappedUserForChangeset(cs);
                    oneCs.add(new ChangeSetData(cs, rep, mappedUser));
                    root.put("changesets", oneCs);
                    root.put("size", 1);
                    StringWriter msgwriter = new StringWriter();
                    csTmpl.process(root, msgwriter);
                    msgwriter.flush();
                    // The sender name is the mapped user's display name, or the raw committer
                    // string when no user is mapped; for example, committer X with no mapping
                    // gives "X - Committed".
                    fromDisplayName = getFromDisplayName(mappedUser != null ? mappedUser.getDisplayName() : cs.getAuthor());
                    // The subject joins the repository, the watched path, the changeset's display
                    // id and the commit comment passed through CheckinCommentFormatter.format with
                    // the argument 80.
                    sendWatchEmail(contentType, user.getEmail(),
                            "[FishEye]" + rep.getName() + ":/" + watchpath
                                    + " " + cs.getDisplayId() + ": "
                                    + CheckinCommentFormatter.format(rep.getCfg(), cs.getComment(),
                                    cs.getDateValue(), 80, false, false), fromDisplayName, msgwriter.toString());
                }
            } else {
                // Digest mode: authors go into a LinkedHashSet, so each name appears once, in
                // first-seen order, when the sender name is built.
                Set<String> authors = new LinkedHashSet<String>();
                List<ChangeSetData> csDatas = new ArrayList<ChangeSetData>();
                for (ChangeSet cs : changesets) {
                    User mappedUser = getMappedUserForChangeset(cs);
                    csDatas.add(new ChangeSetData(cs, rep, mappedUser));
                    authors.add(mappedUser != null ? mappedUser.getDisplayName() : cs.getAuthor());
                }
                root.put("changesets", csDatas);
                root.put("size", changesets.size());
                StringWriter msgwriter = new StringWriter();
                csTmpl.process(root, msgwriter);
                msgwriter.flush();
                fromDisplayName = getFromDisplayName(authors.toArray(new String[authors.size()]));
                // Example: three changesets give a subject ending in "3 changes", and one gives "1
                // change".
                sendWatchEmail(contentType, user.getEmail(),
                        "[" + AppConfig.getProductName() + "] " + rep.getName() + ":/" + watchpath + " "
                                + changesets.size()
                                + ExpressionUtil.pluralise(" change", " changes", changesets.size()), fromDisplayName, msgwriter.toString());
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
     * Builds the sender display name from author names. None gives null, which sendWatchEmail then
     * leaves unset; one author A gives "A - Committed"; three authors A, B and C give "A + 2
     * others - Committed".
     */
    protected String getFromDisplayName(String... authors) {
        int totalAuthors = authors.length;
        if (totalAuthors == 0) {
            return null;
        } else if (totalAuthors == 1) {
            return authors[0] + " - Committed";
        } else  {
            return authors[0] + " + " + (totalAuthors-1) + ExpressionUtil.pluralise(" other", " others", totalAuthors - 1) + " - Committed";
        }
    }

    /**
     * Looks up the application user mapped to the changeset's committer; a lookup failure is
     * logged and treated as no mapping, so the mail falls back to the raw author name.
     */
    private User getMappedUserForChangeset(ChangeSet cs) {
        try {
            return committerUserMappingManager.getUserForCommitter(cs.getRepName(), cs.getAuthor());
        } catch (DbException e) {
            Logs.APP_LOG.warn("Could not retrieve user mapping for changeset author", e);
        }
        return null;
    }

    /**
     * Wraps one rendered body in a single-recipient message and hands it to the mailer; the from
     * display name is set only when it is non-empty, and otherwise stays unset on the message.
     */
    private void sendWatchEmail(String contentType, String email, String subject, String fromDisplayName, String body) {
        MailMessageData msg = new MailMessageData();
        msg.addRecipient(email);
        msg.setSubject(subject);
        msg.setBodyText(contentType, body);

        if (!StringUtil.nullOrEmpty(fromDisplayName)) {
            msg.setFromDisplayName(fromDisplayName);
        }

        mailer.sendMessage(msg);
    }
}
