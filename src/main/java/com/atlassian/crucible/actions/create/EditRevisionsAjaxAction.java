/*
 * Adds or removes file revisions in a review in answer to an AJAX request, holding the review lock
 * and running inside a transaction. The request supplies command, sourceName, and optionally
 * revid, csid, frxId, attachMethod and fromRevision through setters. execute checks the review
 * state and the inputs and resolves the revisions, from a changeset when csid is given. It then
 * sends patch sources and repository sources down separate paths, both backed by a lazily built
 * ReviewCreationHelper. Results land in the added, removed, unremoved and message lists, which the
 * view reads along with the error text, the changeset review state and the reload flag.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewLockManager;
import com.atlassian.crucible.actions.ViewFRXAction;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.CrucibleChangeSetsHelper;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.ContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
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
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.hibernate.exception.GenericJDBCException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Diff options (getU, the isIgnore flags, isShowAnnotation, getFromRev), getReview, the
 * transaction calls and the result constants all come from ViewFRXAction.
 */
public class EditRevisionsAjaxAction extends ViewFRXAction implements AjaxResponse {
    /**
     * Maximum length passed to StringUtil.firstLineOf when setReviewName derives a review name
     * from a commit message or a patch file name.
     */
    public static final int MAX_TITLE_LENGTH = 100;
    /**
     * Command values are compared with equals in addRemoveRepoRev, addRemovePatchRev and
     * getCsReviewState; in the repository path an unrecognised value is only logged.
     */
    public static final String COMMAND_ADD = "add";
    public static final String COMMAND_REMOVE_REVISIONS = "removeRevisions";
    public static final String COMMAND_REMOVE = "remove";
    public static final String COMMAND_REMOVE_ALL = "removeAll";

    // Helpers
    private ReviewCreationHelper createHelper;

    private String command;
    /**
     * Chooses the path: a value starting with "PATCH:" goes to addRemovePatchRev. setRevid
     * overwrites it with the revisions' own source name.
     */
    private String sourceName;

    /**
     * Filled by setRevid, or replaced wholesale by computeRevisions when a csid is given.
     */
    private CrucibleRevision[] crucibleRevisions;

    /**
     * errorMsg and worked change together in setErrorMessage, and worked only ever goes from true
     * to false.
     */
    private String errorMsg = "";
    private boolean worked = true;

    /**
     * Set only when errorMsg holds the HTML text of a ContentTooLargeException, which tells the
     * view not to escape it.
     */
    private boolean noEscape = false;

    /**
     * These lists stay null until execute passes its validation checks. getActionMessages,
     * getCsReviewState and hasOperationError dereference them, so they may only be used after that
     * point.
     */
    private List<CrucibleRevision> addedItems;
    private List<CrucibleRevision> removedItems;
    private List<CrucibleRevision> unremovedItems;
    private List<String> messages;

    /**
     * Null unless setAttachMethod was called, and getAttachMethod calls name() on it.
     */
    private Review.AttachMethod attachMethod;
    private String fromRevision;

    /**
     * When set, a plain "remove" takes out the whole file (FRX) rather than individual revisions.
     */
    private Integer frxId;

    // Fields for the FRX
    private FileRevisionExtraInfo frx;
    private FRXDO frxDO;

    private String csid;

    /**
     * Marks that an add or remove was actually attempted. Together with empty added and removed
     * lists, it makes hasOperationError report failure.
     */
    private boolean operationPerformed = false;
    private boolean reloadReview = false;

    @Resource
    private ContentManager contentManager;

    /**
     * This helper keeps accumulated changesets between calls, which is why computeRevisions clears
     * it first.
     */
    @Autowired
    private CrucibleChangeSetsHelper crucibleChangeSetsHelper;

    @Autowired
    private ReviewService reviewService;

    /**
     * Serialises execute per review, so concurrent edits of the same review cannot interleave.
     */
    @Autowired
    private ReviewLockManager reviewLockManager;

    public Integer getFrxId()
    {
        return frxId;
    }

    /**
     * Loaded on first use and cached for the rest of the request; only resetFrx forces a fresh
     * load.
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
     * execute calls this after committing so later reads see the FRX without the revisions just
     * removed.
     */
    private void resetFrx()
    {
        frx = FRXManager.getById(frxId);
    }

    /**
     * Builds the view object once. A from-revision that resolves to an FRX revision becomes the
     * diff base and the diff is recomputed. Annotation mode then clears that base again, so
     * annotation wins over fromRev. Finally the request's diff context and whitespace flags are
     * copied in.
     */
    public FRXDO getFrxDO()
    {
        if ((frxDO == null) && (getFrx() != null))
        {
            frxDO = makeFRXDO(getFrx(), true);
            if (frxDO != null)
            {
                FRXRevision from = getFromRev() == null ? null : FRXRevisionManager.getById(getFromRev());
                if (from != null)
                {
                    frxDO.setFromFrxRevision(from);
                    frxDO.resetDiff();
                }

                if (isShowAnnotation())
                {
                    frxDO.setFromFrxRevision(null);
                }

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

    /**
     * Review.AttachMethod.valueOf throws IllegalArgumentException for a name that matches no
     * constant.
     */
    public void setAttachMethod(String attachMethod)
    {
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
     * The helper is bound to the current review and to the source looked up by name.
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
     * Overwrites any earlier text, so execute builds up multiple messages itself by concatenating
     * onto getErrorMsg.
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

    public boolean isNoEscape()
    {
        return noEscape;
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
     * Loads each id and takes the first revision's source as sourceName. Each later revision must
     * match it, otherwise IllegalArgumentException is thrown. For example, ids [5, 9] from "repoA"
     * and "repoB" fail at i=1. The i != 0 guard skips the comparison for the first element, where
     * sourceName may still be unset.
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
                throw new IllegalArgumentException(
                        "EditRevisionsAjaxAction cannot be used with revisions from different sources - " +
                        sourceName + " vs " + cruRev.getSourceName());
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
     * The whole body runs inside withReviewLock, and its String result becomes this action's
     * result: ERROR for rejected requests and failures, INPUT for operation errors or oversized
     * content, SUCCESS otherwise.
     */
    public String execute()
    {
        return reviewLockManager.withReviewLock(getReview(), new Callable<String>() {
            public String call() throws IOException {
        // The state and permission checks run before beginTx, so these rejections never open a
        // transaction.
        if (getReview().getState().isClosedMetaState())
        {
            setErrorMessage("Cannot edit revisions of a closed review.");
            return ERROR;
        }

        if (!isFileModifiable())
        {
            final UserActionManager userActionManager = UserActionManager.getInstance();
            setErrorMessage(userActionManager.getAction(UserActionManager.ACTION_MOD_FILES).getPermissionViolationMsg());
            return ERROR;
        }
            try {
                // Each early return commits explicitly. The finally block rolls back only what was
                // not committed, which covers the exception paths.
                beginTx();

                // An FRX with no revisions left cannot be edited, so the request is rejected
                // before any command is looked at.
                if (getFrx() != null && ((getFrx().getFrxRevisions() == null) || (getFrx().getFrxRevisions().size() == 0)))
                {
                    final String errorMsg = "Cannot find any revisions in file with id \"" + frxId + "\"";
                    setErrorMessage(errorMsg);
                    Logs.APP_LOG.warn(errorMsg);

                    commitTx();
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
                // A csid replaces any revids with the revisions of that changeset. The size check
                // runs only for "add", because removing content cannot make the review too large.
                if ( csid != null) {
                    boolean checkSize = command.equals(COMMAND_ADD);//checkSize by default for add command
                    crucibleRevisions = computeRevisions( sourceName, csid, checkSize );
                }
                // DIFF_TO_PREVIOUS is converted to ITERATION before the helper ever sees it.
                if (attachMethod == Review.AttachMethod.DIFF_TO_PREVIOUS)
                    attachMethod = Review.AttachMethod.ITERATION;

                // The lists are created fresh on every execute, and only after validation has
                // passed.
                addedItems = new ArrayList<CrucibleRevision>();
                removedItems = new ArrayList<CrucibleRevision>();
                unremovedItems = new ArrayList<CrucibleRevision>();
                messages = new ArrayList<String>();

                ReviewCreationHelper ch = getCreateHelper();

                // Revisions from a changeset use the ALL_AND_FAIL metadata filter; individually
                // chosen revisions use NONE.
                if (sourceName.startsWith("PATCH:"))
                    addRemovePatchRev(ch); // handles add and remove
                else
                    addRemoveRepoRev(ch, StringUtil.nullOrEmpty(csid) ? ReviewCreationHelper.MetadataFilter.NONE : ReviewCreationHelper.MetadataFilter.ALL_AND_FAIL);

                // Committing comes before resetFrx so the reload sees the committed state. The
                // INPUT result below is returned after the changes are already committed.
                commitTx();
                // may be viewing an frx with removed revisions. Thus they should be updated
                resetFrx();

                // Messages are joined with newlines. For example, ["a", "b"] gives "a", then
                // "a\nb", because the first message finds an empty errorMsg and gets no leading
                // newline.
                if (hasOperationError())
                {
                    // the errors are sitting in the messages list, copy them into the errorMsg string
                    for (String message : messages)
                    {
                        setErrorMessage(getErrorMsg() +(!StringUtil.nullOrEmpty(getErrorMsg()) ? '\n' : "") + message);
                    }

                    return INPUT;
                }

                //set reload review flag: reload is required if the frx doesn't contain all added revisions
                reloadReview = getFrx() != null && !getFrx().getCrucibleRevisions().containsAll(addedItems);

            } catch (SourceException e) {
                // Source and JDBC failures return ERROR with the exception text added after a
                // fixed prefix. The finally block rolls back the open transaction.
                setErrorMessage("No revision was added or removed. " + e.getMessage() );
                Logs.APP_LOG.debug( "Error adding/removing revisions:" , e);
                return ERROR;
            } catch (GenericJDBCException e) {
                setErrorMessage("No revision was added or removed. " + e.getMessage());
                Logs.APP_LOG.debug( "Error adding/removing revisions:" , e);
                return ERROR;
            } catch ( ContentTooLargeException e ) {
                // Oversized content returns INPUT rather than ERROR and marks the message as HTML.
                setErrorMessage( e.getMessageHtml() );
                noEscape = true;
                Logs.APP_LOG.debug( "" , e);
                return INPUT;
            } finally {
                rollbackTxIfNotCommited();
            }
            return SUCCESS;
        }
        });
    }

    /**
     * An attempt that added and removed nothing counts as an error. A request that matched nothing
     * never sets operationPerformed, so it succeeds with empty lists. For example, removing
     * revisions that are not in the review returns SUCCESS.
     */
    private boolean hasOperationError()
    {
        return operationPerformed && addedItems.isEmpty() && removedItems.isEmpty();
    }

    /**
     * Only the first changeset returned is used; any extra ones are logged. No changeset yields an
     * empty array, so a later add returns early without performing an operation.
     */
    private CrucibleRevision[] computeRevisions(String sourceName, String csid, boolean checkSize) throws DbException, SourceException, ChangeSetContentTooLargeException {
            crucibleChangeSetsHelper.clear();
            crucibleChangeSetsHelper.addCrucibleChangeSet(sourceName, csid);
            boolean failOnNoExistent = false;

            List<CrucibleChangeSet> changeSets;
            if (checkSize) {
                crucibleChangeSetsHelper.checkSize();
                changeSets = crucibleChangeSetsHelper.createChangeSets(failOnNoExistent);
            } else {
                changeSets = crucibleChangeSetsHelper.createChangeSetsNoSizeCheck(failOnNoExistent);
            }

            if ( null != changeSets && !changeSets.isEmpty() ) {
                if (changeSets.size() != 1) {
                    Logs.APP_LOG.warn("Exactly one changeset expected for a single csid, but more found? csid:" + csid + ", #=" + changeSets.size());
                }
                CrucibleChangeSet ccs = changeSets.get(0);
                List<CrucibleRevision> revs = ccs.getRevisions();
                return  revs.toArray( new CrucibleRevision [ revs.size() ] );
            }
        return new CrucibleRevision [ 0 ];
    }

    /**
     * @return Revisions selected by the user
     */
    private List<CrucibleRevision> getRevisions()
    {
        if (crucibleRevisions != null && crucibleRevisions.length > 0)
            return Arrays.asList(crucibleRevisions);
        return new ArrayList<CrucibleRevision>();
    }

    /**
     * With frxId set, "remove" takes out the whole file; without it, "remove" behaves like
     * "removeRevisions". The helper's results are copied even for an unknown command.
     */
    @SuppressWarnings("deprecation")
    private void addRemoveRepoRev(ReviewCreationHelper ch, ReviewCreationHelper.MetadataFilter metadataFilter) throws SourceException, ReviewContentTooLargeException
    {
        if (command.equals(COMMAND_ADD))
        {
            tryAddRevisions(ch, metadataFilter);
        }
        else if (command.equals(COMMAND_REMOVE))
        {
            if (frxId!=null)
                tryRemoveFrx(ch);
            else
                tryRemoveRevisions(ch);
        }
        else if (command.equals(COMMAND_REMOVE_REVISIONS))
        {
            tryRemoveRevisions(ch);
        }
        else if (command.equals(COMMAND_REMOVE_ALL))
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
     * Returns FULL after a successful add. After a successful remove it returns NONE when nothing
     * was left unremoved, and PARTIAL when some but not all requested revisions stayed. For
     * example, 3 requested with 1 unremoved gives PARTIAL, while 3 unremoved gives null. removeAll
     * and failed operations also give null.
     */
    public ChangesetReviewState getCsReviewState() {
        ChangesetReviewState state =  null;
        if (command.equals(COMMAND_ADD) && !hasOperationError()) {
            state  = ChangesetReviewState.FULL;
        }
        else if ((command.equals(COMMAND_REMOVE) || command.equals(COMMAND_REMOVE_REVISIONS)) && !hasOperationError()) {
            if (unremovedItems.isEmpty())
                state = ChangesetReviewState.NONE;
            else if (unremovedItems.size() != crucibleRevisions.length)
                state = ChangesetReviewState.PARTIAL;
        }
        return state;
    }

    /**
     * A review with no files makes this a no-op, and no error is reported.
     */
    private void tryRemoveAllRevisions(ReviewCreationHelper ch)
    {
        if (getReview().getFrxs() == null || getReview().getFrxs().isEmpty())
            return;

        operationPerformed = true;
        ch.removeAllRevisions(getCurrentUser());
    }

    /**
     * An unknown frxId is skipped silently, so no error is reported for it.
     */
    private void tryRemoveFrx(ReviewCreationHelper ch)
    {
        if (getFrx()==null)
            return;

        operationPerformed = true;
        ch.removeFrx(getCurrentUser(), frxId);
    }

    /**
     * Only revisions already present in the review are passed on. The last argument tells the
     * helper whether they came from a changeset.
     */
    private void tryRemoveRevisions(ReviewCreationHelper ch)
    {
        // Remove any of the listed revisions in the review
        List<CrucibleRevision> toRemove = new ArrayList<CrucibleRevision>();
        List<CrucibleRevision> existing = getReview().getRevisions();
        for (CrucibleRevision cruRevToRemove : getRevisions())
        {
            if (existing.contains(cruRevToRemove))
            {
                toRemove.add(cruRevToRemove);
            }
        }

        if (toRemove.isEmpty())
        {
            return;
        }
        operationPerformed = true;
        ch.removeRevisions(getCurrentUser(), toRemove, !StringUtil.nullOrEmpty(csid));
    }

    /**
     * Checks that the review has room before any work is done. Each revision's details are fetched
     * synchronously, and the list then holds the ContentManager's instance looked up by rev info
     * key. When the review has no name, the first revision's commit message becomes the name.
     */
    private void tryAddRevisions(ReviewCreationHelper ch, ReviewCreationHelper.MetadataFilter metadataFilter)
            throws SourceException, ReviewContentTooLargeException
    {
        getReview().checkRoomForMoreContentExists();

        // Add the listed revisions
        List<CrucibleRevision> revisionsToAdd = new ArrayList<CrucibleRevision>();

        final Source source = CrucibleFilter.getSource(sourceName);
        for (CrucibleRevision revision : getRevisions())
        {
            // Fetch changeset details
            contentManager.checkRevisionDetailsSynchronously(revision, CrucibleFilter.getSource(sourceName));

            revisionsToAdd.add(contentManager.getCrucibleRevision(source, revision.getRevInfoKey()));
        }

        // guard against adding an empty revision list
        if (revisionsToAdd.isEmpty())
        {
            return;
        }
        operationPerformed = true;

        //if user added the revision with an empty review name, set review name to the revision commit message
        if (StringUtil.nullOrEmpty(getReview().getName()))
            setReviewName(revisionsToAdd.get(0).getCommitMessage());

        ch.addRevisions(getCurrentUser(), revisionsToAdd, attachMethod, fromRevision, metadataFilter);
    }

    /**
     * Keeps only the first line of the name, shortened to MAX_TITLE_LENGTH, and then asks
     * ReviewService to try automatic Jira linking for the review's perm id.
     */
    private void setReviewName(String name) {
        Review review = getReview();
        // manual shorten the name via our review utility method
        review.setName(StringUtil.firstLineOf(name, MAX_TITLE_LENGTH, false, true, true));
        reviewService.tryAutomaticJiraLinking(new PermId(review.getPermaId()));
    }

    /**
     * Appends to the lists rather than replacing them, so items that addRemovePatchRev recorded
     * directly are kept.
     */
    private void setOperationResults(ReviewCreationHelper ch)
    {
        addedItems.addAll(ch.getAddedItems());
        removedItems.addAll(ch.getRemovedItems());
        unremovedItems.addAll(ch.getUnremovedItems());
        messages.addAll(ch.getMessages());
    }

    /**
     * Each patch revision is handled on its own. When adding to an unnamed review, the name comes
     * from the first revision's uploaded patch file name. An add sets operationPerformed even when
     * no FRX was created, so an add where every item failed is reported as an error.
     */
    private void addRemovePatchRev(ReviewCreationHelper ch) throws IOException, SourceException
    {
        final boolean add = command.equals(COMMAND_ADD);

        if (add && (StringUtil.nullOrEmpty(getReview().getName()))
                && crucibleRevisions.length != 0)
        {
            CrucibleRevision fr = crucibleRevisions[0];

            Patch p = PatchManager.findPatch(fr);
            setReviewName(p.getUploadItem().getOriginalName());
        }

        for(CrucibleRevision revision : crucibleRevisions)
        {
            if (add)
            {
                FileRevisionExtraInfo frx = PatchReviewCreationHelper.addPatchRevisionToReview(revision, getReview());
                if ( frx == null) {
                    final String noFrxMsg = String.format("Can't find file revision with id %s to add", revision);
                    Logs.APP_LOG.warn(noFrxMsg);
                    messages.add(noFrxMsg);
                } else {
                    LogManager.logReviewFrxAdded(getReview(), getCurrentUser(), frx);
                    addedItems.add(revision);
                }

                operationPerformed = true;
            } else {
                FileRevisionExtraInfo frx;
                if (frxId != null)
                {
                    frx = getFrx();
                }
                else
                {
                    // Without frxId, the file is found only when the revision belongs to exactly
                    // one FRX. Zero or several matches count as not found.
                    List<FileRevisionExtraInfo> frxs = FRXManager.getFRExtraInfos(revision);
                    frx = frxs.size() == 1 ? frxs.get(0) : null;
                }

                if (frx == null)
                {
                    operationPerformed = true; // error message needed
                    final String noFrxMsg = String.format("Can't find file revision with id %s to remove", revision);
                    Logs.APP_LOG.warn(noFrxMsg);
                    messages.add(noFrxMsg);
                    continue;
                }

                // A revision is removed individually only when revisions are being removed, it is
                // not a patch "from" revision, and removing it would not leave an existing file
                // with a single revision. Otherwise the whole FRX is removed. For example,
                // removing the non-added revision of a two-revision file drops the file.
                boolean removeRevisions = command.equals(COMMAND_REMOVE_REVISIONS) || frxId == null;
                boolean revisionRemovable = !PatchRevision.fromCrucibleRevision(revision).isFrom; // patch rev can be from or to
                boolean wouldLeaveLastRevision = !revision.isAdded() && frx.getCrucibleRevisions().size() == 2;

                if (removeRevisions && revisionRemovable && !wouldLeaveLastRevision) {
                    operationPerformed = true;
                    ch.removeRevisions(getCurrentUser(), Collections.singletonList(revision), false);
                } else {
                    if (removeRevisions)
                    {
                        operationPerformed = true;

                        // in a draft review, an frx with posted comments is not removed
                        if (getReview().getState().isDraftState() && frx.isAnyPostedComments())
                        {
                            messages.add("Could not remove '" + frx.getFileRevision().getPath() + "'. It has already been removed or it has comments.");
                            continue;
                        }

                        ch.removeFrx(getCurrentUser(), frx.getId());
                    }
                    else if (command.equals(COMMAND_REMOVE))
                    {
                        operationPerformed = true;
                        ch.removeFrx(getCurrentUser(), frx.getId());
                    }
                }
            }
        }

        if (operationPerformed)
            setOperationResults(ch);
    }

    /**
     * Summarises the results: one item is named by its path name, more are counted. For example, 3
     * added and 1 removed gives "Added 3 revisions." and "Removed Foo.java.".
     */
    public Collection getActionMessages()
    {
        List<String> messages = new ArrayList<String>();

        if (addedItems.size() == 1)
        {
            messages.add("Added " + addedItems.get(0).getFePath().getName() + ".");
        }
        else if (addedItems.size() > 1)
        {
            messages.add("Added " + addedItems.size() + " revisions.");
        }

        if (removedItems.size() == 1)
        {
            messages.add("Removed " + removedItems.get(0).getFePath().getName() + ".");
        }
        else if (removedItems.size() > 1)
        {
            messages.add("Removed " + removedItems.size() + " revisions.");
        }

        return messages;
    }

    /**
     * Reads the base class's action errors, not errorMsg or worked.
     */
    public boolean getHasErrors()
    {
        return !getActionErrors().isEmpty();
    }

    /**
     * True when the viewed FRX does not contain every added revision, for example when the
     * additions went into a different file.
     */
    public boolean isReloadReview() {
        return reloadReview;
    }
}
