/*
 * Handles an Ajax request that turns one or more changesets, or one or two revisions of a single
 * path, into a Crucible review, either by adding them to an existing review or by creating a new
 * one. Request setters fill fields such as csid, revid, revpath, repo, task and project, and
 * execute then opens a transaction and resolves the changesets and the revision pair. The task
 * value then chooses the path: a review key adds to that review, "new" creates one, and anything
 * else computes suggestions, creating a review only when none are found. The result string and the
 * worked and errorMsg fields hold the outcome, which the getters read back to decide between
 * showing the dialog and redirecting.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.AjaxJiraIssueHelper;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.iterative.IterativeReviewHelper;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.ReviewDO;
import com.evbevex.crucible.view.ReviewSuggestionsDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates a Crucible Review from one, or more changesets.
 */
public class CreateReviewFromChangesetAjaxAction extends BaseAction implements AjaxResponse
{
    /**
     * Cleared by any failing step, after which execute returns "error" although the result field
     * still holds the computed value.
     */
    private boolean worked = true;
    private String errorMsg = "";
    private Review review;
    private String requestedRepo;
    private String title;
    private String description;

    /**
     * Changeset ids, each with an optional //repo/ prefix that overrides requestedRepo for that
     * id; see CSID_PATTERN.
     */
    private String[] csid;
    /**
     * One or two revision ids of revpath in requestedRepo; execute rejects more than two, and when
     * there is a second id the first revision is diffed against it.
     */
    private String[] revid;
    private String revpath;

    private Project project;

    /**
     * Group 2 captures an optional repository name between a leading // and the next /, and group
     * 3 captures the rest. Example: "//core/1234" gives repo core and id 1234, while "1234" leaves
     * group 2 null, so requestedRepo is used.
     */
    private static final Pattern CSID_PATTERN = Pattern.compile("^(//([^/]+)/)?(.+)$");

    /**
     * Used for changeset revisions only; setAttachMethod takes an enum constant name, and valueOf
     * throws IllegalArgumentException for an unknown name.
     */
    private Review.AttachMethod attachMethod = Review.AttachMethod.ITERATION;
    private String fromRevision;
    /**
     * Either a review perma id matching the key pattern in execute, "new", or anything else to
     * request suggestions.
     */
    private String task;
    /**
     * Filled once by calculateSuggestions and null until execute reaches the suggestion branch.
     */
    private List<ReviewSuggestionsDO> suggestionsCache;
    /**
     * Outcome stored by execute; "done" means a review was created or extended, which turns the
     * response from a dialog into a redirect.
     */
    private String result;

    @Resource
    private ContentManager contentManager;

    @Resource
    private AjaxJiraIssueHelper reviewIssueHelper;

    @Resource
    private NotificationManager notificationManager;

    @Resource
    private SPIUtils spiUtils;

    @Resource
    private CommitterUserMappingManager committerMappingManager;

    @Resource
    private IterativeReviewHelper iterativeReviewHelper;

    @Autowired
    private CommentManager commentManager;

    /**
     * Orders reviews by creation date, newest first. The TreeSets in calculateSuggestions use it
     * as their comparator, so it also decides equality there: reviews with the same create date
     * are ordered by perma id, so only the same review is kept as one.
     */
    private static final Comparator<Review> NEWEST_FIRST = new Comparator<Review>()
    {
        public int compare(Review o1, Review o2)
        {
            int byDate = o2.getCreateDate().compareTo(o1.getCreateDate());
            return byDate != 0 ? byDate : o1.getPermaId().compareTo(o2.getPermaId());
        }
    };


    public CreateReviewFromChangesetAjaxAction()
    {
    }

    public String getResult()
    {
        return result;
    }

    public boolean isWorked()
    {
        return worked;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Any result other than "done", including null before execute has run, keeps the dialog open.
     */
    public boolean isShowDialog()
    {
        return !"done".equals(result);
    }

    public boolean isRedirect()
    {
        return !isShowDialog();
    }

    public List<ReviewSuggestionsDO> getSuggestions()
    {
        return suggestionsCache;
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
        return fromRevision;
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
        this.attachMethod = Review.AttachMethod.valueOf(attachMethod);
    }

    /**
     * Shares the project field with setProjectKey, so whichever setter runs later decides the
     * project.
     */
    public void setProjectId(int projectId)
    {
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

    public void setProjectKey(String projectKey)
    {
        project = projectManager.getProjectByKey(projectKey);
    }

    public String getProjectKey()
    {
        return project == null ? null : project.getProjKey();
    }

    /**
     * Returns an empty string rather than null when no review was found or created.
     */
    public String getPermaId()
    {
        return review == null ? "" : review.getPermaId();
    }

    public Review getReview()
    {
        return review;
    }

    public void setRepo(String repo)
    {
        this.requestedRepo = repo;
    }

    public String getRepo()
    {
        return this.requestedRepo;
    }

    public void setCsid(String[] csid)
    {
        this.csid = csid;
    }

    public String[] getCsid()
    {
        return this.csid;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String[] getRevid()
    {
        return revid;
    }

    public void setRevid(String[] revid)
    {
        this.revid = revid;
    }

    public String getRevpath()
    {
        return revpath;
    }

    public void setRevpath(String revpath)
    {
        this.revpath = revpath;
    }

    /**
     * Adds every changeset and the revision pair to the review with the given perma id and returns
     * "done". For a missing or unmodifiable review it sets errorMsg and clears worked, but still
     * returns "suggest".
     */
    private String addToReview(String permaId, List<CrucibleChangeSet> changeSets, Pair<CrucibleRevision, CrucibleRevision> revisionPair)
            throws SourceException
    {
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
                for (CrucibleChangeSet changeSet : changeSets)
                {
                    filterAndAddChangeSetToReview(changeSets.size() == 1, changeSet);
                }
                // Called even when the pair is empty, because addRevisionPairToReview does nothing
                // when the first revision is null.
                addRevisionPairToReview(review, revisionPair);
                result = "done";
            }
        }
        else
        {
            errorMsg = "Review " + permaId + " not found.";
            worked = false;
        }
        return result;
    }

    /**
     * Creates a review in the chosen project, fills in default source, name, description,
     * moderator, author and JIRA issue, then commits. Returns "selectProject" when no single
     * project can be chosen or the user lacks create permission, and "done" otherwise.
     */
    private String createNewReview(List<CrucibleChangeSet> changeSets, Pair<CrucibleRevision, CrucibleRevision> revisionPair)
            throws Exception
    {

        if (project == null)
        {
            // With no project given, a user who may create in exactly one project gets that
            // project; otherwise the projects are narrowed by the requested repository.
            List<Project> principlesProjects = getProjectsCanCreateIn();
            if (principlesProjects.size() == 1)
            {
                project = principlesProjects.get(0);
            }
            else
            {
                List<Project> candidateProjects = filterProjectsByRepo(principlesProjects);
                if (!candidateProjects.isEmpty())
                {
                    // The first candidate is kept as a preselection. With zero or several
                    // candidates the user must still choose, so the transaction is committed and
                    // the selection dialog is returned. Example: two candidates set project to the
                    // first by name and return "selectProject".
                    project = candidateProjects.get(0);
                }
                if (candidateProjects.size() != 1)
                {
                    commitTx();
                    return "selectProject";
                }
            }
        }
        if (!ReviewUtil.principalCanDoProjectAction(getPrincipal(), UserActionManager.ACTION_CREATE, project))
        {
            errorMsg = "You do not have permission to create reviews in project " + project.getName();
            worked = false;
            return "selectProject";
        }
        // Created with an empty name; the name is set further down from the title, a changeset
        // comment or a commit message.
        review = reviewManager.createReviewWithDefaults(projectManager, project, "", getCurrentUser());

        // When the project uses moderators and the defaults left the review without one, the
        // current user becomes moderator.
        if (project.isModeratorEnabled() && !review.isModerated())
        {
            review.setModerator(getCurrentUser());
        }
        review.setCreator(getCurrentUser());

        String newestRepo = null;
        long dateOfNewestRepo = 0;
        int revisionsAdded = 0;
        for (CrucibleChangeSet changeSet : changeSets)
        {
            revisionsAdded += filterAndAddChangeSetToReview(changeSets.size() == 1, changeSet);

            // Keep track of the repo of the most recent changeset
            if (changeSet.getRevisions().size() > 0 && dateOfNewestRepo < changeSet.getDate().getTime())
            {
                // The repository of a changeset is taken from its first revision. Example: with
                // changesets dated 10 and 20, the repository of the one dated 20 is kept.
                newestRepo = changeSet.getRevisions().get(0).getSourceName();
                dateOfNewestRepo = changeSet.getDate().getTime();
            }
        }
        if (!revisionPair.isNull())
        {
            addRevisionPairToReview(review, revisionPair);
            CrucibleRevision rev = revisionPair.getFirst();
            // The first revision of the pair wins only if it was committed after the newest
            // changeset; its date is not stored because it is the last candidate.
            if (dateOfNewestRepo < rev.getCommitDate().getTime())
            {
                newestRepo = rev.getSourceName();
            }
        }

        // Sorting after the loop puts the newest changeset at index 0, which the title, the author
        // and the description summary rely on.
        Collections.sort(changeSets, new NewestFirstComparator());

        // Set title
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

        // An explicit repository parameter takes priority over the one derived from the newest
        // changeset or revision.
        if (!StringUtil.nullOrEmpty(requestedRepo))
        {
            review.setDefaultSource(requestedRepo);
        }
        else
        {
            review.setDefaultSource(newestRepo);
        }

        // The name falls back from the explicit title to the newest changeset comment, then to the
        // revision's commit message; if all are absent, the empty default name stays.
        if (!StringUtil.nullOrEmpty(title))
        {
            review.setName(title);
        }
        else if (newestChangeset != null && newestChangeset.getComment() != null)
        {
            review.setName(ReviewUtil.extractReviewTitle(newestChangeset.getComment()));
        }
        else if ((newestRevision != null) && (newestRevision.getCommitMessage() != null))
        {
            review.setName(ReviewUtil.extractReviewTitle(newestRevision.getCommitMessage()));
        }

        // Set description
        StringBuilder objectives = new StringBuilder(StringUtils.defaultString(review.getDescription()));
        // Text is appended to whatever description the project defaults produced, with no
        // separator in between.
        if (!StringUtil.nullOrEmpty(description))
        {
            objectives.append(description);
        }
        else
        {
            objectives.append(summariseDescriptions(changeSets, revisionPair));
        }
        review.setDescription(objectives.toString());

        // Set the author
        User changesetAuthor = null;
        if (newestChangeset != null) {
            // The newest changeset's committer, mapped to a user in its repository, becomes author
            // only if that user is Crucible enabled; in every other case the current user is
            // author.
            User committer = committerMappingManager.getUserForCommitter(newestChangeset.getSource().getName(), newestChangeset.getAuthor());
            if (committer == null) {
                Logs.APP_LOG.debug("No user mapped for committer '" + newestChangeset.getAuthor() + "' in repository '" + newestChangeset.getSource().getName() + "'");
            } else if (!committer.isCrucibleEnabled()) {
                Logs.APP_LOG.debug("'" + committer + "' is not an active Crucible user");
            } else {
                changesetAuthor = CrucibleUserManager.getUserByName(committer.getUsername());
            }
        }

        review.setAuthor(changesetAuthor != null && changesetAuthor.isCrucibleEnabled() ? changesetAuthor : getCurrentUser());

        tryAutomaticJiraLinking(review);

        // Commits the new review here, so execute's later commit has nothing left from this
        // method.
        commitTx();
        Logs.APP_LOG.debug("Created review " + review.getPermaId() + " (Changesets=" + changeSets.size() + ", Revisions=" + revisionsAdded + ")");
        return "done";
    }

    /**
     * A lone changeset is filtered with ALL_AND_FAIL and each of several changesets with ALL;
     * returns the number of items added.
     */
    private int filterAndAddChangeSetToReview(boolean failIfEmptyAfterFiltering, CrucibleChangeSet changeSet) throws SourceException
    {
        return addChangeSetToReview(review, changeSet, failIfEmptyAfterFiltering ?
                ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL :
                ReviewCreationHelper.MetadataFilter.ALL);
    }

    /**
     * Sets the issue key only when a suggested key exists and the helper resolves it to an issue;
     * otherwise the review stays unlinked.
     */
    private void tryAutomaticJiraLinking(Review review)
    {
        String jiraIssueKey = review.getBestSuggestedJiraIssueKey();
        if (jiraIssueKey != null)
        {
            Pair<JiraIssue, String> result = reviewIssueHelper.tryGetJiraIssue(jiraIssueKey, review);
            if (result.getFirst() != null)
            {
                review.setJiraIssueKey(jiraIssueKey);
            }
        }
    }

    /**
     * Attaches the changeset's revisions through a ReviewCreationHelper bound to the source of the
     * first revision, using the action's attachMethod and fromRevision. Returns the number of
     * items the helper added. An empty changeset or an unknown source logs a warning and returns
     * 0.
     */
    private int addChangeSetToReview(Review review, CrucibleChangeSet changeSet, ReviewCreationHelper.MetadataFilter metadataFilter) throws SourceException
    {
        if (!changeSet.getRevisions().isEmpty())
        {
            Source s = CrucibleFilter.getSource(changeSet.getRevisions().get(0).getSourceName());
            if (s != null)
            {
                // Add the filtered revisions from the changeset to the review
                ReviewCreationHelper rch = new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager);
                rch.addRevisions(getCurrentUser(), changeSet.getRevisions(), attachMethod, fromRevision, metadataFilter);
                return rch.getAddedItems().size();
            }
        }

        Logs.APP_LOG.warn(String.format("Could not add ChangeSet %s to review %s -- the changeset is empty.",
                changeSet.getId(), review.getPermaId()));

        return 0;
    }

    /**
     * Adds only the first revision, as a whole file when there is no second revision, otherwise as
     * a diff against the second revision's id, with MetadataFilter.NONE. Returns false when the
     * first revision is null or its source is unknown.
     */
    private boolean addRevisionPairToReview(Review review, Pair<CrucibleRevision, CrucibleRevision> pair) throws SourceException
    {
        CrucibleRevision first = pair.getFirst();
        if (first != null)
        {
            Source s = CrucibleFilter.getSource(first.getSourceName());
            if (s != null)
            {
                CrucibleRevision second = pair.getSecond();
                String secondRev = second == null ? "" : second.getRevision();
                Review.AttachMethod attachMode = second == null ? Review.AttachMethod.WHOLE_FILE : Review.AttachMethod.SPECIFIC_DIFF;

                // Add the first revision to the review, diffed against the second if there is one
                ReviewCreationHelper rch = new ReviewCreationHelper(s, review, contentManager, notificationManager, spiUtils, commentManager);
                rch.addRevisions(getCurrentUser(), Collections.singletonList(first), attachMode, secondRev, ReviewCreationHelper.MetadataFilter.NONE);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs requestedRepo, revpath and one or two revid entries. The second element is null when
     * there is no second id or it is empty. Returns a (null, null) pair when anything is missing,
     * the source is unknown or the first revision is not found.
     */
    private Pair<CrucibleRevision, CrucibleRevision> getRevisionPair()
    {
        if (!StringUtil.nullOrEmpty(requestedRepo) &&
                !StringUtil.nullOrEmpty(revpath) &&
                (revid != null) &&
                (revid.length > 0) &&
                (revid.length <= 2))
        {
            Source s = CrucibleFilter.getSource(requestedRepo);
            if (s != null)
            {
                // An unavailable repository only adds an action message; the revision lookup still
                // goes ahead.
                if (!s.isAvailable())
                    addActionMessage("Repository " + requestedRepo + " is not available. Cannot add changeset to review.");

                String rev1 = revid[0];
                CrucibleRevision cruRev1 = contentManager.getCrucibleRevision(s, revpath, rev1);

                String rev2 = (revid.length > 1) ? revid[1] : null;
                CrucibleRevision cruRev2 = StringUtil.nullOrEmpty(rev2) ? null : contentManager.getCrucibleRevision(s, revpath, rev2);

                if (cruRev1 != null)
                {
                    return Pair.newInstance(cruRev1, cruRev2);
                }
            }
        }
        return Pair.newInstance(null, null);
    }

    /**
     * An unknown repository, or one without changeset support, throws SourceException, which
     * propagates out of execute and leads to the rollback in its finally block.
     */
    private CrucibleChangeSet getChangeSet(String csid, String repo) throws SourceException
    {
        Source s = CrucibleFilter.getSource(repo);
        if (s != null)
        {
            if (!s.isAvailable())
                addActionMessage("Repository " + repo + " is not available. Cannot add changeset to review.");

            if (s.isChangesetCapable())
            {
                return s.getChangeSet(csid);
            }
            else
                throw new SourceException("Source " + s.getName() + " does not support changesets.");
        }
        else
            throw new SourceException("Repository '" + repo + "' does not exist.");
    }

    /**
     * Runs in one transaction. Each early return commits before leaving, and the finally block
     * rolls back anything left uncommitted, for example when an exception escapes.
     */
    public String execute() throws Exception
    {
        try
        {
            beginTx();
            if (getCurrentUser() == null)
            {
                commitTx();
                errorMsg = "You must login to add to a review.";
                worked = false;
                return "error";
            }

            // Checked up front, because getRevisionPair would otherwise ignore more than two ids
            // and return an empty pair.
            if (revid != null && revid.length > 2)
            {
                commitTx();
                errorMsg = "You cannot add more than two revisions from here";
                worked = false;
                return "error";
            }

            List<CrucibleChangeSet> changeSets = new ArrayList<CrucibleChangeSet>();
            if (csid != null)
            {
                for (String id : csid)
                {
                    Matcher m = CSID_PATTERN.matcher(id);
                    // An empty id does not match the pattern and is skipped.
                    if (m.matches())
                    {
                        final String currentRepo;
                        final String cs;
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

                        CrucibleChangeSet changeset = getChangeSet(cs, currentRepo);
                        if (changeset != null)
                        {
                            changeSets.add(changeset);
                        }
                    }
                }
            }


            Pair<CrucibleRevision, CrucibleRevision> revisionPair = getRevisionPair();
            // With neither changesets nor a first revision there is nothing to add, so the caller
            // is sent to create a blank review.
            if (changeSets.isEmpty() && (revisionPair.getFirst() == null))
            {
                commitTx();
                result = "createBlankReview";
                return result;
            }

            // If user has not picked a task then offer suggested reviews
            final String result;
            // The key pattern is letters, digits and hyphens, then a hyphen and one to nine
            // digits. Example: "CR-FE-42" matches, because the greedy first group takes "CR-FE"
            // and leaves "-42".
            if (task != null && task.matches("([A-Za-z0-9\\-]+)-(\\d{1,9})"))
            {
                result = addToReview(task, changeSets, revisionPair);
            }
            else if ("new".equals(task))
            {
                result = createNewReview(changeSets, revisionPair);
            }
            else
            {
                // Without a chosen task, suggestions are computed first; only when none remain is
                // a new review created at once, with task set to "new" for the response.
                calculateSuggestions(changeSets, revisionPair);
                if (suggestionsCache.isEmpty())
                {
                    task = "new";
                    result = createNewReview(changeSets, revisionPair);
                }
                else
                {
                    result = "suggest";
                }
            }
            commitTx();
            this.result = result;
            return worked ? result : "error";
        }
        finally
        {
            rollbackTxIfNotCommited();
        }
    }

    /**
     * Builds suggestionsCache once per action with two groups, reviews matched by commit message
     * and reviews sharing revisions, each ordered newest first by NEWEST_FIRST. Both come from
     * lookups made as the effective principal. Every changeset and both revisions of the pair feed
     * the groups before coalesceSuggestions runs.
     */
    private void calculateSuggestions(List<CrucibleChangeSet> changeSets, Pair<CrucibleRevision, CrucibleRevision> revisionPair)
    {
        if (suggestionsCache == null)
        {
            suggestionsCache = new ArrayList<ReviewSuggestionsDO>();

            //put commit group on top so that it gets higher priority
            Set<Review> commitSuggestions = new TreeSet<Review>(NEWEST_FIRST);
            Set<Review> revisionSuggestions = new TreeSet<Review>(NEWEST_FIRST);

            if (changeSets != null)
            {
                for (CrucibleChangeSet crucibleChangeSet : changeSets)
                {
                    commitSuggestions.addAll(iterativeReviewHelper.getReviewsByCommitMessage(crucibleChangeSet, effectiveUserProvider.getEffectivePrincipal()));
                    revisionSuggestions.addAll(iterativeReviewHelper.getReviewsByRevisions(crucibleChangeSet, effectiveUserProvider.getEffectivePrincipal()));
                }
            }
            if (revisionPair != null)
            {
                List<CrucibleRevision> revs = new ArrayList<CrucibleRevision>();
                if (revisionPair.getFirst() != null)
                {
                    commitSuggestions.addAll(iterativeReviewHelper.getReviewsByCommitMessage(revisionPair.getFirst().getCommitMessage(), effectiveUserProvider.getEffectivePrincipal()));
                    revs.add(revisionPair.getFirst());
                    
                }
                if (revisionPair.getSecond() != null)
                {
                    commitSuggestions.addAll(iterativeReviewHelper.getReviewsByCommitMessage(revisionPair.getSecond().getCommitMessage(), effectiveUserProvider.getEffectivePrincipal()));
                    revs.add(revisionPair.getSecond());
                }

                revisionSuggestions.addAll(iterativeReviewHelper.getReviewsByRevisions(revs, effectiveUserProvider.getEffectivePrincipal()));
            }

            // Order matters: coalesceSuggestions keeps a review only in the earliest group, so
            // commit-message matches take precedence.
            suggestionsCache.add(createSuggestionsDO("Reviews mentioned in commit messages", commitSuggestions));
            suggestionsCache.add(createSuggestionsDO("Reviews containing similar files", revisionSuggestions));

            coalesceSuggestions();
        }
    }

    /**
     * Removes from each group any review already present in an earlier group, compared with
     * ReviewDO.equals, then drops groups left empty. Example: a review found in both groups stays
     * only under commit messages; if that empties the second group, only one group remains.
     */
    private void coalesceSuggestions()
    {
        // Remove duplicates from lower groupings
        for (int i = 1; i < suggestionsCache.size(); i++)
        {
            final List<ReviewDO> reviews = suggestionsCache.get(i).getReviews();
            Iterator<ReviewDO> revIter = reviews.iterator();
            while (revIter.hasNext())
            {
                ReviewDO review = revIter.next();
                for (int j = 0; j < i; j++)
                {
                    List<ReviewDO> otherReviews = suggestionsCache.get(j).getReviews();
                    for (ReviewDO rdo : otherReviews)
                    {
                        if (rdo.equals(review))
                        {
                            revIter.remove();
                            break;
                        }
                    }
                }
            }
        }

        // Skip pointless categories
        Iterator<ReviewSuggestionsDO> suggIter = suggestionsCache.iterator();
        while (suggIter.hasNext())
        {
            if (suggIter.next().getReviews().isEmpty())
            {
                suggIter.remove();
            }
        }
    }

    /**
     * Wraps each review for the current principal and moves modifiable reviews first.
     * Collections.sort is stable, so each part keeps the newest-first order of the given set.
     */
    private ReviewSuggestionsDO createSuggestionsDO(String type, Collection<Review> reviews)
    {
        List<ReviewDO> reviewDOs = new ArrayList<ReviewDO>();
        for (Review review : reviews)
        {
            reviewDOs.add(new ReviewDO(review, getPrincipal()));
        }

        // Show modifiable reviews first
        Collections.sort(reviewDOs, new Comparator<ReviewDO>()
        {
            public int compare(ReviewDO r1, ReviewDO r2)
            {
                final boolean modifiable1 = r1.isModifiable();
                final boolean modifiable2 = r2.isModifiable();
                return modifiable1 == modifiable2 ? 0 : modifiable1 ? -1 : 1;
            }
        });

        return new ReviewSuggestionsDO(type, reviewDOs);
    }

    /**
     * Keeps projects whose default repository is requestedRepo; if there are none, it keeps those
     * with a content root covering the whole repository. The result is sorted by project name. A
     * blank requestedRepo returns the input list unchanged and unsorted.
     */
    private List<Project> filterProjectsByRepo(List<Project> projects)
    {
        if (StringUtil.nullOrEmpty(requestedRepo))
        {
            return projects;
        }

        List<Project> filtered = new ArrayList<Project>();
        for (Project p : projects)
        {
            if (requestedRepo.equals(p.getDefaultRepositoryName()))
            {
                filtered.add(p);
            }
        }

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
     * Lists the changesets in the given order, each as a {cs:id=...|rep=...} reference followed by
     * its trimmed comment, then the first revision's id and commit message. A multi-line comment
     * starts on its own line, and more than one changeset adds a heading line. Example: changeset
     * 42 in repo core with comment "Fix" gives "{cs:id=42|rep=core}: Fix".
     */
    private String summariseDescriptions(List<CrucibleChangeSet> orderedChangesets, Pair<CrucibleRevision, CrucibleRevision> revisionPair)
    {
        if (orderedChangesets.isEmpty() && revisionPair.isNull())
        {
            return "";
        }

        StringBuilder summary;
        if (orderedChangesets.size() > 1)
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
            summary.append("{").append("cs").append(":").append("id").append("=").append(cs.getId()).append("|").append("rep").append("=").append(cs.getSource().getName()).append("}");
            summary.append(": ");

            String trimmedComment = cs.getComment() == null ? "" : cs.getComment().trim();
            if (trimmedComment.contains("\n"))
            {
                summary.append("\n");
            }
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
            {
                summary.append("\n");
            }
            summary.append(trimmedComment);
        }

        return summary.toString();
    }

    /**
     * Orders changesets by date, latest first, which lets createNewReview treat index 0 as the
     * newest.
     */
    private static class NewestFirstComparator implements Comparator<CrucibleChangeSet>
    {
        public int compare(CrucibleChangeSet o1, CrucibleChangeSet o2)
        {
            return o2.getDate().compareTo(o1.getDate());
        }
    }
}
