/*
 * Handles an AJAX request that adds revisions to a review or removes them, and reports the outcome
 * through getters the response reads. The request setters supply the command, the source name, a
 * changeset id or revision ids, and an optional frxId. execute checks the review state and
 * permissions, expands a changeset into its revisions, and then routes the work one of two ways.
 * If the source yields a ReviewCreationHelper, the helper does the edit; if it yields null, the
 * patch revisions are edited directly. The result lists (added, removed, unremoved, messages) are
 * filled during that step and read afterwards by getActionMessages, getCsReviewState and
 * isReloadReview.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ViewFRXAction;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fisheye.jira.AjaxJiraIssueHelper;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.ChangesetReviewState;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.hibernate.exception.GenericJDBCException;

public class EditRevisionsAjaxAction extends ViewFRXAction implements AjaxResponse
{
    /**
     * Limit passed to StringUtil.firstLineOf when a review name is taken from a commit message or
     * an uploaded patch filename.
     */
    public static final int MAX_TITLE_LENGTH = 100;

    /**
     * Built once by getCreateHelper from sourceName; execute treats a null helper as meaning the
     * source is a patch source.
     */
    private ReviewCreationHelper createHelper;

    //~~~~~~~~~~~~~~~~~~~ Params ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private String command;
    private String sourceName;

    //can be empty, an array of one element or an array containing all the revisions to be added
    private CrucibleRevision[] crucibleRevisions;
    /**
     * worked starts true and only setErrorMessage clears it, so it turns false exactly when some
     * error text has been stored.
     */
    private String errorMsg = "";
    private boolean worked = true;

    /**
     * These lists stay null until execute reaches the add/remove step, where the helper or
     * addRemovePatchRev supplies them; the getters that read them assume execute got that far.
     */
    private List<CrucibleRevision> addedItems;
    private List<CrucibleRevision> removedItems;
    private List<CrucibleRevision> unremovedItems;
    private List<String> messages;

    /**
     * execute rewrites DIFF_TO_PREVIOUS to ITERATION before the value reaches the helper;
     * getAttachMethod calls name() on it, so it needs a value to have been set.
     */
    private Review.AttachMethod attachMethod;
    private String fromRevision;
    private Integer frxId;

    //~~~~~~~~~~~~~~~~~~ Other fields and values ~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private FileRevisionExtraInfo frx;
    private FRXDO frxDO;
    private String csid;

    /**
     * Set only by the try* methods, and only when a request was actually passed to the helper;
     * hasOperationError uses it to tell "nothing asked" apart from "asked but nothing changed".
     */
    private boolean operationPerformed = false;
    private boolean reloadReview = false;

    @Resource
    private AjaxJiraIssueHelper reviewIssueHelper;

    @Resource
    private ContentManager contentManager;

    public Integer getFrxId()
    {
        return frxId;
    }

    /**
     * Loads the file by frxId on first use and caches it; a null result is not cached, so the
     * lookup is repeated on later calls.
     */
    private FileRevisionExtraInfo getFrx()
    {
        if (frx == null)
        {
            frx = FRXManager.getById(frxId);
        }
        return frx;
    }

    /**
     * Called after the edit is committed so that later reads, such as the reloadReview check, see
     * the file's updated revisions.
     */
    private void resetFrx()
    {
        frx = FRXManager.getById(frxId);
    }

    /**
     * Builds the view object once. A fromRev id replaces the diff base and discards the diff
     * computed from the source. Annotation mode then clears the base again, and the context size
     * and the three whitespace-ignore flags are copied from the request.
     */
    @Override
    public FRXDO getFrxDO()
    {
        if (frxDO == null && getFrx() != null)
        {
            frxDO = makeFRXDO(getFrx(), true);
            if (frxDO != null)
            {
                FRXRevision from = getFromRev() == null ? null : FRXRevisionManager.getById(getFromRev());
                if (from != null)
                {
                    frxDO.setFromFrxRevision(from);
                    frxDO.resetDiff(); // undo the source diff, use ours.
                }
                if (isShowAnnotation()) frxDO.setFromFrxRevision(null);
                frxDO.setDiffContext(getU());

                frxDO.setIgnore_BL(isIgnore_BL());
                frxDO.setIgnore_b(isIgnore_b());
                frxDO.setIgnore_w(isIgnore_w());
            }
        }
        return frxDO;
    }

    public void setFrxId(Integer frxId)
    {
        this.frxId = frxId;
    }

    public String getAttachMethod()
    {
        return attachMethod.name();
    }

    public void setAttachMethod(String attachMethod)
    {
        // Enum.valueOf throws IllegalArgumentException for a name that is not one of the
        // AttachMethod constants.
        this.attachMethod = Review.AttachMethod.valueOf(attachMethod);
    }

    public String getFromRevision()
    {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision)
    {
        this.fromRevision = fromRevision;
    }

    /**
     * A null return from createReviewCreationHelper is cached as null as well, so this method asks
     * the source again on every call in that case.
     */
    private ReviewCreationHelper getCreateHelper() throws SourceException
    {
        if (createHelper == null)
        {
            Source s = CrucibleFilter.getSource(sourceName);
            createHelper = s.createReviewCreationHelper(getReview());
        }
        return createHelper;
    }

    /**
     * Overwrites any earlier text; execute builds multi-line errors by passing in the old text
     * plus the new message.
     */
    private void setErrorMessage(String msg)
    {
        errorMsg = msg;
        worked = false;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public boolean isWorked()
    {
        return worked;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public void setCsid(String csid)
    {
        this.csid = csid;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    /**
     * Loads each id and requires every revision to share one source. The first revision's source
     * replaces any sourceName set earlier, so setting the source beforehand is not needed.
     * Example: ids {5, 7} with 5 in source A and 7 in source B throws on the second id.
     */
    public void setRevid(int[] revids)
    {
        crucibleRevisions = new CrucibleRevision[revids.length];
        int i = 0;
        for (int id : revids)
        {
            CrucibleRevision cruRev = FileRevisionManager.getById(id);

            if (i != 0 && !sourceName.equals(cruRev.getSourceName()))
            {
                throw new IllegalArgumentException("EditRevisionsAjaxAction cannot be used with revisions from different sources - " + sourceName + " vs " + cruRev.getSourceName());
            }

            sourceName = cruRev.getSourceName();
            crucibleRevisions[i++] = cruRev;
        }
    }

    public List<CrucibleRevision> getAddedItems()
    {
        return addedItems;
    }

    public List<CrucibleRevision> getRemovedItems()
    {
        return removedItems;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    /**
     * Returns ERROR for a closed review or missing permission before any transaction starts.
     * Lookups and validation run in one transaction, and the edit runs in a second one. The
     * finally block rolls back whatever was not committed, including the early ERROR return for an
     * empty file.
     */
    public String execute() throws Exception
    {
        if (getReview().getState().isClosedMetaState())
        {
            setErrorMessage("Cannot edit revisions of a closed review.");
            return ERROR;
        }

        if (!isFileModifiable())
        {
            UserActionManager userActionManager = UserActionManager.getInstance();
            setErrorMessage(userActionManager.getAction(UserActionManager.ACTION_MOD_FILES).getPermissionViolationMsg());
            return ERROR;
        }

        try
        {
            beginTx();

            // An existing file with no revisions left is treated as a hard error; a missing file
            // (null) is allowed through.
            if (getFrx() != null && (getFrx().getFrxRevisions() == null
                    || getFrx().getFrxRevisions().size() == 0))
            {
                String errorMsg = "Cannot find any revisions in file with id \"" + frxId + "\"";
                setErrorMessage(errorMsg);
                Logs.APP_LOG.warn(errorMsg);
                return ERROR;
            }

            if (command == null)
            {
                setErrorMessage("No revision was added or removed.");
                commitTx();
                return ERROR;
            }

            if (StringUtil.nullOrEmpty(sourceName))
            {
                Logs.APP_LOG.info("no repository specified in request");
                setErrorMessage("No revision was added or removed.");
                commitTx();
                return ERROR;
            }

            // A changeset id replaces any ids given through setRevid with every revision of that
            // changeset.
            if (csid != null)
            {
                crucibleRevisions = computeRevisions(sourceName, csid);
            }


            commitTx();
            beginTx();

            if (attachMethod == Review.AttachMethod.DIFF_TO_PREVIOUS)
            {
                attachMethod = Review.AttachMethod.ITERATION;
            }

            ReviewCreationHelper ch = getCreateHelper();

            // No creation helper means a patch source; patch revisions are attached to the review
            // directly instead.
            if (ch == null)
            {
                addRemovePatchRev();
                Logs.APP_LOG.info("Not a Repository Source");
            }
            else
            {
                // metadata is only checked when a whole changeset is added
                addRemoveRepoRev(ch, StringUtil.nullOrEmpty(csid) ? ReviewCreationHelper.MetadataFilter.NONE : ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL);
            }

            commitTx();

            resetFrx();

            // Joins the helper's messages with newlines. Example: messages ["a", "b"] with an
            // empty errorMsg give "a\nb". Because errorMsg is still empty on the first pass, no
            // leading newline is added.
            if (hasOperationError())
            {
                for (String message : messages)
                {
                    setErrorMessage(getErrorMsg() + (!StringUtil.nullOrEmpty(getErrorMsg()) ? '\n' : "") + message);
                }
                return "usererror";
            }

            // True only when a file is loaded and its revisions do not include every added
            // revision; an empty addedItems gives false, since containsAll of an empty list is
            // true.
            reloadReview = getFrx() != null && !getFrx().getCrucibleRevisions().containsAll(addedItems);
            return SUCCESS;
        }
        catch (SourceException e)
        {
            setErrorMessage("No revision was added or removed. " + e.getMessage());
            Logs.APP_LOG.debug("Error adding/removing revisions:", e);
            return ERROR;
        }
        catch (GenericJDBCException e)
        {
            setErrorMessage("No revision was added or removed. " + e.getMessage());
            Logs.APP_LOG.debug("Error adding/removing revisions:", e);
            return ERROR;
        }
        finally
        {
            rollbackTxIfNotCommited();
        }
    }

    /**
     * True when something was requested but nothing ended up added or removed. Example: removing 3
     * revisions that the helper refuses leaves removedItems empty, so the method returns true.
     */
    private boolean hasOperationError()
    {
        return operationPerformed && addedItems.isEmpty() && removedItems.isEmpty();
    }

    /**
     * Returns an empty array when the source has no such changeset, so the later add or remove
     * finds nothing to do.
     */
    private CrucibleRevision[] computeRevisions(String sourceName, String csid) throws DbException, SourceException
    {
        final Source s = CrucibleFilter.getSource(sourceName);
        final CrucibleChangeSet changeSet = s.getChangeSet(csid);

        if (changeSet != null)
        {
            final List<CrucibleRevision> revs = changeSet.getRevisions();
            return (revs.toArray(new CrucibleRevision[revs.size()]));
        }
        return new CrucibleRevision[0];
    }

    /**
     * Returns a fixed-size view over the array, or a new empty list when there are no revisions.
     */
    private List<CrucibleRevision> getRevisions()
    {
        if (crucibleRevisions != null && crucibleRevisions.length > 0)
        {
            return Arrays.asList(crucibleRevisions);
        }

        return new ArrayList<CrucibleRevision>();
    }

    /**
     * "remove" with an frxId drops the whole file; without one, it removes only the listed
     * revisions. Unknown commands are logged and still go through setOperationResults, which
     * copies the helper's (possibly empty) results.
     */
    private void addRemoveRepoRev(ReviewCreationHelper ch, ReviewCreationHelper.MetadataFilter metadataFilter) throws SourceException
    {
        if (command.equals("add"))
        {
            tryAddRevisions(ch, metadataFilter);
        }
        else if (command.equals("remove"))
        {
            if (frxId != null)
            {
                tryRemoveFrx(ch);
            }
            else
            {
                tryRemoveRevisions(ch);
            }
        }
        else if (command.equals("removeRevisions"))
        {
            tryRemoveRevisions(ch);
        }
        else if (command.equals("removeAll"))
        {
            tryRemoveAllRevisions(ch);
        }
        else
        {
            Logs.APP_LOG.debug("unknown command '" + command + "'");
        }

        setOperationResults(ch);
    }

    /**
     * Returns the review metastate of a changeset if applicable. Applicable cases are when an action on (a) changeset(s)
     * is performed successfully. This call is unambiguous and can be reused for multiple scenarios such as when a changeset
     * is added / removed.
     *
     * <p>Note: This information is not available when no changeset / partial changeset (logview / cart) is present.
     *
     * @return Review metastate of a changeset if applicable
     */
    public ChangesetReviewState getCsReviewState()
    {
        if (command.equals("add") && !hasOperationError())
        {
            return ChangesetReviewState.FULL;
        }
        else if ((command.equals("remove") || command.equals("removeRevisions")) && !hasOperationError())
        {
            // Everything requested was removed, so no part of the changeset is left in the review.
            if (unremovedItems.isEmpty())
            {
                return ChangesetReviewState.NONE;
            }
            // Example: 4 requested and 1 left behind gives PARTIAL. When all 4 are left, nothing
            // was removed, hasOperationError is true, and this branch is not reached.
            if (unremovedItems.size() != crucibleRevisions.length)
            {
                return ChangesetReviewState.PARTIAL;
            }
        }
        // otherwise the state cannot be inferred from the review alone, so the calling code has to decide the meta state.
        return null;
    }

    /**
     * Does nothing, and leaves operationPerformed false, when the review has no files.
     */
    private void tryRemoveAllRevisions(ReviewCreationHelper ch)
    {
        if (getReview().getFrxs() != null && !getReview().getFrxs().isEmpty())
        {
            operationPerformed = true;
            ch.removeAllRevisions(getCurrentUser());
        }
    }

    private void tryRemoveFrx(ReviewCreationHelper ch)
    {
        if (getFrx() != null)
        {
            operationPerformed = true;
            ch.removeFrx(getCurrentUser(), frxId);
        }
    }

    /**
     * Keeps only revisions the review already holds. The last argument is true when a whole
     * changeset is being removed.
     */
    private void tryRemoveRevisions(ReviewCreationHelper ch)
    {
        List<CrucibleRevision> toRemove = new ArrayList<CrucibleRevision>();
        List<CrucibleRevision> existing = getReview().getRevisions();
        for (CrucibleRevision cruRevToRemove : getRevisions())
        {
            if (existing.contains(cruRevToRemove))
            {
                toRemove.add(cruRevToRemove);
            }
        }

        if (!toRemove.isEmpty())
        {
            operationPerformed = true;
            ch.removeRevisions(getCurrentUser(), toRemove, !StringUtil.nullOrEmpty(csid));
        }
    }

    /**
     * Loads each revision's details synchronously first, then fetches it again by its info key, so
     * the helper receives the content manager's instance. If the list ends up empty, the helper is
     * not called and operationPerformed stays false.
     */
    private void tryAddRevisions(ReviewCreationHelper ch, ReviewCreationHelper.MetadataFilter metadataFilter) throws SourceException
    {
        List<CrucibleRevision> revisionsToAdd = new ArrayList<CrucibleRevision>();

        final Source s = CrucibleFilter.getSource(sourceName);
        for (CrucibleRevision revision : getRevisions())
        {
            // make sure the revision details are loaded before adding it
            contentManager.checkRevisionDetailsSynchronously(revision, CrucibleFilter.getSource(sourceName));

            revisionsToAdd.add(contentManager.getCrucibleRevision(s, revision.getRevInfoKey()));
        }

        if (!revisionsToAdd.isEmpty())
        {
            operationPerformed = true;

            if (StringUtil.nullOrEmpty(getReview().getName()))
            {
                // an unnamed review is named after the first revision's commit message
                setReviewName(revisionsToAdd.get(0).getCommitMessage());
            }

            ch.addRevisions(getCurrentUser(), revisionsToAdd, attachMethod, fromRevision, metadataFilter);
        }
    }

    /**
     * Keeps the first line of the text, cut to MAX_TITLE_LENGTH, then tries to link a Jira issue
     * suggested by the review.
     */
    private void setReviewName(String name)
    {
        getReview().setName(StringUtil.firstLineOf(name, MAX_TITLE_LENGTH, false, true, true));
        tryAutomaticJiraLinking(getReview());

    }

    /**
     * Stores the issue key only when the lookup returns an issue; a failed lookup leaves the
     * review unlinked.
     */
    private void tryAutomaticJiraLinking(final Review review)
    {
        String jiraIssueKey = review.getBestSuggestedJiraIssueKey();
        if (jiraIssueKey != null)
        {
            final Pair<JiraIssue, String> result = reviewIssueHelper.tryGetJiraIssue(jiraIssueKey, review);
            if (result.getFirst() != null)
            {
                review.setJiraIssueKey(jiraIssueKey);
            }
            //else, the lookup error is ignored
        }
    }

    /**
     * Copies the helper's result lists, so later getters return whatever the helper holds.
     */
    private void setOperationResults(ReviewCreationHelper ch)
    {
        addedItems = ch.getAddedItems();
        removedItems = ch.getRemovedItems();
        unremovedItems = ch.getUnremovedItems();
        messages = ch.getMessages();
    }


    /**
     * Edits patch revisions in place without a helper. The loop stops at the first revision that
     * has no file, keeping the changes already made. This path never sets operationPerformed, so
     * execute does not take its usererror branch for patch edits. Refusals go to action errors
     * rather than messages.
     */
    private void addRemovePatchRev() throws Exception
    {
        boolean add = command.equals("add");

        addedItems = new ArrayList<CrucibleRevision>();
        removedItems = new ArrayList<CrucibleRevision>();
        unremovedItems = new ArrayList<CrucibleRevision>();
        messages = new ArrayList<String>();

        //for patches, the review is named after the uploaded filename, if no name was entered
        if (add && StringUtil.nullOrEmpty(getReview().getName()) && crucibleRevisions.length != 0)
        {
            CrucibleRevision fr = crucibleRevisions[0];
            // Names the review after the original filename of the patch that holds the first
            // revision.
            final Patch p = PatchManager.findPatch(fr);
            setReviewName(p.getUploadItem().getOriginalName());
        }

        for (CrucibleRevision revision : crucibleRevisions)
        {
            FileRevisionExtraInfo frx = PatchReviewCreationHelper.getFRXForRevFromPatch(revision, getReview());

            if (add)
            {
                if (frx == null)
                {
                    Logs.APP_LOG.warn("can't find file revision with id " + revision + " to add");
                    messages.add("can't find file revision with id " + revision);
                    return;
                }
                LogManager.logReviewFrxAdded(getReview(), getCurrentUser(), frx);
                addedItems.add(revision);
            }
            else
            {
                if (frx == null)
                {
                    Logs.APP_LOG.warn("can't find file revision with id " + revision + "to remove");
                    messages.add("can't find file revision with id " + revision);
                    return;
                }
                Source source = CrucibleFilter.getSource(sourceName);
                FRXRevision frxRev = frx.getFRXRevision(revision);
                // A revision with comments is never removed; it is reported as an action error and
                // the loop continues.
                if (frxRev.hasComments())
                {
                    String msg = "Could not remove " + revision.getPath() + " as it has comments.";
                    addActionError(msg);
                    Logs.APP_LOG.debug(msg);
                }
                else
                {
                    // get rid of just revision
                    boolean removed;
                    // An anchored revision whose revision string does not end in ":T" is detached
                    // on its own. Any other revision takes its whole file with it, and the file's
                    // revisions are captured first so the log entry can list them.
                    if (((PatchSource) source).isAnchoredFRX(revision) && !revision.getRevision().endsWith(":T"))
                    {
                        removed = getReview().removeRevision(revision);
                        if (removed) LogManager.logReviewRevisionRemoved(getReview(), getCurrentUser(), frxRev, frx);
                    }
                    else
                    {
                        List<CrucibleRevision> revs = frx.getCrucibleRevisions();
                        removed = getReview().removeFRX(frx);
                        if (removed) LogManager.logReviewFrxRemoved(getReview(), getCurrentUser(), frx, revs);
                    }
                    if (!removed)
                    {
                        String msg = "Could not remove " + revision.getPath() + ".";
                        addActionError(msg);
                        Logs.APP_LOG.debug(msg);
                    }
                    else
                    {
                        removedItems.add(revision);
                    }
                }
            }
        }
    }

    /**
     * One item is named by its file name, several by their count. Example: 3 added and 1 removed
     * give "Added 3 revisions." and "Removed X.java.", where X.java is that file's name.
     */
    public Collection getActionMessages()
    {
        List<String> messages = new ArrayList<String>();

        if (addedItems.size() == 1)
            messages.add("Added " + addedItems.get(0).getFePath().getName() + ".");
        else if (addedItems.size() > 1)
            messages.add("Added " + addedItems.size() + " revisions.");
        if (removedItems.size() == 1)
            messages.add("Removed " + removedItems.get(0).getFePath().getName() + ".");
        else if (removedItems.size() > 1)
            messages.add("Removed " + removedItems.size() + " revisions.");
        return messages;
    }

    public boolean getHasErrors()
    {
        return !(getActionErrors().isEmpty());
    }

    public boolean isReloadReview()
    {
        return reloadReview;
    }
}
