/*
 * Admin form for the Crowd authentication section: doDefault reads it for display, fetchGroups
 * saves the server settings and loads external group names, and execute saves the chosen resync
 * groups. The application name, password and server URL are not separate config values but keys
 * inside crowdAuth's properties text, so readCfg parses them out and copyServerSettingsToCfg
 * writes them back. groups holds every external group name and syncGroups the submitted selection;
 * getGroups shows those not yet selected. Each writing path ends in saveCfgAndReloadUserManager,
 * which records failures as action errors instead of throwing.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CrowdAuthConfigType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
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

    /**
     * inject the server's RootConfig bean
     */
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    private static final String EXAMPLE_APP_NAME = "fisheye";
    private static final String EXAMPLE_CROWD_URL = "http://localhost:8095/crowd/services/";
    private static final String EXAMPLE_JIRA_URL = "http://localhost:8080/";
    /**
     * Starting properties text when no Crowd section exists; it uses the same three keys that
     * readCfg parses.
     */
    private static final String EXAMPLE_CROWD_PROPERTIES = ""
            + "application.name=fisheye" + "\n"
            + "application.password=password" + "\n"
            + "crowd.server.url=" + EXAMPLE_CROWD_URL;

    /**
     * Detached new instance; readCfg replaces it with the config's own object when a Crowd section
     * exists, and edits then act on the config directly.
     */
    private CrowdAuthConfigType crowdAuth = CrowdAuthConfigType.Factory.newInstance();

    private String applicationName;
    private String applicationPassword;
    private String crowdUrl;

    private List<String> syncGroups = new ArrayList<String>();
    private List<String> groups = new ArrayList<String>();

    /**
     * loadedGroups is set only by a successful fetch; the two fields below describe a failed one
     * or why no groups are shown.
     */
    private boolean loadedGroups;
    private boolean problemLoadingGroups;
    private String groupLoadingProblem;

    @Resource
    private UserManager userManager;

    /**
     * On DbException the group list becomes empty and a message is built from the exception's
     * cause chain.
     */
    private void loadGroups() {
        try {
            groups = userManager.getExternalGroupNames();
            loadedGroups = true;
        } catch (DbException e) {
            problemLoadingGroups = true;
            groups = Collections.emptyList();

            Logs.APP_LOG.debug(e.getMessage(), e);
            // create a problem message - but only add messages we haven't seen already
            StringBuilder probMsg = new StringBuilder(e.getMessage());
            // The seen set stops the walk if the cause chain loops back on itself.
            Set<Throwable> seen = new HashSet<Throwable>();
            seen.add(e);
            for (Throwable t = e.getCause(); t != null && !seen.contains(t); t = t.getCause()) {
                seen.add(t);
                // Skips messages already included: "connect failed" caused by "timeout", itself
                // caused by "timeout", gives "connect failed: timeout".
                if (t.getMessage() != null && probMsg.indexOf(t.getMessage()) == -1) {
                    probMsg.append(": ").append(t.getMessage());
                }
            }
            groupLoadingProblem = probMsg.toString();
        }
    }

    private void readCfg(boolean loadGroups) {
        SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd()) {
            crowdAuth = sec.getCrowd();
            if (loadGroups) loadGroups();
        } else {
            // Defaults go onto the detached instance; groupLoadingProblem explains why the group
            // list is empty.
            crowdAuth.setAutoAdd(true);
            crowdAuth.setCrowdProperties(EXAMPLE_CROWD_PROPERTIES);
            groups = Collections.emptyList();
            groupLoadingProblem = "Crowd has not been configured";
        }
        // Parsed from whichever crowdAuth is now in place, so with no Crowd section the form
        // fields show the example values.
        final Properties p = PropertiesUtil.loadFromString(crowdAuth.getCrowdProperties());
        applicationName = p.getProperty("application.name");
        applicationPassword = p.getProperty("application.password");
        crowdUrl = p.getProperty("crowd.server.url");
    }

    /**
     * Starts from the saved properties so other keys in them are kept, and overwrites only the
     * three form values. A null or empty password removes the password key.
     */
    private void copyServerSettingsToCfg() {
        Properties props;
        SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd() && sec.getCrowd().getCrowdProperties() != null) {
            props = PropertiesUtil.loadFromString(sec.getCrowd().getCrowdProperties());
        } else {
            props = new Properties();
        }
        // applicationName and crowdUrl must be non-null here, because Properties rejects null
        // values.
        props.setProperty("application.name", applicationName);
        if (!StringUtil.nullOrEmpty(applicationPassword)) props.setProperty("application.password", applicationPassword);
        else props.remove("application.password");
        props.setProperty("crowd.server.url", crowdUrl);
        crowdAuth.setCrowdProperties(PropertiesUtil.saveToString(props));

        // When crowdAuth is marked as a JIRA instance, SSO is forced off.
        if (crowdAuth.getJiraInstance()) crowdAuth.setSsoEnabled(false);
    }

    /**
     * Reuses the existing group list element if there is one, otherwise creates and attaches one;
     * in both cases the group array is replaced by syncGroups.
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
     * Attaches crowdAuth to the config, then saves and reloads. Each failure becomes an action
     * error and is logged, and the reload still runs after a failed save.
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

    public String getExampleAppName() {
        return EXAMPLE_APP_NAME;
    }

    public String getExampleCrowdUrl() {
        return EXAMPLE_CROWD_URL;
    }

    public String getExampleJiraUrl() {
        return EXAMPLE_JIRA_URL;
    }

    public CrowdAuthConfigType getCrowdAuth() {
        return crowdAuth;
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }
    
    public String getApplicationPassword() {
        return applicationPassword;
    }
    
    public void setApplicationPassword(final String applicationPassword) {
        this.applicationPassword = applicationPassword;
    }
    
    public String getCrowdUrl() {
        return crowdUrl;
    }
    
    public void setCrowdUrl(final String crowdUrl) {
        this.crowdUrl = crowdUrl;
    }

    public List<String> getSyncGroups() {
        // Reads the selection from crowdAuth, not from the syncGroups field, so it reflects the
        // config rather than unsaved form input.
        return (crowdAuth.isSetResyncGroupsList()) ? new ArrayList<String>(ConfigUtil.getGroupNames(crowdAuth.getResyncGroupsList())) : Collections.<String>emptyList();
    }

    public void setSyncGroups(List<String> syncGroups) {
        this.syncGroups = syncGroups;
    }

    public List<String> getGroups() {
        // Works on a copy so groups is untouched; for example groups [a, b, c] with synced [b]
        // gives [a, c].
        List<String> remaining = new ArrayList<String>(groups);
        remaining.removeAll(getSyncGroups());
        return remaining;
    }

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this,effectiveUserProvider,rootConfig);
    }

    public boolean isLoadedGroups() {
        return loadedGroups;
    }

    public boolean isProblemLoadingGroups() {
        return problemLoadingGroups;
    }

    public String getGroupLoadingProblem() {
        return groupLoadingProblem;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        // Group names are loaded only when a Crowd section exists.
        readCfg(true);
        return SUCCESS;
    }
    

    /**
     * fetchGroups does not call readCfg, so crowdAuth holds only what the form bound onto it. The
     * saved resync list is copied across first so that setCrowd does not drop the existing
     * selection.
     */
    public String fetchGroups() throws Exception {
        //make sure crowdAuth and cfg are in sync for this call
        final SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCrowd() && sec.getCrowd().isSetResyncGroupsList()) {
            crowdAuth.setResyncGroupsList(sec.getCrowd().getResyncGroupsList());
        }

        copyServerSettingsToCfg();
        saveCfgAndReloadUserManager();
        loadGroups();
        return SUCCESS;
    }

    @Override
    public String execute() throws Exception {
        // readCfg makes crowdAuth the config's own Crowd object, so only the resync groups change
        // here and the server settings are not rewritten. Group names are not loaded on this path.
        readCfg(false);
        copySyncGroupsToCfg();
        saveCfgAndReloadUserManager();
        return SUCCESS;
    }

}
