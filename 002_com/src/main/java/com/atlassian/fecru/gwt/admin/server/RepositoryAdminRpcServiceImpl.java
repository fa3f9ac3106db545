/*
 * Serves the admin RPC calls that manage repositories: it lists them with their live status,
 * starts, stops, restarts, enables, disables, deletes, creates and updates them, triggers
 * reindexing, tests connections and edits the default repository options. Each public call
 * converts between client DTOs and server data types through the builder classes, runs the
 * validator arrays built in the constructor, and hands the work to repoAdminService, while
 * repositoryManager supplies live status, configuration and the set of existing names. Lifecycle
 * calls check existence first, then the enabled flag, then the current state, and throw before
 * anything changes. SSH key pairs made by generateSSHKey are kept in the HTTP session under a
 * random id, which later create, update and test calls read back when the submitted authentication
 * names that id.
 */
package com.atlassian.fecru.gwt.admin.server;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.gwt.admin.client.RepositoryAdminRpcService;
import com.atlassian.fecru.gwt.admin.server.repositories.CvsRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.ExternalAuthSettingsServerHelper;
import com.atlassian.fecru.gwt.admin.server.repositories.GitRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.MercurialRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.ObsoleteRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.PerforceRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.SvnRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.UpdateOptionsServerHelper;
import com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation.AdvancedLinkerServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation.SimpleLinkerServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.AddRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.CvsRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.GitRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.MercurialRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.PerforceRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.RepositoryOptionsServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.ServerValidationUtils;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.SvnRepositoryServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.validation.UpdateOptionsServerValidator;
import com.atlassian.fecru.gwt.admin.shared.AuthorizationException;
import com.atlassian.fecru.gwt.admin.shared.InvalidRepositoryStateException;
import com.atlassian.fecru.gwt.admin.shared.NoSuchRepositoryException;
import com.atlassian.fecru.gwt.admin.shared.OperationFailureException;
import com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle;
import com.atlassian.fecru.gwt.admin.shared.auth.GwtSshKey;
import com.atlassian.fecru.gwt.admin.shared.repositories.AbstractLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.ActivityLog;
import com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.AllowProcessSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.AuthenticationOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob;
import com.atlassian.fecru.gwt.admin.shared.repositories.CvsRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.FullRepositoryInfo;
import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.LinkersSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.MercurialRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.ObsoleteRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerRepositoryOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerforceRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoriesSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryCharsets;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryConnectionTest;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryIndexingDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryInitData;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryKind;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOperationalSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositorySummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryUpdate;
import com.atlassian.fecru.gwt.admin.shared.repositories.ScmPlugin;
import com.atlassian.fecru.gwt.admin.shared.repositories.ScmPluginRepositorySummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnPathDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnSymbolicRules;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
import com.atlassian.fecru.gwt.admin.shared.repositories.UpdateOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation.AdvancedLinkerClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation.SimpleLinkerClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.CvsRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.FieldValidationConstants;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.GitRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.MercurialRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.PerforceRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.RepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.SvnRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationException;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidatorChain;
import com.atlassian.fecru.gwt.webitems.client.WebItem;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.fisheye.repomgmt.utils.ManagedRepositoryUtils;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.ObsoleteRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.data.RepositoryUpdateResult;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.impl.DefaultDvcsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.CvsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.P4RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.SvnRepositoryIndexer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ScmConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.UrlUtils;
import com.evbevex.fisheye.web.admin.actions.HtmlTesterLayout;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.webfragments.WebFragmentDataFactory;
import com.evbevex.fisheye.web.webfragments.WebItemData;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;
import org.apache.log4j.WriterAppender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.globToClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.pathToClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toAdvancedLinkersClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toAdvancedLinkersServerType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCaseAwareGlobs;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCaseAwarePathGlobsServerType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCaseAwarePaths;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCaseAwarePathsServerType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCommitMessageSyntaxServerType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toCommitMessageSyntaxSettingsClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toGroups;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toGroupsSecuritiesClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toHiddenDirsClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toSimpleLinkersClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toSimpleLinkersServerType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toTarballSettingsClientType;
import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.toTarballSettingsServerType;

@Component("RepositoryAdminRpcService")
public class RepositoryAdminRpcServiceImpl implements RepositoryAdminRpcService, AdminService {

    /**
     * How long performFullReindex waits for a running repository to stop: 20000 ms, which is 20
     * seconds. The reindex is started whether or not the stop finished within this time.
     */
    private static final int STOP_RUNNING_TIMEOUT_MS = 20000;
    /**
     * How long restartRepository waits for the stop to finish: 5000 ms. If the repository is not
     * STOPPED by then, the restart is abandoned with an OperationFailureException and start is
     * never called.
     */
    private static final long RESTART_WAIT_TIMEOUT = 5000L;
    /**
     * Matched with matches(), so the whole name must fit. Because group 1 is reluctant but must
     * still reach a trailing "_digits" at the end, the split lands on the last underscore that is
     * followed only by digits: "cee_1" gives ("cee", "1"), "a_1_2" gives ("a_1", "2"), and "a_b"
     * does not match at all.
     */
    private static final Pattern FORKNAME_PATTERN = Pattern.compile("(.+?)_(\\d+)");
    /**
     * Orders repository summaries by name, ignoring case. Lowercasing with Locale.US keeps the
     * order the same whatever the server's default locale is, so a locale with special casing
     * rules, such as Turkish dotted and dotless i, cannot reorder names.
     */
    private static final Comparator<RepositorySummary> REPO_NAME_COMPARATOR = new Comparator<RepositorySummary>() {
        @Override
        public int compare(RepositorySummary o1, RepositorySummary o2) {
            return o1.getName().toLowerCase(Locale.US).compareTo(o2.getName().toLowerCase(Locale.US));
        }
    };
    /**
     * Orders SCM plugins by how many repositories they expose, most first, with ties broken by
     * case-insensitive name. A plugin with 3 repositories sorts before one with 1, and two plugins
     * with 2 each are sorted alphabetically.
     */
    private static final Comparator<ScmPlugin> SCM_MODULE_COMPARATOR = new Comparator<ScmPlugin>() {
        @Override
        public int compare(ScmPlugin o1, ScmPlugin o2) {
            // The operands are swapped (o2 compared to o1) so the count order is descending rather
            // than ascending.
            int comparison = Integer.valueOf(o2.getRepositories().size()).compareTo(Integer.valueOf(o1.getRepositories().size()));

            if (comparison == 0)
            {
                // plugins with the same number of repositories are compared by name
                comparison = o1.getName().toLowerCase(Locale.US).compareTo(o2.getName().toLowerCase(Locale.US));
            }

            return comparison;
        }
    };

    private final RepositoryManager repositoryManager;
    private final RootConfig rootConfig;
    private final Configuration configuration;
    private final AdminRequestTracker adminRequestTracker;
    private final RepositoryAdminService repoAdminService;
    private final SCMModuleManager moduleManager;
    private final SshKeyManager sshKeyManager;
    private final FieldValidationConstants validationConstants;
    /**
     * Validator arrays are typed as generic arrays, which is why the constructor fills them
     * through raw Validator[] creation. The add array holds the same validators as the update
     * array plus AddRepositoryServerValidator, the only one given repoAdminService.
     */
    private final Validator<RepositoryDetails>[] addRepositoryValidators;
    private final Validator<RepositoryDetails>[] updateRepositoryValidators;

    @Autowired
    public RepositoryAdminRpcServiceImpl(RootConfig rootConfig, AdminRequestTracker adminRequestTracker,
                                         RepositoryAdminService repoAdminService, Configuration configuration,
                                         SCMModuleManager moduleManager, SshKeyManager sshKeyManager,
                                         RepositoryManager repositoryManager) {
        this.rootConfig = rootConfig;
        this.configuration = configuration;
        this.adminRequestTracker = adminRequestTracker;
        this.repoAdminService = repoAdminService;
        this.moduleManager = moduleManager;
        this.sshKeyManager = sshKeyManager;
        this.repositoryManager = repositoryManager;
        // One set of field constants is created and shared by every client-side validator in both
        // arrays below.
        this.validationConstants = ServerFieldValidationConstants
                .newInstance();
        // Used by updateRepository: the generic and kind-specific client validators, then the
        // kind-specific server validators. The Git and Mercurial server validators receive
        // sshKeyManager.
        this.updateRepositoryValidators = new Validator[]{
                new RepositoryClientValidator(validationConstants),
                new CvsRepositoryClientValidator(validationConstants),
                new SvnRepositoryClientValidator(validationConstants),
                new GitRepositoryClientValidator(validationConstants),
                new MercurialRepositoryClientValidator(validationConstants),
                new PerforceRepositoryClientValidator(validationConstants),
                new CvsRepositoryServerValidator(),
                new SvnRepositoryServerValidator(),
                new GitRepositoryServerValidator(sshKeyManager),
                new PerforceRepositoryServerValidator(),
                new MercurialRepositoryServerValidator(sshKeyManager)
        };
        // Used by createRepository and validateNewRepository. It differs from the update array
        // only by AddRepositoryServerValidator, which sits between the client and the
        // kind-specific server validators.
        this.addRepositoryValidators = new Validator[]{
                new RepositoryClientValidator(validationConstants),
                new CvsRepositoryClientValidator(validationConstants),
                new SvnRepositoryClientValidator(validationConstants),
                new GitRepositoryClientValidator(validationConstants),
                new MercurialRepositoryClientValidator(validationConstants),
                new PerforceRepositoryClientValidator(validationConstants),
                new AddRepositoryServerValidator(repoAdminService),
                new CvsRepositoryServerValidator(),
                new SvnRepositoryServerValidator(),
                new GitRepositoryServerValidator(sshKeyManager),
                new PerforceRepositoryServerValidator(),
                new MercurialRepositoryServerValidator(sshKeyManager)
        };
    }

    /**
     * Builds the repository overview page: one summary per configured repository, sorted by name,
     * then one entry per SCM plugin module, sorted by repository count and name. Each repository
     * summary costs extra lookups for its operational state and web items.
     */
    @Override
    @AdminRPCMethod
    public RepositoriesSummary getRepositoriesSummary() throws AuthorizationException {
        final Set<RepositoryData> repos = repoAdminService.getRepositories();
        // Sized to the repository count, so the list never has to grow.
        final List<RepositorySummary> outRepos = new ArrayList<RepositorySummary>(repos.size());
        for (RepositoryData repo : repos) {
            // Each summary combines the lightweight details, the location text, the operational
            // summary and the web items. webItemsFor reads the current servlet request from
            // adminRequestTracker, so this call needs an active admin request.
            outRepos.add(new RepositorySummary(toRepDetails(repo), repo.getLocationDescription(), toRepoOperationalSummary(repo), webItemsFor(repo.getName())));
        }
        Collections.sort(outRepos, REPO_NAME_COMPARATOR);

        final List<ScmPlugin> modules = new LinkedList<ScmPlugin>();
        for (SCMModule scmModule : moduleManager.getModules()) {
            // Modules whose descriptor has no plugin key are left out of the plugin list.
            if (scmModule.getModuleDescriptor().getPluginKey() != null) {
                // The configure link is read from the plugin information parameter
                // "configure.url". Map.get gives null when that parameter is absent, so the
                // ScmPlugin may carry a null URL.
                modules.add(new ScmPlugin(scmModule.getName(), (String)scmModule.getModuleDescriptor().getPlugin().getPluginInformation().getParameters().get("configure.url"), listRepos(scmModule)));
            }
        }
        Collections.sort(modules, SCM_MODULE_COMPARATOR);

        return new RepositoriesSummary(outRepos, modules);
    }

    /**
     * Lightweight client details for the overview list: kind, name, description, managed flag and
     * parent. toRepoKind throws IllegalArgumentException for a type it does not map.
     */
    private RepositoryDetails toRepDetails(RepositoryData repository) {
        return new RepositoryDetails(toRepoKind(repository), repository.getName(), repository.getDescription(), repository.isManaged(), repository.getParent());
    }

    /**
     * Enabled repositories get the full summary, with state, message, error, last update age,
     * indexing details and recent activity. Disabled ones get only their state, which repoStateFor
     * reports as DISABLED. The obsolete flag is set on both.
     */
    private RepositoryOperationalSummary toRepoOperationalSummary(RepositoryData repo) {
        final boolean isEnabled = repoAdminService.isEnabled(repo.getName());

        final RepositoryOperationalSummary operationalSummary;
        // The detailed helpers all go to the live repository or its indexer, so they are reached
        // only when the repository is enabled.
        if (isEnabled) {
            operationalSummary = new RepositoryOperationalSummary(
                    repoStateFor(repo, isEnabled),
                    messageFor(repo),
                    errorMessageFor(repo),
                    lastIndexUpdate(repo),
                    indexingDetailsFor(repo),
                    recentActivityFor(repo));

        } else {
            operationalSummary = new RepositoryOperationalSummary(repoStateFor(repo, isEnabled));
        }
        
        operationalSummary.setObsolete(repo.isObsolete());

        return operationalSummary;
    }

    /**
     * Copies the live repository's recent activity into client ActivityLog objects, keeping
     * activity, start time and duration in the order getAllItems returns them. An empty activity
     * list gives an empty result.
     */
    private List<ActivityLog> recentActivityFor(RepositoryData repo) {
        final List<ActivityLog> recentActivity = new LinkedList<ActivityLog>();

        // Looks the repository up again by name in repositoryManager rather than using the
        // RepositoryData passed in.
        for (final com.evbevex.fisheye.rep.activity.ActivityLog log : repositoryManager.getRepository(repo.getName()).getStatus().getRecentActivities().getAllItems()) {
            recentActivity.add(new ActivityLog(log.getActivity(), log.getStartTime(), log.getDuration()));
        }

        return recentActivity;
    }

    /**
     * Starts a stopped repository. The checks run in a fixed order: the repository must exist
     * (NoSuchRepositoryException), be enabled, and currently be STOPPED (both
     * InvalidRepositoryStateException).
     */
    @Override
    @AdminRPCMethod
    public void startRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        // A running repository is refused with "Repository 'x' (currently running) must be stopped
        // before starting."
        ensureRepoInRightState(name, repoAdminService.getState(name), "starting", RepositoryState.STOPPED);
        try {
            repoAdminService.start(name);
        } catch (RepositoryConfigException e) {
            // The configuration failure is logged with its stack trace and sent back as text, for
            // example "Failed to start repository x: <cause message>".
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "start", e));
        }
    }

    /**
     * Stops a running repository. Only RUNNING repositories pass the state check, and the call
     * returns without waiting for the stop to finish.
     */
    @Override
    @AdminRPCMethod
    public void stopRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "stopping", RepositoryState.RUNNING);
        repoAdminService.stop(name);
    }

    /**
     * Restarts a running repository by stopping it, waiting up to RESTART_WAIT_TIMEOUT, and
     * starting it again. Existence, enabled flag and RUNNING state are checked first.
     */
    @Override
    @AdminRPCMethod
    public void restartRepository(String name) throws InvalidRepositoryStateException, AuthorizationException,
                                                 OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "restarting", RepositoryState.RUNNING);

        // stopAndWait reports the state reached when the wait ends. Any state other than STOPPED
        // aborts the restart, so start is never called on a repository that is still shutting
        // down.
        if (repoAdminService.stopAndWait(name, RESTART_WAIT_TIMEOUT) != RepositoryState.STOPPED) {
            throw new OperationFailureException("Repository took too long to stop, you may need to start it manually.");
        }

        try {
            repoAdminService.start(name);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "restart", e));
        }
    }

    /**
     * Turns the enabled flag on or off. The enabled-state check is passed !enable, so enabling
     * requires the repository to be disabled now and disabling requires it to be enabled now.
     * Asking for the state it is already in throws InvalidRepositoryStateException.
     */
    @Override
    @AdminRPCMethod
    public void enableRepository(String name, boolean enable) throws InvalidRepositoryStateException,
                                                                   AuthorizationException, OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, !enable);
        // Only disabling also requires the repository to be STOPPED. Enabling skips the state
        // check.
        if (!enable) {
            ensureRepoInRightState(name, repoAdminService.getState(name), "disabling", RepositoryState.STOPPED);
        }

        try {
            if (enable) {
                repoAdminService.enable(name);
            } else {
                repoAdminService.disable(name);
            }
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "enable", e));
        }
    }

    /**
     * Deletes a repository. An enabled repository must be STOPPED first, while a disabled one can
     * be deleted without any state check.
     */
    @Override
    @AdminRPCMethod
    public void deleteRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        if (repoAdminService.isEnabled(name)) {
            ensureRepoInRightState(name, repoAdminService.getState(name), "deleting", RepositoryState.STOPPED);
        }

        try {
            repoAdminService.delete(name);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "delete", e));
        }
    }

    @Override
    @AdminRPCMethod
    public boolean isManagedRepository(String name) throws NoSuchRepositoryException {
        ensureRepoExists(name);
        return repoAdminService.isManaged(name);
    }

    /**
     * Returns false when no managed-repository Configuration was injected, and otherwise whatever
     * the configuration reports about its own validity.
     */
    @Override
    @AdminRPCMethod
    public boolean isManagedRepositoriesConfigured() {
        return configuration != null && configuration.isValid();
    }

    @Override
    @AdminRPCMethod
    public RepositoryInitData getRepositoryInitData() throws AuthorizationException {
        // The init data carries only the charset information.
        final RepositoryInitData data = new RepositoryInitData();
        data.setCharsets(getRepositoryCharsets());
        return data;
    }

    /**
     * Offers every charset name known to the running JVM (Charset.availableCharsets keys, sorted
     * by name), along with the default encodings used for CVS, SVN and Perforce repositories.
     */
    @Override
    @AdminRPCMethod
    public RepositoryCharsets getRepositoryCharsets() throws AuthorizationException {
        return new RepositoryCharsets(Charset.availableCharsets().keySet(),
                CvsScmConfig.DEFAULT_CVS_ENCODING.name(),
                SvnConstants.DEFAULT_SVN_ENCODING.name(),
                P4ScmConfig.DEFAULT_ENCODING);
    }

    /**
     * Reports which external authentication is configured, checking in the fixed order LDAP, host,
     * custom and returning the first one set. Returns null when there is no security section or
     * none of the three is set. toPerRepoOptions passes this on to the client.
     */
    protected PerRepositoryOptions.AuthAvailable getAuthAvailable() {
        if (rootConfig.getConfig().isSetSecurity()) {
            if (rootConfig.getConfig().getSecurity().isSetLdap()) {
                return PerRepositoryOptions.AuthAvailable.LDAP;
            } else if (rootConfig.getConfig().getSecurity().isSetHostAuth()) {
                return PerRepositoryOptions.AuthAvailable.HOST;
            } else if (rootConfig.getConfig().getSecurity().isSetCustom()) {
                return PerRepositoryOptions.AuthAvailable.CUSTOM;
            }
        }
        return null;
    }

    /**
     * Lets testRepositoryConnection capture the log output around any test body.
     */
    private interface ConnectionTester {
        void test() throws Exception;
    }

    /**
     * Base for the per-kind actions chosen by RepositoryKind.Mapper. Both methods throw
     * UnsupportedOperationException, so the create path overrides only create, the update path
     * overrides only update, and calling the other method on either fails.
     */
    private static abstract class RepoAction {
        public void create() throws RepositoryConfigException {
            throw new UnsupportedOperationException("Not implemented");
        }

        public RepositoryUpdateResult update() throws RepositoryConfigException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Fills in the key material for a generated SSH key. When the authentication names a key id,
     * the public and private keys are replaced by the values stored in the session under that id.
     * An unknown id yields two nulls from HttpSession.getAttribute, and an empty or null key name
     * leaves the data untouched.
     */
    private void updateAuthenticationDataFromHttpSession(AuthenticationData authData) {
        if (StringUtils.isNotEmpty(authData.getKeyName())) {
            final Pair<String, String> keypair = loadKeyFromSession(authData.getKeyName());
            authData.setPublicKey(keypair.getFirst());
            authData.setPrivateKey(keypair.getSecond());
        }
    }

    /**
     * Creates a repository in two stages. The configuration is written through the per-kind
     * action, then the repository is optionally enabled and started, and managed repositories have
     * polling turned off. The two stages have separate try blocks, so a failure in the second
     * leaves the repository created.
     */
    @Override
    @AdminRPCMethod
    public void createRepository(final RepositoryDetails details, boolean enableImmediately, boolean managed)
            throws AuthorizationException, OperationFailureException, ValidationException {
        // Runs every add validator and throws ValidationException if any messages come back,
        // before anything is written.
        ValidatorChain.validateAndThrowIfNotEmpty(details, addRepositoryValidators);
        
        try {
            // The kind picks exactly one Mapper method. Each action casts details to the subclass
            // for that kind, so the call depends on the client sending the details class that
            // matches its kind.
            final RepoAction action = details.getKind().map(new RepositoryKind.Mapper<RepoAction>() {
                @Override
                public RepoAction forCvs() {
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
            				repoAdminService.create(new CvsRepositoryDetailsServerBuilder().toServerType((CvsRepositoryDetails) details));
            			}
            		};
            	}

                @Override
                public RepoAction forGit() {
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
                            // Git and Mercurial authentication may refer to a key pair generated
                            // earlier in this session, so the keys are copied in from the session
                            // before the data is saved.
                            GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().toServerType((GitRepositoryDetails) details);
                            updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                            repoAdminService.create(gitRepData);
                        }
            		};
            	}

                @Override
                public RepoAction forSubversion() {
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
                            repoAdminService.create(new SvnRepositoryDetailsServerBuilder().toServerType((SvnRepositoryDetails) details));
                        }
                    };
            	}

                @Override
                public RepoAction forPerforce() {
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
                            repoAdminService.create(new PerforceRepositoryDetailsServerBuilder().toServerType((PerforceRepositoryDetails) details));
                        }
                    };
            	}

                @Override
                public RepoAction forDisabled() {
                    // The disabled kind creates nothing, so no RepositoryConfigException can arise
                    // and the flow goes on to the enable step.
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
            				// not supported
            			}
            		};
            	}

                @Override
                public RepoAction forMercurial() {
                    return new RepoAction() {
                        @Override
                        public void create() throws RepositoryConfigException {
                            HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder().toServerType((MercurialRepositoryDetails) details);
                            updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                            repoAdminService.create(hgRepData);
                        }
            		};
            	}
            });
            
            action.create();
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "create", e));
        }

        // Catches every Exception, including runtime ones, and reports it as a failure to enable
        // or start the new repository. The repository created above stays in place.
        try {
            // Enabling is skipped when the repository is already enabled, and in that case start
            // is skipped as well. When it is enabled here, it is started straight after.
            if (enableImmediately && !repoAdminService.isEnabled(details.getName())) {
                repoAdminService.enable(details.getName());
                repoAdminService.start(details.getName());
            }
            if (managed) {
                // managed repositories are not polled
                repoAdminService.disablePolling(details.getName());
            }
        } catch (Exception e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "enable or start new", e));
        }
    }

    /**
     * Runs the same validators as createRepository but returns the messages instead of throwing,
     * so the client can show problems before submitting.
     */
    @Override
    @AdminRPCMethod
    public ValidationMessages validateNewRepository(RepositoryDetails details) throws AuthorizationException {
    	return ValidatorChain.validate(details, addRepositoryValidators);
    }

    /**
     * Shows how SVN symbolic rules classify a sample path: its container id, logical path and
     * logical tail. No rules are applied, and the matcher gets null, when auto rules are off and
     * no custom rules are given.
     */
    @Override
    @AdminRPCMethod
    public SvnPathDetails analyseSvnPath(String testPath, boolean useAutoRules, SvnSymbolicRules customRules) throws AuthorizationException, OperationFailureException {
        SvnSymbolicType svnSymbolic = null;
        if (useAutoRules || customRules != null) {
            svnSymbolic = SvnSymbolicType.Factory.newInstance();
            svnSymbolic.setAutoRules(useAutoRules);
            if (customRules != null) {
                // Custom rules are copied in the order trunk, branch, tag, each into a newly added
                // element of the matching list. copy sets regex, name and logical on each.
                for (SymbolicRule rule : customRules.getTrunkRules()) {
                    copy(rule, svnSymbolic.addNewTrunk());
                }
                for (SymbolicRule rule : customRules.getBranchRules()) {
                    copy(rule, svnSymbolic.addNewBranch());
                }
                for (SymbolicRule rule : customRules.getTagRules()) {
                    copy(rule, svnSymbolic.addNewTag());
                }
            }
        }

        try {
            SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher(svnSymbolic);
            Path path = new Path(testPath);
            SvnPathDetails pathDetails = new SvnPathDetails();
            pathDetails.setContainerId(matcher.getContainerId(path));
            Path logical = matcher.getLogicalPath(path);
            // A path the rules do not map gets the text "No Logical Path" and an empty tail
            // instead of null values.
            if (logical == null) {
                pathDetails.setLogicalPath("No Logical Path");
                pathDetails.setLogicalTail("");
            } else  {
                pathDetails.setLogicalPath(matcher.getLogicalPath(path).getPath());
                pathDetails.setLogicalTail(matcher.getLogicalTail(path).getPath());
            }
            return pathDetails;
        } catch (ConfigException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Gathers everything the repository edit screen needs in one call: the kind-specific details
     * with their authentication options, the per-repository options, the update options, the
     * global defaults, the operational summary, the web items and the clone URL. Database and
     * key-file I/O errors become OperationFailureException.
     */
    @Override
    @AdminRPCMethod
    public FullRepositoryInfo getFullRepositoryInfo(String name) throws AuthorizationException, OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        try {
            RepositoryData repo = repoAdminService.getRepositoryData(name);

            return new FullRepositoryInfo(toRepoDetails(name, repo), toPerRepoOptions(repo), toUpdateOptions(name), getRepositoryDefaults(),
                    toRepoOperationalSummary(repo), webItemsFor(name), getCloneUrl(repo));
        } catch (DbException e) {
            throw new OperationFailureException(e);
        } catch (IOException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Reads the update options from the type-specific configuration of the live repository.
     */
    private UpdateOptions toUpdateOptions(String name) {
        return UpdateOptionsServerHelper.getUpdateOptions(repositoryManager.getRepository(name).getCfg().getRepositoryTypeConfig());
    }

    @Override
    @AdminRPCMethod
    public RepositoryOperationalSummary getRepositoryOperationalSummary(String name) throws AuthorizationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        return toRepoOperationalSummary(repoAdminService.getRepositoryData(name));
    }

    /**
     * Converts the stored default options into the client RepositoryOptions. The linker lists are
     * grouped into LinkersSettings, and read and write groups are merged into one group-permission
     * list.
     */
    @Override
    @AdminRPCMethod
    public RepositoryOptions getRepositoryDefaults() throws AuthorizationException, OperationFailureException {
        try {
            final DefaultRepositoryOptions defaultOptions = repoAdminService.getDefaultOptions();
            return new RepositoryOptions(
                    new LinkersSettings(toSimpleLinkersClientType(defaultOptions.getSimpleLinkers()),
                            toAdvancedLinkersClientType(defaultOptions.getAdvancedLinkers())),
                    defaultOptions.isAllowAnon(), 
                    defaultOptions.isAllowAnonWrite(), 
                    defaultOptions.isAllowLoggedUsers(), 
                    defaultOptions.isAllowLoggedUsersWrite(),
                    toGroupsSecuritiesClientType(defaultOptions.getRequiredGroups(), defaultOptions.getRequiredWriteGroups()), 
                    new AllowProcessSettings(pathToClientType(defaultOptions.getAllowIncludes()),
                            globToClientType(defaultOptions.getAllowExcludes())),
                    toHiddenDirsClientType(defaultOptions.getHiddenDirectories()),
                    toTarballSettingsClientType(defaultOptions.getTarballSettings()),
                    toCommitMessageSyntaxSettingsClientType(defaultOptions.getCommitMessageSyntaxSettings()),
                    defaultOptions.isChangesetDiscussionsEnabled(),
                    defaultOptions.isWatchesEnabled(),
                    defaultOptions.getMaxIndexableSize());
        } catch (DbException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Saves the global defaults. The options are validated with the "repositoryDefaults." field
     * prefix, then the stored defaults are read, overwritten field by field and saved back.
     */
    @Override
    @AdminRPCMethod
    public void setRepositoryDefaults(RepositoryOptions defaults) throws AuthorizationException, OperationFailureException, ValidationException {
        Validator.Utils.validateAndThrowIfNonEmpty(defaults, new RepositoryOptionsServerValidator("repositoryDefaults."));

        try {
            // Starting from the stored defaults means any field not set below, such as the
            // properties map, keeps its saved value.
            final DefaultRepositoryOptions defaultOptions = repoAdminService.getDefaultOptions();
            defaultOptions.setSimpleLinkers(toSimpleLinkersServerType(defaults.getLinkersSettings().getSimpleLinkers()));
            defaultOptions.setAdvancedLinkers(toAdvancedLinkersServerType(defaults.getLinkersSettings().getAdvancedLinkers()));
            defaultOptions.setAllowAnon(defaults.isAllowAnonymousAccess());
            defaultOptions.setAllowAnonWrite(defaults.isAllowAnonymousWriteAccess());
            defaultOptions.setAllowLoggedUsers(defaults.isAllowLoggedUsersAccess());
            defaultOptions.setAllowLoggedUsersWrite(defaults.isAllowLoggedUsersWriteAccess());
            // The single client group-permission list is split twice, once for READ groups and
            // once for WRITE groups.
            defaultOptions.setRequiredGroups(toGroups(defaults.getGroupPermissions(), RepositoryOptionsServerBuilder.Access.READ));
            defaultOptions.setRequiredWriteGroups(toGroups(defaults.getGroupPermissions(), RepositoryOptionsServerBuilder.Access.WRITE));
            defaultOptions.setAllowIncludes(toCaseAwarePathsServerType(defaults.getAllowProcessSettings().getIncludes()));
            defaultOptions.setAllowExcludes(toCaseAwarePathGlobsServerType(defaults.getAllowProcessSettings().getExcludes()));
            defaultOptions.setHiddenDirectories(toCaseAwarePathsServerType(defaults.getHiddenDirsSettings().getDirs()));
            defaultOptions.setTarballSettings(toTarballSettingsServerType(defaults.getTarballsSettings()));
            defaultOptions.setCommitMessageSyntaxSettings(toCommitMessageSyntaxServerType(defaults.getCommitMessageSyntaxSettings()));
            defaultOptions.setChangesetDiscussionsEnabled(defaults.isAllowChangesetDiscussion());
            defaultOptions.setWatchesEnabled(defaults.isWatchersEnabled());
            defaultOptions.setMaxIndexableSize(defaults.getMaxIndexableSize());
            Map<String, String> currentProperties = defaultOptions.getProperties();
            defaultOptions.setProperties(currentProperties);
            repoAdminService.setDefaultOptions(defaultOptions);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Checks one linker with its client and server validators and returns the messages without
     * throwing. Anything that is not a SimpleLinker is cast to AdvancedLinker. The empty prefix
     * makes the field names come back unprefixed.
     */
    @Override
    @AdminRPCMethod
    public ValidationMessages validateLinker(AbstractLinker linker) throws AuthorizationException {
        if (linker instanceof SimpleLinker) {
            return ValidatorChain.validate((SimpleLinker) linker,
                    new SimpleLinkerClientValidator(""),
                    new SimpleLinkerServerValidator());

        } else {
            return ValidatorChain.validate((AdvancedLinker) linker,
                    new AdvancedLinkerClientValidator(""),
                    new AdvancedLinkerServerValidator());
        }
    }

    /**
     * Checks a single glob, reporting problems under the field "pattern" with the given message,
     * into a fresh ValidationMessages.
     */
    @Override
    @AdminRPCMethod
    public ValidationMessages validateGlob(CaseAwarePathGlob glob) throws AuthorizationException {
        return ServerValidationUtils
                .validateGlob(glob.getGlob(), "pattern", "You must enter a pattern", new ValidationMessages());
    }

    /**
     * Starts incremental indexing for an existing repository. There are no enabled or state checks
     * here.
     */
    @Override
    @AdminRPCMethod
    public void performIncrementalIndex(String name) throws AuthorizationException,
	    														OperationFailureException, InvalidRepositoryStateException,
	    														ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        // A thread-scoped Disposer instance is pushed for the indexer call. The pop in finally
        // keeps the push/pop pairs balanced even when the indexer throws.
        Disposer.pushThreadInstance();
        try {
            repoAdminService.getIndexer(name).startIncrementalIndexing();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Starts the line-count reindex for an existing repository. Like incremental indexing, it has
     * no enabled or state checks and wraps the call in a Disposer push/pop pair.
     */
    @Override
    @AdminRPCMethod
    public void performLineCountReindex(String name) throws AuthorizationException,
                                                            OperationFailureException, InvalidRepositoryStateException,
                                                            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        Disposer.pushThreadInstance();
        try {
            repoAdminService.getIndexer(name).startLineCountReindexing();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * The single-argument form never asks for a reclone.
     */
    @Override
    @AdminRPCMethod
    public void performFullReindex(final String name) throws AuthorizationException,
	    														OperationFailureException, InvalidRepositoryStateException,
	    														ValidationException, NoSuchRepositoryException {
        performFullReindex(name, false);
    }

    /**
     * Starts a full reindex. A running repository is stopped first, waiting up to
     * STOP_RUNNING_TIMEOUT_MS. reclone only takes effect for indexers of type
     * DefaultDvcsRepositoryIndexer.
     */
    @Override
    @AdminRPCMethod
    public void performFullReindex(final String name, final boolean reclone) throws AuthorizationException,
                                                            OperationFailureException, InvalidRepositoryStateException,
                                                            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        Disposer.pushThreadInstance();
        try {
            boolean wasRunning = repoAdminService.getState(name) == RepositoryState.RUNNING;
            if (wasRunning) {
                // stop a running repository before reindexing
                if (repoAdminService.stopAndWait(name, STOP_RUNNING_TIMEOUT_MS) != RepositoryState.STOPPED) {
                    // the full reindex is started even if the repository could not be stopped in time
                }
            }
            try {
                final RepositoryIndexer indexer = repoAdminService.getIndexer(name);
                // Only DefaultDvcsRepositoryIndexer accepts the reclone flag. Every other indexer
                // gets the plain full reindex and the flag is ignored.
                if (indexer instanceof DefaultDvcsRepositoryIndexer) {
                    ((DefaultDvcsRepositoryIndexer) indexer).startFullReindexing(reclone);
                } else {
                    indexer.startFullReindexing();
                }
            } catch (RepositoryConfigException e) {
                // Configuration errors are logged and reported as "Failed to start a full reindex
                // on repository <name>: <cause>".
                throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "start a full reindex on", e));
            }
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Requests the reindex from the live repository in repositoryManager rather than from the
     * indexer, with the same Disposer push/pop around the call.
     */
    @Override
    @AdminRPCMethod
    public void performCrucibleReindex(String name) throws AuthorizationException, OperationFailureException,
                                                       InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        Disposer.pushThreadInstance();
        try {
            repositoryManager.getRepository(name).requestCrucibleReindex();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Starts a CVS full scan. ensureRepoIsA runs before the cast to CvsRepositoryIndexer, so a
     * repository of another kind fails with NoSuchRepositoryException instead of a
     * ClassCastException.
     */
    @Override
    @AdminRPCMethod
    public void performCvsFullScan(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoIsA(name, RepositoryKind.CVS);
        Disposer.pushThreadInstance();
        try {
            final CvsRepositoryIndexer indexer = (CvsRepositoryIndexer) repoAdminService.getIndexer(name);
            indexer.startFullScan();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Reindexes SVN revision properties over a revision range. The repository must be enabled,
     * RUNNING and of kind SUBVERSION. The range is passed to the indexer unchanged, with no
     * ordering check here.
     */
    @Override
    @AdminRPCMethod
    public void performSvnRevisionPropReindex(String name, long fromRevision, long toRevision)
            throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException,
            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "reindex SVN revision properties",
                               RepositoryState.RUNNING);
        ensureRepoIsA(name, RepositoryKind.SUBVERSION);
        Disposer.pushThreadInstance();
        try {
            final SvnRepositoryIndexer indexer = (SvnRepositoryIndexer) repoAdminService.getIndexer(name);
            indexer.startRevisionPropertiesReindexing(fromRevision, toRevision);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Reindexes Perforce changelists over a range. It uses the same enabled, RUNNING and kind
     * checks as the SVN property reindex, with kind PERFORCE guarding the cast to
     * P4RepositoryIndexer.
     */
    @Override
    @AdminRPCMethod
    public void performPerforceChangelistReindex(String name, long fromRevision, long toRevision)
            throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException,
            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "reindex Perforce changelists",
                               RepositoryState.RUNNING);
        ensureRepoIsA(name, RepositoryKind.PERFORCE);
        Disposer.pushThreadInstance();
        try {
            final P4RepositoryIndexer indexer = (P4RepositoryIndexer) repoAdminService.getIndexer(name);
            indexer.startChangelistReindexing(fromRevision, toRevision);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Updates a repository in a fixed order: existence, then validation of the details, the
     * options and the update options. It then converts the options, applies the kind-specific
     * update, saves the options, and finally writes the update options into the live
     * configuration.
     */
    @Override
    @AdminRPCMethod
    public RepositoryUpdate updateRepository(final RepositoryDetails details, PerRepositoryOptions options, UpdateOptions updateOptions)
    		throws AuthorizationException, OperationFailureException,
    				ValidationException, NoSuchRepositoryException {
        ensureRepoExists(details.getName());
       	// All three validations finish before anything is changed, so a ValidationException leaves
       	// the stored repository untouched.
       	ValidatorChain.validateAndThrowIfNotEmpty(details, updateRepositoryValidators);
        Validator.Utils.validateAndThrowIfNonEmpty(options, new RepositoryOptionsServerValidator("repositoryOptions."));
        Validator.Utils.validateAndThrowIfNonEmpty(updateOptions, new UpdateOptionsServerValidator("updateOptions."));
        // Converting before the try lets AuthorizationException and ValidationException from the
        // conversion reach the caller as they are, instead of being wrapped.
        com.atlassian.fisheye.spi.admin.data.RepositoryOptions repositoryOptions = toRepositoryOptions(details, options);
        try {
            RepositoryUpdateResult updateResult = details.getKind()
                    .map(new RepositoryKind.Mapper<RepoAction>() {
                        @Override
                        public RepoAction forCvs() {
                            return new RepoAction() {
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    return repoAdminService.update(new CvsRepositoryDetailsServerBuilder().toServerType((CvsRepositoryDetails) details));
                                }
                            };
                        }

                        @Override
                        public RepoAction forGit() {
                            return new RepoAction() {
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    final GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().
                                            toServerType((GitRepositoryDetails) details);
                                    updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                                    return repoAdminService.update(gitRepData);
                                }
                            };
                        }

                        @Override
                        public RepoAction forSubversion() {
                            return new RepoAction() {
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    return repoAdminService.update(new SvnRepositoryDetailsServerBuilder().toServerType((SvnRepositoryDetails) details));
                                }
                            };
                        }

                        @Override
                        public RepoAction forPerforce() {
                            return new RepoAction() {
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    return repoAdminService.update(new PerforceRepositoryDetailsServerBuilder().toServerType((PerforceRepositoryDetails) details));
                                }
                            };
                        }

                        @Override
                        public RepoAction forDisabled() {
                            return new RepoAction() {
                                // The disabled kind changes nothing and reports that neither a
                                // reindex nor a restart is needed.
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    // not supported
                                    return new RepositoryUpdateResult(false, false);
                                }
                            };
                        }

                        @Override
                        public RepoAction forMercurial() {
                            return new RepoAction() {
                                @Override
                                public RepositoryUpdateResult update() throws RepositoryConfigException {
                                    HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder().
                                            toServerType((MercurialRepositoryDetails) details);
                                    updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                                    return repoAdminService.update(hgRepData);
                                }
                            };
                        }
                    }).update();
            // Options are compared with the stored ones and then saved. Its flags are combined
            // with the update result below.
            Pair<Boolean, Boolean> result = updateRepositoryOptions(details.getName(), repositoryOptions);
            UpdateOptionsServerHelper.setUpdateOptions(repositoryManager.getRepository(details.getName()).
                    getCfg().getRepositoryTypeConfig(), updateOptions);
            // Each flag is the OR of its two sources. If the kind update needs no reindex but the
            // allowed include paths changed, a reindex is still reported.
            return new RepositoryUpdate(updateResult.isReindexRequired() || result.getFirst(),
                                        updateResult.isRestartRequired() || result.getSecond());
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "update", e));
        } catch (IOException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "update", e));
        }
    }

    /**
     * Saves new per-repository options and reports what the change implies. The old options must
     * be read before setRepositoryOptions overwrites them, otherwise the comparison would always
     * find no change.
     */
    private Pair<Boolean, Boolean> updateRepositoryOptions(String repoName,
                                                           com.atlassian.fisheye.spi.admin.data.RepositoryOptions newOptions)
            throws RepositoryConfigException {
        Pair<Boolean, Boolean> result = checkRestartAndReindex(newOptions,
                                           repoAdminService.getRepositoryOptions(repoName));
        repoAdminService.setRepositoryOptions(repoName, newOptions);
        return result;
    }

    /**
     * Compares the path settings of the old and new options.
     *
     * @param newOptions new repository options
     * @param oldOptions old repository options
     * @return pair, where first is true if reindex needed, second - restart needed
     */
    private Pair<Boolean, Boolean> checkRestartAndReindex(com.atlassian.fisheye.spi.admin.data.RepositoryOptions newOptions,
                                                 com.atlassian.fisheye.spi.admin.data.RepositoryOptions oldOptions) {
        // A reindex is needed when the allowed includes or excludes differ. A restart is needed
        // when the hidden directories differ. For example, changing only the hidden directories
        // gives (false, true).
        boolean allowExcludesSame = oldOptions.getAllowExcludes().equals(newOptions.getAllowExcludes());
        boolean allowIncludesSame = oldOptions.getAllowIncludes().equals(newOptions.getAllowIncludes());
        boolean hiddenDirSame = oldOptions.getHiddenDirectories().equals(newOptions.getHiddenDirectories());
        return Pair.newInstance(!allowExcludesSame || !allowIncludesSame, !hiddenDirSame);
    }

    /**
     * Create RepositoryOptions based on GWT DTO
     *
     * @param details        GWT repository details
     * @param options        GWT repository options
     * @return RepositoryOptions object based on the DTO
     */
    private com.atlassian.fisheye.spi.admin.data.RepositoryOptions toRepositoryOptions(RepositoryDetails details,
                                                                                       PerRepositoryOptions options)
            throws ValidationException, AuthorizationException {
        // Starts from the stored options, so any field not set below, such as the properties map,
        // keeps its saved value.
        com.atlassian.fisheye.spi.admin.data.RepositoryOptions repositoryOptions = repoAdminService.getRepositoryOptions(details.getName());
        repositoryOptions.setSimpleLinkers(toSimpleLinkersServerType(options.getLinkersSettings().getSimpleLinkers()));
        repositoryOptions.setAdvancedLinkers(toAdvancedLinkersServerType(options.getLinkersSettings().getAdvancedLinkers()));
        repositoryOptions.setUsingDefaultsPermissions(options.isUsingDefaultsPermissions());
        repositoryOptions.setAllowAnon(options.isAllowAnonymousAccess());
        repositoryOptions.setAllowAnonWrite(options.isAllowAnonymousWriteAccess());
        repositoryOptions.setAllowLoggedUsers(options.isAllowLoggedUsersAccess());
        repositoryOptions.setAllowLoggedUsersWrite(options.isAllowLoggedUsersWriteAccess());
        repositoryOptions.setRequiredGroups(
                toGroups(options.getGroupPermissions(), RepositoryOptionsServerBuilder.Access.READ));
        repositoryOptions.setRequiredWriteGroups(
                toGroups(options.getGroupPermissions(), RepositoryOptionsServerBuilder.Access.WRITE));
        repositoryOptions.setAllowIncludes(toCaseAwarePathsServerType(options.getAllowProcessSettings().getIncludes()));
        repositoryOptions.setAllowExcludes(toCaseAwarePathGlobsServerType(options.getAllowProcessSettings().getExcludes()));
        repositoryOptions.setHiddenDirectories(toCaseAwarePathsServerType(options.getHiddenDirsSettings().getDirs()));
        // Null tarball or commit-message settings from the client are stored as null instead of
        // being converted.
        repositoryOptions.setTarballSettings(options.getTarballsSettings() != null ?
                toTarballSettingsServerType(options.getTarballsSettings()) : null);
        repositoryOptions.setCommitMessageSyntaxSettings(options.getCommitMessageSyntaxSettings() != null ?
                toCommitMessageSyntaxServerType(options.getCommitMessageSyntaxSettings()) : null);
        repositoryOptions.setChangesetDiscussionsEnabled(options.isAllowChangesetDiscussion());
        repositoryOptions.setWatchesEnabled(options.isWatchersEnabled());
        // External authentication settings are converted by ExternalAuthSettingsServerHelper.
        // Unlike the defaults, per-repository options carry them.
        repositoryOptions.setExternalAuthSettings(ExternalAuthSettingsServerHelper.toExternalAuthSettingsServerType(options.getExternalAuthSettings()));
        Map<String, String> currentProperties = repositoryOptions.getProperties();
        repositoryOptions.setProperties(currentProperties);
        repositoryOptions.setMaxIndexableSize(options.getMaxIndexableSize());
        return repositoryOptions;
    }

    /**
     * Tests a connection from unsaved details. The mapper builds the server data for the kind,
     * with session key material added for Git and Mercurial. The disabled kind builds obsolete
     * repository data.
     */
    @Override
    @AdminRPCMethod
    public RepositoryConnectionTest testRepositoryConnection(final RepositoryDetails details)
            throws AuthorizationException, ValidationException {
        RepositoryKind.Mapper<RepositoryData> mapper = new RepositoryKind.Mapper<RepositoryData>() {
            @Override
            public RepositoryData forCvs() {
                return new CvsRepositoryDetailsServerBuilder().toServerType(
                        (CvsRepositoryDetails) details);
            }

            @Override
            public RepositoryData forGit() {
                final GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().
                        toServerType((GitRepositoryDetails) details);
                updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                return gitRepData;
            }

            @Override
            public RepositoryData forSubversion() {

                return new SvnRepositoryDetailsServerBuilder().toServerType(
                        (SvnRepositoryDetails) details);
            }

            @Override
            public RepositoryData forPerforce() {
                return new PerforceRepositoryDetailsServerBuilder().
                        toServerType((PerforceRepositoryDetails) details);
            }

            @Override
            public RepositoryData forDisabled() {
                return new ObsoleteRepositoryDetailsServerBuilder().toServerType(
                        (ObsoleteRepositoryDetails) details);
            }

            @Override
            public RepositoryData forMercurial() {
                HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder().
                        toServerType((MercurialRepositoryDetails) details);
                updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                return hgRepData;
            }
        };
        // The mapping runs inside test(), so an exception from a builder or cast is caught and
        // logged as a failed connection rather than thrown to the client.
        return testRepositoryConnection(new ConnectionTester() {
            @Override
            public void test() throws Exception {
                repoAdminService.testConnectionFor(details.getKind().map(mapper));
            }
        });
    }

    /**
     * Runs a connection test while capturing application log output at INFO and above as HTML. The
     * result carries pass or fail plus that captured log.
     */
    private RepositoryConnectionTest testRepositoryConnection(ConnectionTester connectionTester)
            throws AuthorizationException, ValidationException {
        // The time-based tag is both pushed as the thread's NDC and given to HtmlTesterLayout,
        // which ties the captured lines to this test.
        String ndc = "verify-connection-" + System.currentTimeMillis();
        Layout layout = new HtmlTesterLayout(HtmlTesterLayout.getDefaultStyle(), ndc, true);
        StringWriter writer = new StringWriter();


        WriterAppender appender = new WriterAppender(layout, writer);
        appender.setThreshold(Level.INFO);
        appender.setImmediateFlush(true);

        RepositoryConnectionTest test = new RepositoryConnectionTest();
        try {
            // The appender is attached only for the test. The finally block detaches it and pops
            // the NDC, so later logging on this thread neither carries the tag nor reaches the
            // writer.
            Logs.APP_LOG.addAppender(appender);
            NDC.push(ndc);

            connectionTester.test();

            Logs.APP_LOG.info("Connection succeeded..");
            test.setPass(true);
        } catch (IndexOutOfBoundsException e) {
            Logs.APP_LOG.error("Connection failed.");
            test.setPass(false);
        } catch (Throwable e) {
            Logs.APP_LOG.error("Error testing connection.", e);
            Logs.APP_LOG.error("Connection failed.");
            test.setPass(false);
        } finally {
            Logs.APP_LOG.removeAppender(appender);
            NDC.pop();

            // The writer is read after the appender is removed, so the log holds everything
            // written during the test, including the final success or failure line.
            test.setLog(writer.toString());
        }
        return test;
    }

    /**
     * The four ClearCase lookups always throw OperationFailureException and return nothing.
     */
    @Override
    @AdminRPCMethod
    public List<String> getAllVobs() throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @Override
    @AdminRPCMethod
    public List<String> getAllProjects() throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @Override
    @AdminRPCMethod
    public List<String> getClearCaseBranches(String vob) throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @Override
    @AdminRPCMethod
    public List<String> getClearCaseStreams(String project) throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    /**
     * Puts a generated key pair into the HTTP session under a random UUID, as the attributes id +
     * ".public" and id + ".private". The id goes to the client and comes back later as the
     * authentication key name.
     */
    private String storeKeyInSession(Pair<String, String> keypair) {
        //we will identify generated ssh keys by random string
        String newKey = UUID.randomUUID().toString();
        HttpSession session = TotalityFilter.getRequest().getSession();
        session.setAttribute(newKey + ".public", keypair.getFirst());
        session.setAttribute(newKey + ".private", keypair.getSecond());
        return newKey;
    }

    /**
     * Reads back the pair stored by storeKeyInSession. An id with no stored values yields (null,
     * null).
     */
    private Pair<String, String> loadKeyFromSession(String keyname) {
        HttpSession session = TotalityFilter.getRequest().getSession();
        return Pair.newInstance((String) session.getAttribute(keyname + ".public"),
                (String) session.getAttribute(keyname + ".private"));
    }

    /**
     * Generates a key pair, keeps both halves in the session and returns only the session id and
     * the public key. Any failure is logged with its cause, and the client receives only the
     * generic message.
     */
    @Override
    @AdminRPCMethod
    public GwtSshKey generateSSHKey(String name) throws OperationFailureException {
        try {
            Logs.APP_LOG.info("generating key pair for '" + name + "'");
            Pair<String, String> keypair = sshKeyManager.generateKeyPair(name);
            String newKey = storeKeyInSession(keypair);
            return new GwtSshKey(newKey, keypair.getFirst());
        } catch (Exception e) {
            final String message = "Failed to generate ssh key '" + name + "'. Check logs for more details.";
            Logs.APP_LOG.warn(message, e);
            throw new OperationFailureException(message);
        }
    }

    /**
     * Example: for "cee" with existing repositories "cee_1" and "cee_3", the prefix is "cee", max
     * starts at 0, rises to 1 and then 3, and the result is "cee_4". Every existing name that
     * begins with the prefix and ends in "_digits" counts toward max.
     */
    @Override
    @AdminRPCMethod
    public String suggestForkName(String originalName) {
        // Get the prefix and next unused number for the repositoryNames forking convention:
        // A repository "cee" should be forked onto "cee_1".
        // "cee_1" maps to prefix "cee" and number "1" and should be forked onto "cee_2".

        Matcher m = FORKNAME_PATTERN.matcher(originalName);

        String prefix = m.matches() ? m.group(1) : originalName;
        // NumberUtils.toInt returns the default 0 when the digits cannot be parsed, for example a
        // number too large for an int.
        int max = m.matches() ? NumberUtils.toInt(m.group(2), 0) : 0;

        Set<String> repositoryNames = repositoryManager.getHandleMap().keySet();
        for (String repositoryName : repositoryNames) {
            if (repositoryName.startsWith(prefix)) {
                Matcher name = FORKNAME_PATTERN.matcher(repositoryName);
                if (name.matches()) {
                    int n = NumberUtils.toInt(name.group(2), 0);
                    if (n > max)
                        max = n;
                }
            }
        }

        // With no matching names, max stays at the original name's own number or 0, so "cee" gives
        // "cee_1" and "cee_5" gives "cee_6".
        return prefix + '_' + (max + 1);
    }

    /**
     * Switches the options to the generated key pair style when a stored public key exists for the key name.
     */
    private void initAuthenticationOptions(AuthenticationOptions authOptions) throws IOException {
        // Both conditions must hold. With an empty key name, or no stored public key file, the
        // options keep the style and key they came with.
        if (StringUtils.isNotEmpty(authOptions.getKeyName()) &&
                sshKeyManager.getPublicKey(authOptions.getKeyName()).exists()) {
            authOptions.setStyle(AuthenticationStyle.GEN_SSH_KEY_PAIR);
            authOptions.setPublicKey(sshKeyManager.getPublicKeyContents(authOptions.getKeyName()));
        }
    }

    /**
     * Converts stored repository data into the client details for its type. For Mercurial and Git,
     * the authentication options are switched to the generated key pair style when a stored key
     * exists. CLEARCASE goes through the obsolete builder, and any other type throws
     * IllegalArgumentException.
     */
    private RepositoryDetails toRepoDetails(String name, RepositoryData repo) throws IOException {
        switch (repo.getType()) {
            case CVS:
                return new CvsRepositoryDetailsServerBuilder().toClientType((CvsRepositoryData) repo);
            case SUBVERSION:
                return new SvnRepositoryDetailsServerBuilder().toClientType((SvnRepositoryData) repo);
            case CLEARCASE:
                return new ObsoleteRepositoryDetailsServerBuilder().toClientType((ObsoleteRepositoryData) repo);
            case PERFORCE:
                return new PerforceRepositoryDetailsServerBuilder().toClientType((P4RepositoryData) repo);
            case HG: {
                    MercurialRepositoryDetails hgDetails = new MercurialRepositoryDetailsServerBuilder().toClientType((HgRepositoryData) repo);
                    initAuthenticationOptions(hgDetails.getAuthenticationOptions());
                    return hgDetails;
                }
            case GIT: {
                    GitRepositoryDetails gitDetails = new GitRepositoryDetailsServerBuilder().toClientType((GitRepositoryData) repo);
                    initAuthenticationOptions(gitDetails.getAuthenticationOptions());
                    return gitDetails;
                }
            default:
                throw new IllegalArgumentException("Unsupported repository " + repo.getType().name());
        }
    }

    /**
     * Builds the client per-repository options from the stored ones. It adds getAuthAvailable, so
     * the client knows which external authentication is configured, and converts the external auth
     * settings.
     */
    private PerRepositoryOptions toPerRepoOptions(RepositoryData repo) throws DbException {
        final com.atlassian.fisheye.spi.admin.data.RepositoryOptions repoOptions = repoAdminService.getRepositoryOptions(repo.getName());
        return new PerRepositoryOptions(
                new LinkersSettings(toSimpleLinkersClientType(repoOptions.getSimpleLinkers()),
                        toAdvancedLinkersClientType(repoOptions.getAdvancedLinkers())),
                repoOptions.isUsingDefaultsPermissions(),
                repoOptions.isAllowAnon(), repoOptions.isAllowAnonWrite(), repoOptions.isAllowLoggedUsers(),
                repoOptions.isAllowLoggedUsersWrite(),
                toGroupsSecuritiesClientType(repoOptions.getRequiredGroups(), repoOptions.getRequiredWriteGroups()),
                new AllowProcessSettings(
                        toCaseAwarePaths(repoOptions.getAllowIncludes()),
                        toCaseAwareGlobs(repoOptions.getAllowExcludes())),
                toHiddenDirsClientType(repoOptions.getHiddenDirectories()),
                toTarballSettingsClientType(repoOptions.getTarballSettings()),
                toCommitMessageSyntaxSettingsClientType(repoOptions.getCommitMessageSyntaxSettings()),
                repoOptions.isChangesetDiscussionsEnabled(), repoOptions.isWatchesEnabled(), getAuthAvailable(),
                ExternalAuthSettingsServerHelper.toExternalAuthSettingsClientType(repoOptions.getExternalAuthSettings()),
                repoOptions.getMaxIndexableSize());
    }

    private void copy(SymbolicRule from, SvnSymbolicRuleType to) {
        to.setRegex(from.getRegex());
        to.setName(from.getName());
        to.setLogical(from.getLogical());
    }

    /** Logs error and returns a message */
    private String generateMsgAndLogRepoActionFailure(String name, String action, Exception e) {
        String message = String.format("Failed to %s repository %s: %s", action, name, e.getMessage());
        Logs.APP_LOG.error(message, e);
        return message;
    }

    /**
     * Ensures that the given repository exists. Throws a NoSuchRepositoryException if it doesn't.
     */
    private void ensureRepoExists(String name) throws NoSuchRepositoryException {
        // Existence is judged by repositoryManager, not by repoAdminService.
        if (repositoryManager.getRepository(name) == null) {
            throw new NoSuchRepositoryException("A repository with the name \"" + name + "\" does not exist.");
        }
    }

    /**
     * Throws unless the current state equals the needed one. Example: stopRepository on a stopped
     * repository "x" gives "Repository 'x' (currently stopped) must be running before stopping."
     */
    private void ensureRepoInRightState(String name, RepositoryState state, String desiredAction, RepositoryState needed)
            throws InvalidRepositoryStateException {
        if (state != needed) {
            throw new InvalidRepositoryStateException(
                    String.format("Repository '%s' (currently %s) must be %s before %s.", name, state.name().toLowerCase(Locale.US), needed.name().toLowerCase(Locale.US), desiredAction));
        }
    }

    /**
     * A repository of the wrong kind is reported with NoSuchRepositoryException, with a message
     * naming the expected kind's pretty name.
     */
    private void ensureRepoIsA(String name, RepositoryKind kind) throws NoSuchRepositoryException {
        if (kind != toRepoKind(repoAdminService.getRepositoryData(name))) {
            throw new NoSuchRepositoryException(String.format("This operation is invalid because the repository %s is not of type %s", name, kind.getPrettyName()));
        }
    }

    /**
     * The switch has no default case, so any type not listed falls through to the
     * IllegalArgumentException.
     */
    private RepositoryKind toRepoKind(RepositoryData repo) {
        switch (repo.getType()) {
            case CVS:
                return RepositoryKind.CVS;
            case SUBVERSION:
                return RepositoryKind.SUBVERSION;
            case CLEARCASE:
                return RepositoryKind.CLEARCASE;
            case PERFORCE:
                return RepositoryKind.PERFORCE;
            case HG:
                return RepositoryKind.MERCURIAL;
            case GIT:
                return RepositoryKind.GIT;
        }

        throw new IllegalArgumentException("Unexpected repository type: " + repo.getType());
    }

    private String errorMessageFor(RepositoryData repo) {
        // Returns null unless the repository engine is flagged as having an error.
        final RepositoryStatus status = repositoryManager.getRepository(repo.getName()).getStatus();
        return status.getEngineHasError() ? status.getEngineError() : null;
    }

    private String messageFor(RepositoryData repo) {
        // Returns null unless the status has a message available.
        final RepositoryStatus status = repositoryManager.getRepository(repo.getName()).getStatus();
        return status.isMessageAvailable() ? status.getMessage() : null;
    }

    /**
     * Converts the server state into the client enum by name, so the two enums must use matching
     * constant names or valueOf throws IllegalArgumentException. A disabled repository is reported
     * as DISABLED without querying its state.
     */
    private com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryState repoStateFor(RepositoryData repo, boolean enabled) {
        if (enabled) {
            RepositoryState state = repoAdminService.getState(repo.getName());

            if (state != null) {
                return com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryState.valueOf(state.name());
            } else {
                throw new RuntimeException("State of an enabled repository cannot be null");
            }
        } else {
            return com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryState.DISABLED;
        }
    }

    /**
     * Lists name and description for each repository of one SCM plugin module, in the module's own
     * order.
     */
    private List<ScmPluginRepositorySummary> listRepos(SCMModule scmModule) {
        List<ScmPluginRepositorySummary> repoNames = new LinkedList<ScmPluginRepositorySummary>();

        for (SCMRepository repository : scmModule.getRepositories()) {
            repoNames.add(new ScmPluginRepositorySummary(repository.getName(), repository.getDescription()));
        }

        return repoNames;
    }

    /**
     * Gives a text such as "<age from DateHelper> ago" for the last scan. It returns null when
     * there is no indexer, no indexing status or no last scan time.
     */
    private String lastIndexUpdate(RepositoryData repo) {
        RepositoryIndexer ix = repoAdminService.getIndexer(repo.getName());
        if (ix != null) {
            RepositoryIndexingStatus status = ix.getIndexingStatus();
            if (status != null) {

                Date lastScanTime = status.getLastScanTime();
                if (lastScanTime != null) {
                    return DateHelper.age(lastScanTime.getTime(), System.currentTimeMillis()) + " ago";
                }
            }
        }
        return null;
    }

    private RepositoryIndexingDetails indexingDetailsFor(RepositoryData repo) {
        RepositoryIndexer ix = repoAdminService.getIndexer(repo.getName());
        // A repository with no indexer is reported as idle, with an empty message.
        if (ix == null) {
            return new RepositoryIndexingDetails(false, false, false, "");
        } else {
            final RepositoryIndexingStatus indexingStatus = ix.getIndexingStatus();
            return new RepositoryIndexingDetails(indexingStatus.isFullIndexingInProgress(), indexingStatus.isIncrementalIndexingInProgress(),
                    indexingStatus.isLinesOfContentIndexingInProgress(), indexingStatus.getMessage());
        }
    }

    private void ensureRepoEnabledState(String name, boolean shouldAlreadyBeEnabled) throws InvalidRepositoryStateException {
        // XOR throws exactly when the wish and the actual state differ: (true, enabled) and
        // (false, disabled) pass, while (true, disabled) throws "... is not enabled." and (false,
        // enabled) throws "... is not disabled.".
        if (shouldAlreadyBeEnabled ^ repoAdminService.isEnabled(name))   {
            throw new InvalidRepositoryStateException(String.format("Operation not permitted. Repository: '%s' is not " + (shouldAlreadyBeEnabled ? "enabled"
                                                                                                                                                : "disabled") + ".", name));
        }
    }

    /**
     * Fetches the web items for the location "system.admin.repo.operation" for one repository,
     * using the servlet request of the admin call currently being tracked.
     */
    protected List<WebItem> webItemsFor(String name) {
        return convert(WebFragmentDataFactory.getWebItemsForRepo(adminRequestTracker.getCurrentRequestDetails().getServletRequest(), "system.admin.repo.operation", name));
    }

    /**
     * Copies each web item field by field into the client WebItem type, keeping the input order.
     */
    private List<WebItem> convert(List<WebItemData> in) {
        List<WebItem> out = new ArrayList<WebItem>(in.size());
        for (WebItemData inWebItem : in) {
            out.add(new WebItem(inWebItem.getUrl(),
                    inWebItem.getLinkText(),
                    inWebItem.getTooltip(),
                    inWebItem.getIconUrl(),
                    inWebItem.getHasIcon(),
                    inWebItem.getHasTooltip(),
                    inWebItem.getIconWidth(),
                    inWebItem.getIconHeight(),
                    inWebItem.getStyleClass(),
                    inWebItem.getModuleKey()));
        }
        return out;
    }

    /**
     * Only managed repositories get a clone URL, built from the site URL and the repository name
     * with a null second argument. Other repositories return null.
     */
    private String getCloneUrl(RepositoryData repository) {
        if (repository.isManaged()) {
            final String name = repository.getName();
            final String url = UrlUtils.getSiteUrl();
            return ManagedRepositoryUtils.getRepositoryURI(url, (String) null, name);
        }
        return null;
    }

    /**
     * Gives access to the request tracker this service was built with.
     */
    @Override
    public AdminRequestTracker getAdminTracker() {
        return this.adminRequestTracker;
    }
}
