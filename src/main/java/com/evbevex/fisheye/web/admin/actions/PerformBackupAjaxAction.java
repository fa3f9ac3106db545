/*
 * Starts a backup through the injected BackupManager and reports its progress as an AJAX response.
 * doStart launches a backup to path with the chosen items only when none is running, so a repeated
 * start request does not begin a second backup. doProgress copies a snapshot of the manager's
 * status into fields and returns only the output messages from index line onward. A caller that
 * passes the number of lines it already holds therefore receives just the newer ones. The getters
 * expose that snapshot to the view.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.migration.BackupManager;
import com.atlassian.crucible.migration.BackupStatus;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

/**
 * Handles requests to start and keep track of a FishEye backup operation.
 */
public class PerformBackupAjaxAction extends BaseAdminAction implements AjaxResponse {

    @Resource(name = "backupManager")
    private BackupManager backupManager;

    // the input
    private Collection<String> includeItems = null;
    /**
     * Index of the first output message to return; a value at or past the message count yields no
     * output at all.
     */
    private int line = 0;
    private String path;

    // the output
    private BackupStatus.State state;
    private Collection<String> completedItems;
    private Collection<String> pendingItems;
    private String currentItem;
    /**
     * Each pair holds the message text and a type name that separates warnings from ordinary
     * updates.
     */
    private List<Pair<String,String>> output = new ArrayList<Pair<String,String>>();
    private File file;

    public void setLine(int line) {
        this.line = line;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String doStart() throws Exception {
        // A null status or any state other than RUNNING allows a new backup to start.
        if (backupManager.getStatus() == null || backupManager.getStatus().getState() != BackupStatus.State.RUNNING) {
            backupManager.returnAndCreateBackupWithName(path, includeItems == null ? Collections.<String>emptySet() : includeItems,
                    Collections.<String,String>emptyMap(), null);
        }
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doProgress() {
        BackupStatus status = backupManager.getStatus();
        if (status != null) {
            state = status.getState();
            // Copying into new lists fixes the item contents as they were at this call.
            completedItems = new ArrayList<String>(status.getCompletedItems());
            pendingItems = new ArrayList<String>(status.getPendingItems());
            currentItem = status.getCurrentItem();
            file = status.getFile();
            List<Message> all = new ArrayList<Message>(status.getOutput());
            if (line < all.size()) {
                for (Message m : all.subList(line, all.size())) {
                    String type = m.isWarning() ? "backupErrorMessage" : "backupUpdateMessage";
                    output.add(Pair.newInstance(m.getMessage(), type));
                }
            }
        }
        return SUCCESS;
    }

    public void setIncludeItems(String[] includeItems) {
        this.includeItems = Arrays.asList(includeItems);
    }

    public List<Pair<String,String>> getOutput() {
        return output;
    }

    /**
     * Valid only after doProgress found a non-null status, since state is assigned only there.
     */
    public String getState() {
        return state.toString();
    }

    public Collection<String> getCompletedItems() {
        return completedItems;
    }

    public Collection<String> getPendingItems() {
        return pendingItems;
    }

    public String getCurrentItem() {
        return currentItem;
    }

    /**
     * Like getState, this depends on doProgress having copied the file from a non-null status.
     */
    public String getFileName() {
        return file.getPath();
    }

    public long getFileSize() {
        return file.length();
    }

    /**
     * Fixed values: the AjaxResponse contract is answered with no error text and a constant
     * success flag.
     */
    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }
}
