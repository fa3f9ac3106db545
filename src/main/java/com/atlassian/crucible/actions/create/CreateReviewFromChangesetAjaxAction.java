/*
 * Turns a request naming changesets, one or two file revisions, or issue keys into review content,
 * either by adding that content to an existing review or by creating a new one. execute opens a
 * transaction and builds the changeset list and an optional revision pair. If task looks like a
 * review key it calls addToReview; otherwise createNewReview picks a project through a cascade of
 * fallbacks and fills in the name, description, default repository and author. Both paths change
 * the review while holding the review lock and record their outcome in the shared fields worked,
 * errorMsg, result and review, which the view reads through the getters. The request setters must
 * run before execute, and the transaction is rolled back in the finally block whenever no path
 * committed it.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ReviewLockManager;
import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelper;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.ContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedProject;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.iterative.IterativeReviewHelper;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.crossrepo.ChangesetSearcher;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.util.Pair;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.lang.mutable.MutableObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ajax action called from the changeset menu or when revisions are selected in the content tree.
 * It parses the parameters and determines whether the request is to
 * create a new review, or to add revisions to an existing one.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CreateReviewFromChangesetAjaxAction extends CreateReviewBaseAction
{
    // Result for a finished add or create; isShowDialog is false only for this value, which makes
    // the view redirect instead of showing the dialog.
    protected static final String DONE = "done";
    // Returned whenever the user must pick or confirm a project before anything is created.
    protected static final String SELECT_PROJECT = "selectProject";

    // Starts true and is cleared by failure paths; execute then returns ERROR even though the
    // computed outcome is still stored in result.
    private boolean worked = true;
    // Set to true only when errorMsg holds HTML taken from a ContentTooLargeException, so the view
    // can show it without escaping it.
    private boolean noEscape = false;
    // Message shown to the user; it stays empty unless a failure path sets it.
    private String errorMsg = "";

    // Target review, found in addToReview or created in createNewReview;
    // filterAndAddChangeSetToReview reads this field, so it must be set before that method runs.
    private Review review;

    // Repository from the request; it is the repository for changeset ids without a //repo/
    // prefix, the source for the revision pair, the filter in filterProjectsByRepo and, when
    // present, the review's default source.
    private String requestedRepo;
    private String title;
    private String description;
    // Changeset ids, each optionally prefixed with //repo/; when absent, createChangeSets may fill
    // this array from an issue-key search.
    private String[] csid;
    // Revision ids on revpath; execute rejects more than two, and getRevisionPair uses the first
    // as the revision and the optional second as the diff base.
    private String[] revid;
    private String revpath;
    private Project project;
    // Project key matched exactly against the projects the user can create in, by
    // findRequestedProject.
    private String crucibleProject;
    // Splits an id into an optional repository and the changeset: "//repoA/1234" gives group 2 =
    // "repoA" and group 3 = "1234", while "1234" leaves group 2 null and group 3 = "1234".
    private static final Pattern CSID_PATTERN = Pattern.compile("^(//([^/]+)/)?(.+)$");

    // Defaults to ITERATION when the request names no attach method; it is passed to the helper
    // for every changeset added.
    private Review.AttachMethod attachMethod = Review.AttachMethod.ITERATION;
    private String fromRevision;


    // Either a review key, which selects addToReview, or anything else, which selects
    // createNewReview.
    private String task;
    // Outcome stored by execute for isShowDialog and isRedirect; it is null until execute stores
    // one.
    private String result;

    // Repository and id of the first changeset id parsed by createChangeSets; later ids never
    // replace it.
    private SimpleRevisionInfo firstChangeset;

    @Resource
    private ContentManager contentManager;
    @Resource
    private NotificationManager notificationManager;
    @Resource
    private SPIUtils spiUtils;
    @Resource
    private CommitterUserMappingManager committerMappingManager;
    @Resource
    private IterativeReviewHelper iterativeReviewHelper;
    @Resource
    private PermissionManager permissionManager;
    @Autowired
    private CommentManager commentManager;

    @Autowired
    private JiraIssueService jiraIssueService;
    @Autowired
    private JiraServerService jiraServerService;

    @Autowired
    private RecentlyVisitedManager recentlyVisitedManager;

    @Autowired
    private CrucibleChangeSetsHelper crucibleChangeSetsHelper;

    @Autowired
    private ReviewService reviewService;

    @Autowired
    private EventPublisher eventPublisher;
    
    @Autowired
    private ChangesetSearcher changesetSearcher;

    @Autowired
    private ReviewLockManager reviewLockManager;

    protected void setReviewLockManager(ReviewLockManager reviewLockManager)
    {
        this.reviewLockManager = reviewLockManager;
    }

    // Orders reviews by ascending creation date, so earlier reviews sort before later ones.
    private static final Comparator<Review> NEWEST_FIRST = new Comparator<Review>()
    {
        public int compare(Review o1, Review o2)
        {
            // oldest first
            return o1.getCreateDate().compareTo(o2.getCreateDate());
        }
    };


    // Empty by default, so createChangeSets can test it even when no issue key was sent.
    private List<String> issueKeys = Collections.emptyList();

    private String issueSummary;
    private String issueDescription;

    public String getResult()
    {
        return result;
    }

    public boolean isWorked()
    {
        return worked;
    }

    public boolean isNoEscape()
    {
        return noEscape;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * The dialog is shown for every result except {@link #DONE}.
     */
    public boolean isShowDialog()
    {
        // Also true while result is still null, before execute has stored an outcome.
        return !DONE.equals(result);
    }

    public boolean isRedirect()
    {
        return !isShowDialog();
    }

    public String getTask()
    {
        return task;
    }

    public void setTask(String task)
    {
        this.task = task;
    }

    public String getFromRevision()
    {
        return this.fromRevision;
    }

    public void setFromRevision(String fromRevision)
    {
        this.fromRevision = fromRevision;
    }

    public String getAttachMethod()
    {
        return attachMethod.name();
    }

    public void setAttachMethod(String attachMethod)
    {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no AttachMethod
        // constant.
        this.attachMethod = Review.AttachMethod.valueOf(attachMethod);
    }

    public void setProjectId(int projectId)
    {
        // Whatever project the lookup returns is used as is; if project stays null,
        // createNewReview chooses one itself.
        project = projectManager.getProjectById(projectId);
    }

    public String getActionName()
    {
        return "create";
    }

    public Project getProject()
    {
        return project;
    }

    public void setProjectKey(final String projectKey)
    {
        project = projectManager.getProjectByKey(projectKey);
    }

    public String getProjectKey()
    {
        return project == null ? null : project.getProjKey();
    }

    public String getPermaId()
    {
        // Returns an empty string instead of null so the view can render it when no review was
        // found or created.
        return review == null ? "" : review.getPermaId();
    }

    public Review getReview()
    {
        return review;
    }

    public void setRepo(final String repo)
    {
        requestedRepo = repo;
    }

    public String getRepo()
    {
        return requestedRepo;
    }

    public void setCsid(final String[] csid)
    {
        this.csid = csid;
    }

    public String[] getCsid()
    {
        return csid;
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public String[] getRevid()
    {
        return revid;
    }

    public void setRevid(final String[] revid)
    {
        this.revid = revid;
    }

    public String getRevpath()
    {
        return revpath;
    }

    public void setRevpath(final String revpath)
    {
        this.revpath = revpath;
    }

    public void setIssueKey(final String[] issueKeys)
    {
        this.issueKeys = Arrays.asList(issueKeys);
    }

    public void setIssueSummary(final String issueSummary)
    {
        this.issueSummary = issueSummary;
    }

    public void setIssueDescription(final String issueDescription)
    {
        this.issueDescription = issueDescription;
    }

    /**
     * used by the JSP
     *
     * @return FirstChangeset type used in the JSP.
     */
    public SimpleRevisionInfo getFirstChangeset()
    {
        return firstChangeset;
    }

    private void setFirstChangesetIfEmpty(String revisionId, String repoName)
    {
        // Only the first call has an effect, which keeps the first parsed changeset.
        if (null == firstChangeset)
            firstChangeset = new SimpleRevisionInfo(revisionId, repoName);
    }

    // Adds the changesets and revision pair to the review whose key is permaId. It returns
    // "xsrfError" for a bad token and DONE on success. It returns "suggest" with worked set to
    // false when the review is missing or cannot be modified, so execute reports ERROR in those
    // cases.
    private String addToReview(final String permaId,
            final List<CrucibleChangeSet> changeSets,
            final Pair<CrucibleRevision, CrucibleRevision> revisionPair) throws SourceException, ReviewContentTooLargeException
    {
        // execute does not require the token up front, so every path that changes data checks it
        // itself before touching the review.
        if (isInvalidToken())
        {
            worked = true;
            errorMsg = "Invalid xsrf token";
            return "xsrfError";
        }

        String result = "suggest";
        review = reviewManager.getReviewByPermaId(permaId);

        if (review != null)
        {
            if (!ReviewUtil.canModifyReview(review))
            {
                errorMsg = "Review " + permaId + " cannot be added to";
                worked = false;
            }
            else
            {
                // The lock serialises changes to this review. A single changeset is added with
                // fail-if-empty filtering, so a lone changeset that filters down to nothing raises
                // an error, while in a batch an empty one only adds nothing.
                result = reviewLockManager.withReviewLock(review, new Callable<String>()
                {
                    public String call() throws Exception
                    {
                        for (CrucibleChangeSet changeSet : changeSets)
                        {
                            filterAndAddChangeSetToReview(changeSets.size() == 1, changeSet);
                        }

                        // This is a no-op returning false when the pair has no first revision, so
                        // it is safe to call when only changesets were sent.
                        addRevisionPairToReview(review, revisionPair);
                        return DONE;
                    }
                });
            }
        }
        else
        {
            // review not found -- print an error message
            errorMsg = "Review " + permaId + " not found.";
            worked = false;
        }

        return result;
    }

    // Resolves a project, creates the review and fills it. When several projects qualify it
    // returns SELECT_PROJECT with preSelectedProject set instead of creating anything. It returns
    // ERROR when the user can create in no project, "xsrfError" for a bad token, and DONE after
    // the review is created and committed.
    private String createNewReview(final List<CrucibleChangeSet> changeSets, final Pair<CrucibleRevision, CrucibleRevision> revisionPair)
            throws SourceException, ReviewContentTooLargeException
    {
        if (project == null)
        {
            List<Project> principlesProjects = getProjectsCanCreateIn();
            if (principlesProjects.isEmpty())
            {
                errorMsg = "You do not have permission to create reviews in any project.";
                worked = false;
                // Commits before returning so the read-only transaction ends cleanly on this early
                // exit.
                commitTx();
                result = ERROR;
                return result;
            }
            if (principlesProjects.size() == 1)
            {
                project = principlesProjects.get(0);
            }
            // A project specified by the AJax request trumps other methods.
            if (project == null)
            {
                project = findRequestedProject(principlesProjects);
            }

            // Look for a project that uses the source that contain the CRs.
            // If there's exactly one that's great, if there's multiple then we will trim out the
            // ones that don't have the JIRA issue linkage.
            if (project == null)
            {
                // Projects whose default repository, or a whole-repository content root, is
                // requestedRepo, sorted by name.
                List<Project> defaultRepoProjects = filterProjectsByRepo(principlesProjects);
                if (defaultRepoProjects.size() == 1)
                {
                    project = defaultRepoProjects.get(0);
                }

                // Look to see if any of theses projects have the JIRA
                // issue linkage with the changesets.
                List<Project> issueProjects = Collections.emptyList();
                if (project == null)
                {
                    // Only consulted when the repository match did not give exactly one project.
                    issueProjects = findProjectFromChangesets(principlesProjects, changeSets);
                    if (issueProjects.size() == 1)
                    {
                        project = issueProjects.get(0);
                    }
                }

                // OK, looks like we can't do anything fancy. Just pick the repo or JIRA one and let user decide
                if (project == null)
                {
                    // A name-ordered TreeSet merges the repository and issue matches, removes
                    // duplicates and makes the first entry the default. For example, repository
                    // matches [B, A] and issue matches [A, C] become [A, B, C], so A is
                    // preselected.
                    TreeSet<Project> candidateProjectSet = Sets.newTreeSet(new Project.NameComparator());
                    Iterables.addAll(candidateProjectSet, Iterables.concat(defaultRepoProjects, issueProjects));

                    List<Project> candidateProjects = ImmutableList.copyOf(candidateProjectSet);
                    if (candidateProjects.isEmpty())
                    {
                        // fall back to list of everything.
                        candidateProjects = principlesProjects;
                    }
                    project = candidateProjects.get(0);
                    preSelectedProject = project;

                    if (candidateProjects.size() == 1)
                    {
                        // If there is only one option, just take a shortcut here.
                    }
                    else
                    {
                        // We have more than 1 project candidates, try to check if we have already recently visited any
                        // of these projects and use that.
                        // Choose the project that the user has recently visited
                        List<RecentlyVisitedProject> recentProjects = recentlyVisitedManager.getHistory(RecentlyVisitedItem.Type.PROJECT, getCurrentUser());
                        // The first history entry that is a candidate, or failing that any project
                        // the user can create in, replaces the name-ordered default.
                        for (RecentlyVisitedProject p : recentProjects)
                        {
                            if (candidateProjects.contains(p.getEntity()) || principlesProjects.contains(p.getEntity()))
                            {
                                preSelectedProject = p.getEntity();
                                project = preSelectedProject;
                                break;
                            }
                        }
                        // Let the user decide
                        commitTx();
                        return SELECT_PROJECT;
                    }
                }
            }
        }

        // Also covers a project set explicitly by id or key, which skipped the cascade above.
        if (!permissionManager.canPrincipalCreateIn(getPrincipal(), project))
        {
            //User has specified a project to create a review in
            // in a project they cannot create a review in.
            // send them back to the select project page
            errorMsg = "You do not have permission to create reviews in project " + project.getName();
            worked = false;
            return SELECT_PROJECT;
        }

        // When confirmation is needed, the resolved project is preselected and the dialog is shown
        // instead of creating.
        if (checkIsConfirmCreateNeeded())
        {
            preSelectedProject = project;
            return SELECT_PROJECT;
        }

        // Checked only after project resolution, so the selection dialog can be reached without a
        // token, but creating the review cannot.
        if (isInvalidToken())
        {
            worked = true;
            errorMsg = "Invalid xsrf token";
            return "xsrfError";
        }

        // create a new review and attach each selected changeset
        // we attach the latest repository specified in the list of changesets as the default one
        review = reviewManager.createReviewWithDefaults(projectManager, project, "", getCurrentUser());
        //Set current user as moderator if the project has moderation enabled
        if (project.isModeratorEnabled() && !review.isModerated())
        {
            review.setModerator(getCurrentUser());
        }
        review.setCreator(getCurrentUser());

        // Mutable holders let the anonymous Callable pass the newest repository, its date and the
        // count of added items back out of the locked block, because it can only capture final
        // locals.
        final MutableObject newestRepo = new MutableObject(null);
        final MutableLong dateOfNewestRepo = new MutableLong(0L);
        final MutableInt revisionsAdded = new MutableInt(0);

        // I am inserting comments an metrics here, I need to SYNC
        reviewLockManager.withReviewLock(review, new Callable<Void>()
        {
            @Override
            public Void call() throws SourceException
            {
                for (CrucibleChangeSet changeSet : changeSets)
                {
                    revisionsAdded.add(filterAndAddChangeSetToReview(changeSets.size() == 1, changeSet));
                    // this is not quite correct, but its OK if no updates exist for the repo,
                    // the default will be used, and it updates the "latest repo only" correctly
                    if (changeSet.getRevisions().size() > 0 && dateOfNewestRepo.toLong() < changeSet.getDate().getTime())
                    {
                        newestRepo.setValue(changeSet.getRevisions().get(0).getSourceName());
                        dateOfNewestRepo.setValue(changeSet.getDate().getTime());
                    }
                }

                if (!revisionPair.isNull())
                {
                    addRevisionPairToReview(review, revisionPair);
                    CrucibleRevision rev = revisionPair.getFirst();
                    // The revision pair's repository replaces the changeset one when its commit is
                    // later; dateOfNewestRepo is not updated here.
                    if (dateOfNewestRepo.toLong() < rev.getCommitDate().getTime())
                    {
                        newestRepo.setValue(rev.getSourceName());
                    }
                }

                return null;
            }
        });

        // sort the changesets by date
        Collections.sort(changeSets, new NewestFirstComparator());

        CrucibleChangeSet newestChangeset = null;
        if (!changeSets.isEmpty())
        {
            newestChangeset = changeSets.get(0);
        }
        CrucibleRevision newestRevision = null;
        if (!revisionPair.isNull())
        {
            newestRevision = revisionPair.getFirst();
        }

        // An explicit repository from the request takes priority over the one derived from
        // content.
        if (!Strings.isNullOrEmpty(requestedRepo))
        {
            // use the repository requested by the caller
            review.setDefaultSource(requestedRepo);
        }
        else
        {
            // otherwise use the repository of the newest changeset or revision
            review.setDefaultSource((String) newestRepo.getValue());
        }

        // if there was a title sent in the AJAX, then assume review got a decent title
        if (!Strings.isNullOrEmpty(title))
        {
            review.setName(title);
        }
        else if (!Strings.isNullOrEmpty(issueSummary))
        {
            review.setName((issueKeys.isEmpty() ? "" : issueKeys.get(0)+": ") + issueSummary);
        }
        else if (newestChangeset != null && newestChangeset.getComment() != null)
        {
            review.setName(ReviewUtil.extractReviewTitle(newestChangeset.getComment()));
        }
        else if (newestRevision != null && newestRevision.getCommitMessage() != null)
        {
            review.setName(ReviewUtil.extractReviewTitle(newestRevision.getCommitMessage()));
        }

        //  has an ajax promise that it will be set to summarise the changeset comments
        //     the server should remember the description existing, and set it here.
        //     oh, the server could look at the commits and summarise them
        StringBuilder objectives = new StringBuilder(Strings.nullToEmpty(review.getDescription()));
        if (!Strings.isNullOrEmpty(description))
        {
            // Should be set if ajax request promised to summarise the comments
            objectives.append(description);
        }
        else if (!Strings.isNullOrEmpty(issueDescription))
        {
            // Description was not set, but we have a JIRA issue description, use that.
            objectives.append(issueDescription);
        }
        else
        {
            objectives.append(summariseDescriptions(changeSets, revisionPair));
        }
        review.setDescription(objectives.toString());

        // set the author of the review to be the author of the first changeset in the sorted list
        User changesetAuthor = null;
        // The committer of the newest changeset becomes the author only if that committer maps to
        // a user who is enabled for Crucible; otherwise the current user is used.
        if (newestChangeset != null)
        {
            User committer = committerMappingManager.getUserForCommitter(
                    newestChangeset.getSource().getName(),
                    newestChangeset.getAuthor());

            if (committer == null)
            {
                Logs.APP_LOG.debug("No user mapped for committer '" + newestChangeset.getAuthor() + "' in repository '" +
                        newestChangeset.getSource().getName() + "'");
            }
            else if (!committer.isCrucibleEnabled())
            {
                Logs.APP_LOG.debug("'" + committer + "' is not an active Crucible user");
            }
            else
            {
                changesetAuthor = userManager.getUser(committer.getUsername());
            }
        }

        review.setAuthor(changesetAuthor != null && changesetAuthor.isCrucibleEnabled() ? changesetAuthor : getCurrentUser());

        // Try to link the review to JIRA issues automatically
        reviewService.tryAutomaticJiraLinking(new PermId(review.getPermaId()));

        // Commits here; execute commits again after this method returns.
        commitTx();

        Logs.APP_LOG.debug("Created review " + review.getPermaId() + " (Changesets=" + changeSets.size() + ", Revisions=" + revisionsAdded + ")");
        return DONE;
    }

    // Collects JIRA project keys from the issue keys in every changeset comment (e.g. "ABC-12 fix"
    // yields ABC) and asks the issue service which of the given projects are linked to them. The
    // ImmutableSet removes duplicates while keeping insertion order.
    private List<Project> findProjectFromChangesets(List<Project> projects, final List<CrucibleChangeSet> changeSets)
    {
        Set<String> jiraProjects = Sets.newHashSet();

        for (CrucibleChangeSet changeSet : changeSets)
        {
            for (String jiraIssueKey : JiraIssueUtil.getJiraKeysFromString(changeSet.getComment()))
            {
                jiraProjects.add(JiraIssueUtil.getProjectKey(jiraIssueKey));
            }
        }

        ImmutableSet.Builder<Project> candidates = ImmutableSet.builder();
        for (String jiraProject : jiraProjects)
        {
            Iterable<Project> linkedCrucibleProjects = jiraIssueService.findLinkedCrucibleProjects(projects, jiraProject);
            candidates.addAll(linkedCrucibleProjects);
        }
        return ImmutableList.copyOf(candidates.build());
    }

    // Returns the project whose key equals crucibleProject, or null when no key was sent or none
    // of the given projects matches; the null default makes Iterables.find return null instead of
    // throwing.
    private Project findRequestedProject(List<Project> principlesProjects)
    {
        Project requested = null;

        if (crucibleProject != null)
        {
            requested = Iterables.find(principlesProjects, new Predicate<Project>()
            {
                @Override
                public boolean apply(Project input)
                {
                    return input.getProjKey().equals(crucibleProject);
                }
            }, null);

            if (requested == null)
            {
                Logs.APP_LOG.debug("Requested review creation in non-existant or non-accessible project " + crucibleProject);
            }
        }
        return requested;
    }

    // Adds every revision of one changeset to the current review through a helper built on the
    // source named by the first revision, and returns the number of items the helper added. It
    // returns 0 and logs a warning when the changeset has no revisions; the same warning is also
    // reached when the source lookup returns null.
    private int filterAndAddChangeSetToReview(boolean failIfEmptyAfterFiltering, final CrucibleChangeSet changeSet)
            throws SourceException, ReviewContentTooLargeException
    {
        if(!changeSet.getRevisions().isEmpty())
        {
            final Source s = CrucibleFilter.getSource(changeSet.getRevisions().get(0).getSourceName());

            if (s != null)
            {
                final ReviewCreationHelper rch = new ReviewCreationHelper(s,
                        review,
                        contentManager,
                        notificationManager,
                        spiUtils,
                        commentManager, eventPublisher);

                rch.addRevisions(getCurrentUser(),
                        changeSet.getRevisions(),
                        attachMethod,
                        fromRevision,
                        failIfEmptyAfterFiltering ? ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL : ReviewCreationHelper.MetadataFilter.ALL);
                return rch.getAddedItems().size();
            }
        }

        Logs.APP_LOG.warn(String.format("Could not add ChangeSet %s to review %s -- the changeset is empty.", changeSet.getId(), review.getPermaId()));
        return 0;
    }

    // Adds the first revision alone as a whole file when there is no second revision, and as a
    // diff against the second revision otherwise, with no metadata filtering. It returns true once
    // added, and false when there is no first revision or its source is not found.
    private boolean addRevisionPairToReview(final Review review,
            final Pair<CrucibleRevision, CrucibleRevision> pair)
            throws SourceException, ReviewContentTooLargeException
    {
        final CrucibleRevision first = pair.getFirst();
        if (first != null)
        {
            final Source s = CrucibleFilter.getSource(first.getSourceName());

            if (s != null)
            {
                final CrucibleRevision second = pair.getSecond();
                final String secondRev = second == null ? "" : second.getRevision();
                final Review.AttachMethod attachMode = second == null ? Review.AttachMethod.WHOLE_FILE : Review.AttachMethod.SPECIFIC_DIFF;

                final ReviewCreationHelper rch = new ReviewCreationHelper(s,
                        review,
                        contentManager,
                        notificationManager,
                        spiUtils,
                        commentManager, eventPublisher);

                rch.addRevisions(getCurrentUser(),
                        Collections.singletonList(first),
                        attachMode,
                        secondRev,
                        ReviewCreationHelper.MetadataFilter.NONE);
                return true;
            }
        }

        return false;
    }

    // Builds the revision pair from requestedRepo, revpath and one or two revid values. For
    // example, revid ["5"] gives (5, null) and revid ["5", "3"] gives (5, 3). In every other case,
    // including an unknown first revision, both parts are null, which callers detect with
    // getFirst() or isNull().
    private Pair<CrucibleRevision, CrucibleRevision> getRevisionPair()
    {
        if (!Strings.isNullOrEmpty(requestedRepo) && !Strings.isNullOrEmpty(revpath) && revid != null && revid.length > 0 && revid.length <= 2)
        { // will only add a pair in this case
            Source s = CrucibleFilter.getSource(requestedRepo);
            if (s != null)
            {
                if (!s.isAvailable())
                {
                    // Only records a message; the revision lookups below still run.
                    addActionMessage("Repository " + requestedRepo + " is not available. Cannot add changeset to review.");
                }

                String rev1 = revid[0];
                CrucibleRevision cruRev1 = contentManager.getCrucibleRevision(s, revpath, rev1);

                String rev2 = revid.length > 1 ? revid[1] : null;
                // An empty second id counts as absent, so the pair falls back to whole-file mode.
                CrucibleRevision cruRev2 = Strings.isNullOrEmpty(rev2) ? null :
                        contentManager.getCrucibleRevision(s, revpath, rev2);

                if (cruRev1 != null)
                            return Pair.newInstance(cruRev1, cruRev2);
            }
        }
        return Pair.newInstance((CrucibleRevision)null, null);
    }

    // Rejects anonymous users and more than two revision ids before opening a transaction. With
    // nothing selected it returns "createBlankReview", and otherwise it dispatches on task. A
    // ContentTooLargeException is turned into INPUT with an HTML error. Other exceptions propagate
    // after the finally block rolls back any uncommitted work.
    @RequireSecurityToken(false)
    public String execute() throws SourceException
    {
        try
        {
            if (getCurrentUser() == null)
            {
                return "loginRequired";
            }

            if (revid != null && revid.length > 2)
            {
                errorMsg = "You cannot add more than two revisions from here";
                worked = false;
                return ERROR;
            }

            beginTx();

            // If the url has csids on them...
            List<CrucibleChangeSet> changeSets = createChangeSets();
            final Pair<CrucibleRevision, CrucibleRevision> revisionPair = getRevisionPair();

            // this means no add to / create new
            if (changeSets.isEmpty() && revisionPair.getFirst() == null)
            {
                commitTx();
                this.result = "createBlankReview";
                return result;
            }

            String result;
            // a task that looks like a review key (e.g. CR-123) means adding to an existing review
            if (task != null && task.matches("([A-Za-z0-9\\-]+)-(\\d{1,9})"))
            {
                result = addToReview(task, changeSets, revisionPair);
            }
            else
            {
                result = createNewReview(changeSets, revisionPair);
            }
            commitTx();
            this.result = result;
            return worked ? result : ERROR;
        }
        catch (ContentTooLargeException e)
        {
            this.errorMsg = e.getMessageHtml();
            this.noEscape = true;
            this.worked = false;
            return INPUT;
        }
        finally
        {
            rollbackTxIfNotCommited();
        }
    }

    // Parses csid into changesets through the shared helper. With no ids and no issue keys it
    // returns an empty list; with only issue keys it first fills csid from a changeset search. The
    // pattern accepts any non-empty single-line id, so only empty ids or ids containing line
    // breaks are skipped.
    private List<CrucibleChangeSet> createChangeSets() throws SourceException, ChangeSetContentTooLargeException
    {
        if(csid == null && issueKeys.isEmpty())
            return Collections.emptyList();

        if (csid == null && !issueKeys.isEmpty())
        {
            Logs.APP_LOG.debug("No changesets specified, doing a search for issues=" + issueKeys);
            List<ChangeSetPair> issueChangesets = changesetSearcher.getChangesetsForQuery(ChangesetQueryBuilder.changesetsForIssueKeys(issueKeys));
            ImmutableList.Builder<String> csIds = ImmutableList.builder();
            for (ChangeSetPair changeset : issueChangesets)
            {
                csIds.add(changeset.toString());
            }
            csid = Iterables.toArray(csIds.build(), String.class);
            Logs.APP_LOG.debug("Found " + csid.length + " changesets for review");
        }

        // The helper is shared state, so it is cleared first to drop changesets added by an
        // earlier use.
        crucibleChangeSetsHelper.clear();
        for (String id : csid)
        {
            Matcher m = CSID_PATTERN.matcher(id);
            if (m.matches())
            {
                String currentRepo;
                String cs;
                if (m.group(2) != null)
                {
                    currentRepo = m.group(2);
                    cs = m.group(3);
                }
                else
                {
                    currentRepo = requestedRepo;
                    cs = m.group(3);
                }

                crucibleChangeSetsHelper.addCrucibleChangeSet(currentRepo, cs);
                setFirstChangesetIfEmpty(cs, currentRepo);
            }
        }
        // Size limits are checked after all ids are collected and before the changesets are built.
        crucibleChangeSetsHelper.checkSize();
        return crucibleChangeSetsHelper.createChangeSets(false);
    }

    /**
     * Looks to see if the suggested repo name is the default repo in any of the givne projects
     *
     * @param projects A list of projects that user has access to
     * @return the projects that target a repo
     */
    private List<Project> filterProjectsByRepo(List<Project> projects)
    {
        if (Strings.isNullOrEmpty(requestedRepo))
            return Collections.emptyList();

        // first do the easy filter and only look at default repo
        List<Project> filtered = new ArrayList<Project>();
        for (Project p : projects)
        {
            if (requestedRepo.equals(p.getDefaultRepositoryName()))
            {
                filtered.add(p);
            }
        }

        // if we found none, then try to look deeper into the content root
        if (filtered.isEmpty())
        {
            for (Project p : projects)
            {
                List<ContentRoot> contentRootsForRep = p.getAllContentRootsForRep(requestedRepo);
                for (ContentRoot contentRoot : contentRootsForRep)
                {
                    if (contentRoot.isWholeRepository())
                    {
                        filtered.add(p);
                        break;
                    }
                }
            }
        }
        Collections.sort(filtered, new Project.NameComparator());
        return filtered;
    }

    /**
     * @param orderedChangesets the changesets we want to get desscriptions for
     * @param revisionPair the pair of revisions we want to get comments from
     * @return a summary of the changesets' text
     */
    private String summariseDescriptions(List<CrucibleChangeSet> orderedChangesets, Pair<CrucibleRevision, CrucibleRevision> revisionPair)
    {
        if (orderedChangesets.isEmpty() && revisionPair.isNull())
        {
            return "";
        }

        StringBuilder summary;
        // The "Generated from" header is added only when there is more than one changeset.
        if (orderedChangesets.size()>1)
        {
            summary = new StringBuilder("Generated from changeset comments:\n");
        }
        else
        {
            summary = new StringBuilder();
        }

        String sep = "";
        for (CrucibleChangeSet cs : orderedChangesets)
        {
            summary.append(sep);
            summary.append("{").append("cs").append(":")
                    .append("id").append("=").append(cs.getId())
                    .append("|")
                    .append("rep").append("=").append(cs.getSource().getName())
                    .append("}");
            summary.append(": ");
            String trimmedComment = cs.getComment() == null ? "" : cs.getComment().trim();
            if (trimmedComment.contains("\n"))
                summary.append("\n");
            summary.append(trimmedComment);
            sep = "\n";
        }

        if (!revisionPair.isNull())
        {
            summary.append(sep);
            CrucibleRevision rev = revisionPair.getFirst();
            summary.append(rev.getId()).append(": ");
            String trimmedComment = rev.getCommitMessage() == null ? "" : rev.getCommitMessage().trim();
            if (trimmedComment.contains("\n"))
                summary.append("\n");
            summary.append(trimmedComment);
        }

        return summary.toString();
    }

    // This orders by descending date.
    private static class NewestFirstComparator implements Comparator<CrucibleChangeSet>
    {
        public int compare(CrucibleChangeSet o1, CrucibleChangeSet o2)
        {
            return o2.getDate().compareTo(o1.getDate());
        }
    }

    // Immutable repository and id of the first parsed changeset, exposed to the view; the private
    // constructor means only this action creates it.
    public static class SimpleRevisionInfo
    {
        private final String revisionId;
        private final String repoName;

        private SimpleRevisionInfo(String revisionId, String repoName)
        {
            this.revisionId = revisionId;
            this.repoName = repoName;
        }

        public String getRepoName()
        {
            return repoName;
        }

        public String getRevisionId()
        {
            return revisionId;
        }
    }

    // Read only when no project was set by id or key and the user can create in more than one
    // project.
    public void setCrucibleProject(String crucibleProject)
    {
        this.crucibleProject = crucibleProject;
    }

}
