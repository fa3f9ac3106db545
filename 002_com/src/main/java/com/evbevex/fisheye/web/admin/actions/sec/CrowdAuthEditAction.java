/*
 * Edits the Crowd authentication section of the application configuration. crowdAuth is the
 * working copy. Its server settings live in a properties text under the keys application.name,
 * application.password and crowd.server.url. doDefault reads the saved section, or example values
 * when Crowd is not set up, and loads the external group names. fetchGroups saves the typed server
 * settings, reloads the user manager and then loads groups from it. execute saves only the chosen
 * resync groups. Both saving paths store crowdAuth into the security section, save the
 * configuration and reload the user manager; errors are reported as action errors.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CrowdAuthConfigType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

public class CrowdAuthEditAction extends ActionSupport {
    private static final String EXAMPLE_APP_NAME = "fisheye";
    private static final String EXAMPLE_CROWD_URL = "http://localhost:8095/crowd/services/";
    private static final String EXAMPLE_JIRA_URL = "http://localhost:8080/";
    private static final String EXAMPLE_CROWD_PROPERTIES = "application.name=fisheye\napplication.password=password\ncrowd.server.url=http://localhost:8095/crowd/services/";

    /**
     * Starts as a fresh empty element; readCfg replaces it with the saved Crowd section when one
     * exists, but fetchGroups works on this action's own copy.
     */
    private CrowdAuthConfigType crowdAuth = CrowdAuthConfigType.Factory.newInstance();
    private String applicationName;
    private String applicationPassword;
    private String crowdUrl;
    /**
     * Bound from the submitted form and only read by copySyncGroupsToCfg; getSyncGroups reads
     * crowdAuth instead.
     */
    private List<String> syncGroups = new ArrayList<String>();
    private List<String> groups = new ArrayList<String>();
    private boolean loadedGroups;
    private boolean problemLoadingGroups;
    private String groupLoadingProblem;

    @Resource
    private UserManager userManager;

    /**
     * On success loadedGroups is set; on a database error the group list becomes empty and
     * groupLoadingProblem holds a combined message.
     */
    private void loadGroups() {
        try {
            groups = userManager.getExternalGroupNames();
            loadedGroups = true;
        } catch (DbException e) {
            problemLoadingGroups = true;
            groups = Collections.emptyList();
            Logs.APP_LOG.debug(e.getMessage(), e);
            StringBuilder probMsg = new StringBuilder(e.getMessage());
            Set<Throwable> seen = new HashSet<Throwable>();
            seen.add(e);
            Throwable t = e.getCause();
            // Walks the cause chain, skipping causes already visited so a loop cannot spin
            // forever, and appends only messages not already in the text; for example, "query
            // failed" caused by "connection refused" gives "query failed: connection refused".
            while (t != null && !seen.contains(t)) {
                seen.add(t);
                String causeMsg = t.getMessage();
                if (causeMsg != null && probMsg.indexOf(causeMsg) == -1) {
                    probMsg.append(": ");
                    probMsg.append(causeMsg);
                }
                t = t.getCause();
            }
            groupLoadingProblem = probMsg.toString();
        }
    }

    /**
     * When Crowd is not configured, groups are never loaded, whatever the flag says, and the
     * example values are shown instead.
     */
    private void readCfg(boolean loadGroups) {
        final SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd()) {
            crowdAuth = sec.getCrowd();
            if (loadGroups) {
                loadGroups();
            }
        } else {
            // fill with examples
            crowdAuth.setAutoAdd(true);
            crowdAuth.setCrowdProperties(EXAMPLE_CROWD_PROPERTIES);

            groups = Collections.emptyList();
            groupLoadingProblem = "Crowd has not been configured";
        }
        // Any key missing from the properties leaves the matching field null.
        final Properties p = PropertiesUtil.loadFromString(crowdAuth.getCrowdProperties());
        applicationName = p.getProperty("application.name");
        applicationPassword = p.getProperty("application.password");
        crowdUrl = p.getProperty("crowd.server.url");
    }

    /**
     * Starts from the saved properties so keys other than the three edited here are kept.
     */
    private void copyServerSettingsToCfg() {
        final Properties props;
        final SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd() && sec.getCrowd().getCrowdProperties() != null) {
            props = PropertiesUtil.loadFromString(sec.getCrowd().getCrowdProperties());
        } else {
            props = new Properties();
        }

        props.setProperty("application.name", applicationName);
        // An empty password removes the key, so saving with the field blank drops the stored
        // password.
        if (!StringUtil.nullOrEmpty(applicationPassword)) {
            props.setProperty("application.password", applicationPassword);
        } else {
            props.remove("application.password");
        }
        props.setProperty("crowd.server.url", crowdUrl);
        crowdAuth.setCrowdProperties(PropertiesUtil.saveToString(props));
        // When the JIRA-instance flag is on, single sign-on is turned off before saving.
        if (crowdAuth.getJiraInstance()) {
            crowdAuth.setSsoEnabled(false);
        }
    }

    /**
     * Replaces the group array in place when the list element exists, or creates and attaches a
     * new list.
     */
    private void copySyncGroupsToCfg() {
        if (crowdAuth.isSetResyncGroupsList()) {
            crowdAuth.getResyncGroupsList().setGroupArray(ConfigUtil.createGroupArray(syncGroups));
        } else {
            final GroupListType groupList = GroupListType.Factory.newInstance();
            groupList.setGroupArray(ConfigUtil.createGroupArray(syncGroups));
            crowdAuth.setResyncGroupsList(groupList);
        }
    }

    /**
     * A failed save is reported but the reload is still attempted, and both failures can appear
     * together.
     */
    private void saveCfgAndReloadUserManager() {
        getCfg().getSecurity().setCrowd(crowdAuth);
        try {
            AppConfig.getsConfig().saveConfig();
        } catch (IOException e) {
            addActionError(e.getMessage());
            Logs.APP_LOG.error("Error saving configuration", e);
        }
        try {
            userManager.reload(getCfg());
        } catch (ConfigException e) {
            addActionError(e.getMessage());
            Logs.APP_LOG.error("Error applying configuration", e);
        }
    }

    public String getExampleAppName() {return EXAMPLE_APP_NAME;}

    public String getExampleCrowdUrl() {return EXAMPLE_CROWD_URL;}

    public String getExampleJiraUrl() {return EXAMPLE_JIRA_URL;}

    public CrowdAuthConfigType getCrowdAuth() {return crowdAuth;}

    public String getApplicationName() {return applicationName;}

    public void setApplicationName(String applicationName) {this.applicationName = applicationName;}

    public String getApplicationPassword() {return applicationPassword;}

    public void setApplicationPassword(String applicationPassword) {this.applicationPassword = applicationPassword;}

    public String getCrowdUrl() {return crowdUrl;}

    public void setCrowdUrl(String crowdUrl) {this.crowdUrl = crowdUrl;}

    /**
     * Reads the selection from crowdAuth and returns a new list, or an empty list when no resync
     * list is set.
     */
    public List<String> getSyncGroups() {
        return crowdAuth.isSetResyncGroupsList() ? new ArrayList<String>(ConfigUtil.getGroupNames(crowdAuth.getResyncGroupsList())) : Collections.<String>emptyList();
    }

    public void setSyncGroups(List<String> syncGroups) {this.syncGroups = syncGroups;}

    /**
     * Returns the loaded groups not yet selected; for example, groups a, b, c with b selected
     * gives a, c.
     */
    public List<String> getGroups() {
        List<String> remaining = new ArrayList<String>(groups);
        remaining.removeAll(getSyncGroups());
        return remaining;
    }

    public ConfigDocument.Config getCfg() {return AppConfig.getsConfig().getConfig();}

    public boolean isLoadedGroups() {return loadedGroups;}

    public boolean isProblemLoadingGroups() {return problemLoadingGroups;}

    public String getGroupLoadingProblem() {return groupLoadingProblem;}

    public String doDefault() throws Exception {
        readCfg(true);
        return SUCCESS;
    }

    /**
     * The saved resync list is copied into the working copy first, so saving the server settings
     * here does not drop the chosen groups.
     */
    public String fetchGroups() throws Exception {
        // restore the previously saved resync group list
        final SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd() && sec.getCrowd().isSetResyncGroupsList()) {
            crowdAuth.setResyncGroupsList(sec.getCrowd().getResyncGroupsList());
        }

        copyServerSettingsToCfg();
        saveCfgAndReloadUserManager();
        loadGroups();
        return SUCCESS;
    }

    /**
     * readCfg(false) starts from the saved section, so only the resync groups change and the typed
     * server fields are not applied.
     */
    public String execute() throws Exception {
        readCfg(false);
        copySyncGroupsToCfg();
        saveCfgAndReloadUserManager();
        return SUCCESS;
    }
}
