/*
 * Handles a patch submitted to a review, either as an uploaded file or as pasted text, inside one
 * transaction. The submission is stored as an upload item and parsed into a Patch, and every file
 * revision of the patch is added to the review. The user's upload method and charset are written
 * to their profile before the item is created. Messages and errors go to the action, and the
 * returned result string picks the view.
 */
package com.atlassian.crucible.actions.create;

import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Collection;

public class AddPatchAction extends AddUploadBaseAction
{
    private String errorMessage = null;
    private boolean anchorFailed = false;
    private Integer uploadedPatchId;

    private String linkedSourceName;
    private String pathExcess;
    private String pathMissing;

    private final PatchAnchorHelper patchAnchorHelper = new PatchAnchorHelper();

    public AddPatchAction()
    {
    }

    public String getLinkedSourceName()
    {
        return linkedSourceName;
    }

    public void setLinkedSourceName(String linkedSourceName)
    {
        this.linkedSourceName = linkedSourceName;
    }

    public String getPathExcess()
    {
        return pathExcess;
    }

    public void setPathExcess(String pathExcess)
    {
        this.pathExcess = pathExcess;
    }

    public String getPathMissing()
    {
        return pathMissing;
    }

    public void setPathMissing(String pathMissing)
    {
        this.pathMissing = pathMissing;
    }

    public boolean isAnchorFailed()
    {
        return anchorFailed;
    }

    public Integer getUploadedPatchId() {
        return uploadedPatchId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Starts from the base view result and returns it unchanged on success, or when neither a file
     * nor text was supplied; the other outcomes return "AccessError" or "error".
     */
    public String doView()
    {
        String result = super.doView();

        if (!isFileModifiable()) {
            return "AccessError";
        }

        if (getUpload() == null && StringUtil.nullOrEmpty(getUploadText())) {
            return result; // nothing to do
        }

        try
        {
            beginTx();
            final UploadItem ui;
            // An uploaded file takes precedence over pasted text. Only the file path passes a
            // charset resolved by findCharset; pasted text is always named "pasted.patch".
            if (getUpload() != null) {
                updateProfile("file", getCharset());
                ui = UploadManager.createUploadItem(getCurrentUser(), getUploadFileName(), getUpload(),
                    getUploadContentType(), "uploaded", findCharset());
            } else {
                updateProfile("text", getCharset());
                ui = UploadManager.createUploadItem(getCurrentUser(), "pasted.patch", getUploadText(),
                    getUploadContentType(), "pasted");
            }
            final Patch p = PatchManager.createPatch(getReview(), ui);
            // An upload with no file revisions is rejected here. Returning before commitTx means
            // the rollback in the finally block discards the patch that was just created.
            if (p.getFileRevisions().size() == 0) {
                errorMessage = "No files found in patch. If it is not a valid patch file, upload it as an attachment.";
                addActionError(errorMessage);
                return "error";
            }

            p.setReview(getReview());
            PatchReviewCreationHelper.addAllPatchRevsToReview(p, getReview(), getCurrentUser());
            commitTx();

            // Set only after the commit, so it stays null on every error result.
            uploadedPatchId = p.getId();
            addActionMessage("Your patch was uploaded successfully.");
            return result;
        }
        catch (PatchException ex)
        {
            Logs.APP_LOG.debug("Error adding patch", ex);
            addActionError("Error adding patch: " + ex.getMessage());
            return "error";
        }
        catch (Exception ex)
        {
            // PatchException is logged at debug level above; any other failure is logged as an
            // error but reaches the user in the same way.
            Logs.APP_LOG.error("Error adding patch", ex);
            addActionError("Error adding patch: " + ex.getMessage());
            return "error";
        }
        finally
        {
            rollbackTxIfNotCommited();
            setReviewid(getReviewid());
        }
    }

    public Collection getFrxs()
    {
        return getReview().getFrxs();
    }

    public String getEditMode()
    {
        return "patch";
    }
}
