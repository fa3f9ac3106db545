/*
 * Serves the repository-administration RPC calls: listing repositories with their live status,
 * starting, stopping, enabling, deleting, creating and updating them, running reindex jobs,
 * testing connections and generating SSH keys. Client DTOs (RepositoryDetails and its per-kind
 * subclasses) are turned into RepositoryData by per-kind server builders before reaching
 * RepositoryAdminService. toRepoDetails and the RepositoryOptionsServerBuilder helpers convert in
 * the other direction. Lifecycle and reindex calls first check that the repository exists, then
 * its enabled flag and its state, and throw typed exceptions before anything changes. Generated
 * key pairs wait in the HTTP session under a random name and are merged into Git and Mercurial
 * authentication data when details come back.
 */
package com.atlassian.fecru.gwt.admin.server;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.checkouturl.CheckoutURLAdminManager;
import com.atlassian.fecru.gwt.admin.client.RepositoryAdminRpcService;
import com.atlassian.fecru.gwt.admin.server.repositories.CvsRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.ExternalAuthSettingsServerHelper;
import com.atlassian.fecru.gwt.admin.server.repositories.GitRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.MercurialRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.ObsoleteRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.PerforceRepositoryDetailsServerBuilder;
import com.atlassian.fecru.gwt.admin.server.repositories.SvnRepositoryDetailsServerBuilder;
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
import com.atlassian.fecru.gwt.admin.shared.repositories.CheckoutURLAttributes;
import com.atlassian.fecru.gwt.admin.shared.repositories.CvsRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.FullRepositoryInfo;
import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.LinkersSettings;
import com.atlassian.fecru.gwt.admin.shared.repositories.MercurialRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.ObsoleteRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerRepositoryOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerRepositoryOptions.AuthAvailable;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerforceRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoriesSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryAdminTabData;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryCharsets;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryConnectionTest;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryIndexingDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryInitData;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryKind;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOperationalSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOperationalSummary.ProcessingState;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryState;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositorySummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryUpdate;
import com.atlassian.fecru.gwt.admin.shared.repositories.ScmPlugin;
import com.atlassian.fecru.gwt.admin.shared.repositories.ScmPluginRepositorySummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnPathDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnSymbolicRules;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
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
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.atlassian.fisheye.spi.admin.data.ObsoleteRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryUpdateResult;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.services.CvsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.P4RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.SvnRepositoryIndexer;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ScmConfig;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.admin.actions.HtmlTesterLayout;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.webfragments.WebFragmentDataFactory;
import com.evbevex.fisheye.web.webfragments.WebItemData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;
import org.apache.log4j.WriterAppender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.fecru.gwt.admin.server.repositories.defaults.RepositoryOptionsServerBuilder.*;

/**
 * Server side implementation of RPC service.
 */
@Component("RepositoryAdminRpcService")
public class RepositoryAdminRpcServiceImpl
        implements RepositoryAdminRpcService, AdminService {
    /**
     * Timeout handed to stopAndWait by restartRepository; if the repository has not reached
     * STOPPED when the call returns, the restart fails and start is never called.
     */
    private static final long RESTART_WAIT_TIMEOUT = 5000;

    /**
     * Comparator used to sort the repositories.
     */
    private static final Comparator<RepositorySummary> REPO_NAME_COMPARATOR = new Comparator<RepositorySummary>() {
        @Override
        public int compare(RepositorySummary o1, RepositorySummary o2) {
            return o1.getName().toLowerCase(Locale.US).compareTo(o2.getName().toLowerCase(Locale.US));
        }
    };

    /**
     * Orders modules by descending repository count, then by case-insensitive name. Example: a
     * module with 3 repositories against one with 1 gives 1 - 3 = -2, so the 3-repository module
     * comes first. The subtraction cannot overflow because both sizes are non-negative ints.
     */
    private static final Comparator<ScmPlugin> SCM_MODULE_COMPARATOR = new Comparator<ScmPlugin> () {
        @Override
        public int compare(ScmPlugin o1, ScmPlugin o2) {
            int comparison = o2.getRepositories().size() - o1.getRepositories().size();
            if (comparison == 0) {
                comparison = o1.getName().toLowerCase(Locale.US).compareTo(o2.getName().toLowerCase(Locale.US));
            }
            return comparison;
        }
    };
    /**
     * Source of RepositoryHandle objects; ensureRepoExists treats a null handle as a missing
     * repository, and live RepositoryStatus and the handle reindex request also come from here.
     */
    private final RepositoryManager repositoryManager;
    private final CheckoutURLAdminManager checkoutUrlAdminManager;

    private final RootConfig rootConfig;
    /**
     * Provides the servlet request used by webItemsFor; the other web fragment lookups take the
     * request from TotalityFilter instead.
     */
    private final AdminRequestTracker adminRequestTracker;
    private final RepositoryAdminService repoAdminService;
    private final SCMModuleManager moduleManager;
    private final SshKeyManager sshKeyManager;
    /**
     * Built once in the constructor and shared by every client-side validator in both arrays
     * below.
     */
    private final FieldValidationConstants validationConstants;

    /**
     * Run by createRepository and validateNewRepository; it matches updateRepositoryValidators
     * except for the extra AddRepositoryServerValidator, which is given repoAdminService.
     */
    private final Validator<RepositoryDetails>[] addRepositoryValidators;
    /**
     * Run by updateRepository; client field validators come first, then the per-kind server
     * validators, the Git and Mercurial ones taking sshKeyManager.
     */
    private final Validator<RepositoryDetails>[] updateRepositoryValidators;

    /**
     * Spring injects all collaborators; the validator arrays are built here once and reused by
     * every later call.
     */
    @Autowired
    public RepositoryAdminRpcServiceImpl(RootConfig rootConfig, AdminRequestTracker adminRequestTracker,
                                         RepositoryAdminService repoAdminService, SCMModuleManager moduleManager, SshKeyManager sshKeyManager,
                                         RepositoryManager repositoryManager, CheckoutURLAdminManager checkoutUrlAdminManager) {
        this.rootConfig = rootConfig;
        this.adminRequestTracker = adminRequestTracker;
        this.repoAdminService = repoAdminService;
        this.moduleManager = moduleManager;
        this.sshKeyManager = sshKeyManager;
        this.repositoryManager = repositoryManager;
        this.checkoutUrlAdminManager = checkoutUrlAdminManager;
        validationConstants = ServerFieldValidationConstants.newInstance();
        // Raw Validator arrays are assigned to the generic fields because Java cannot create
        // arrays of a generic type, so this is an unchecked assignment.
        updateRepositoryValidators = new Validator[]{new RepositoryClientValidator(validationConstants),
                new CvsRepositoryClientValidator(validationConstants), new SvnRepositoryClientValidator(validationConstants),
                new GitRepositoryClientValidator(validationConstants), new MercurialRepositoryClientValidator(validationConstants),
                new PerforceRepositoryClientValidator(validationConstants),
				new CvsRepositoryServerValidator(), new SvnRepositoryServerValidator(), new GitRepositoryServerValidator(sshKeyManager),
                new PerforceRepositoryServerValidator(), new MercurialRepositoryServerValidator(sshKeyManager)
        };
        // Same order as the update array, with AddRepositoryServerValidator inserted between the
        // client validators and the per-kind server validators.
        addRepositoryValidators = new Validator[]{new RepositoryClientValidator(validationConstants),
                new CvsRepositoryClientValidator(validationConstants), new SvnRepositoryClientValidator(validationConstants),
                new GitRepositoryClientValidator(validationConstants), new MercurialRepositoryClientValidator(validationConstants),
                new PerforceRepositoryClientValidator(validationConstants), new AddRepositoryServerValidator(repoAdminService),
				new CvsRepositoryServerValidator(), new SvnRepositoryServerValidator(), new GitRepositoryServerValidator(sshKeyManager),
                new PerforceRepositoryServerValidator(), new MercurialRepositoryServerValidator(sshKeyManager),
        };

    }

    /**
     * Mutates each summary in place and returns the same list, so a caller holding cheap summaries
     * from getRepositoriesSummary can ask for full operational status and web items for just the
     * ones it needs.
     */
    @AdminRPCMethod
    public List<RepositorySummary> getRepositoriesDetails(List<RepositorySummary> summaries) {
        for (RepositorySummary summary : summaries) {
            resolveRepositoryDetails(summary);
        }
        return summaries;
    }

    /**
     * Goes through detailsToData, so for Git and Mercurial any key pair stored in the session is
     * merged in before the default checkout URL is computed.
     */
    public CheckoutURLAttributes getDefaultCheckoutURL(RepositoryDetails details) {
        return new CheckoutURLAttributes(checkoutUrlAdminManager.getDefaultCheckoutUrl(detailsToData((details))));
    }

    /**
     * Concatenates every web panel found at a fixed location into one HTML string; returns null
     * rather than an empty string when the lookup yields null or no panels.
     */
    @AdminRPCMethod
    public String getStashTabHtml() {
        List<String> webFragments = WebFragmentDataFactory.getWebPanels(TotalityFilter.getRequest(),TotalityFilter.getResponse(),"admin.repositories.stash.tab");
        if (webFragments != null && !webFragments.isEmpty()) {
            StringBuffer s = new StringBuffer();
            for (String fragment : webFragments) {
                s.append(fragment);
            }
            return s.toString();
        }
        return null;
    }

    /**
     * Base for the tab-mapping functions below: error() turns an exception into a tab with the
     * failing panel's key, a fixed title and the full stack trace as its content.
     */
    private static abstract class ErrorHandlingContextFunction implements
            WebFragmentDataFactory.ContextFunction<WebPanelModuleDescriptor,RepositoryAdminTabData> {
        public RepositoryAdminTabData error(WebPanelModuleDescriptor item, Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Closing the PrintWriter flushes it, so the StringWriter holds the whole trace before
            // toString is called.
            pw.close();
            return new RepositoryAdminTabData(item.getKey(),"Error displaying plugin item",sw.toString());
        }
    }

    /**
     * Builds one tab per web panel registered at the repository tab location for the named
     * repository; each tab carries the panel key, its label rendered with the panel context, and
     * the panel's HTML.
     */
    @AdminRPCMethod
    public List<RepositoryAdminTabData> getRepositoryAdminTabs(String repoName) {
        return WebFragmentDataFactory.mapWebPanelDescriptorsForRepo(TotalityFilter.getRequest(), repoName,
                "system.admin.repository.tab", new ErrorHandlingContextFunction() {
            public RepositoryAdminTabData apply(WebPanelModuleDescriptor item, Map<String, Object> context) {
                // A panel without a label throws a RuntimeException naming its complete key
                // instead of producing a tab without a title.
                if (item.getWebLabel() == null) {
                    throw new RuntimeException("Web panel " + item.getCompleteKey() + " must have a label.");
                }
                return new RepositoryAdminTabData(item.getKey(), item.getWebLabel().getDisplayableLabel(TotalityFilter.getRequest(), context),
                        item.getModule().getHtml(context));
            }
        });
    }

    /**
     * Same mapping as getRepositoryAdminTabs, but for the panels at the repository-defaults
     * location and without a repository name.
     */
    @AdminRPCMethod
    public List<RepositoryAdminTabData>  getRepositoryAdminDefaultTabs() {
        return WebFragmentDataFactory.mapWebPanelDescriptors(TotalityFilter.getRequest(),
                "system.admin.repositories.defaults.tab", new ErrorHandlingContextFunction() {
            public RepositoryAdminTabData apply(WebPanelModuleDescriptor item, Map<String, Object> context) {
                if (item.getWebLabel() == null) {
                    throw new RuntimeException("Web panel " + item.getCompleteKey() + " must have a label.");
                }
                return new RepositoryAdminTabData(item.getKey(), item.getWebLabel().getDisplayableLabel(TotalityFilter.getRequest(), context),
                        item.getModule().getHtml(context));
            }
        });
    }
    /**
     * Runs only for summaries not yet marked resolved, so a repeated request does not fetch the
     * repository data or the web items again; the flag is set only after both are stored.
     */
    private void resolveRepositoryDetails(RepositorySummary summary) {
        if (!summary.isResolvedDetails()) {
            RepositoryData repo = repoAdminService.getRepositoryData(summary.getName());
            summary.setOperationalSummary(toRepoOperationalSummary(repo, true));
            summary.setWebItems(webItemsFor(repo.getName()));

            summary.setResolvedDetails(true);
        }
    }

    /**
     * Produces the cheap listing: each repository gets its basic details, location, a short
     * operational summary and no web items, and the list is sorted by name; the SCM plugin modules
     * follow separately.
     */
    @AdminRPCMethod
    public RepositoriesSummary getRepositoriesSummary() throws AuthorizationException {
        Set<RepositoryData> repos = this.repoAdminService.getRepositories();
        List<RepositorySummary> outRepos = new ArrayList<RepositorySummary>(repos.size());
        Logs.APP_LOG.debug("Fetching data for " + repos.size() + " repositories");
        for (RepositoryData repo : repos) {
            // Passing false to toRepoOperationalSummary keeps this loop from querying indexers and
            // live status; only the enabled flag and state are filled in.
            outRepos.add(new RepositorySummary(toRepDetails(repo), repo.getLocationDescription(), toRepoOperationalSummary(repo, false),
                    Collections.<WebItem>emptyList()));
        }
        Collections.sort(outRepos, REPO_NAME_COMPARATOR);
        Logs.APP_LOG.debug("Done fetching repository data");

        List<ScmPlugin> modules = new LinkedList<ScmPlugin>();
        for (SCMModule scmModule : moduleManager.getModules()) {
            // do not display a plugin without a PluginKey
            if (scmModule.getModuleDescriptor().getPluginKey() != null) {
                // The configure URL is read from the plugin's "configure.url" parameter; if the
                // plugin declares none, Map.get yields null.
                modules.add(new ScmPlugin(scmModule.getName(),
                        scmModule.getModuleDescriptor().getPlugin().getPluginInformation().getParameters().get("configure.url"),
                        listRepos(scmModule)));
            }
        }
        // Modules with more repositories are listed first; see SCM_MODULE_COMPARATOR.
        Collections.sort(modules, SCM_MODULE_COMPARATOR);

        return new RepositoriesSummary(outRepos, modules);
    }

    /**
     * Carries only kind, name and description; the kind-specific fields come from toRepoDetails
     * when the full record is needed.
     */
    private RepositoryDetails toRepDetails(RepositoryData repository) {
        return new RepositoryDetails(toRepoKind(repository), repository.getName(), repository.getDescription());
    }

    /**
     * Returns one of two shapes: the full status, only when the repository is enabled and detailed
     * is true, or a short summary holding just the enabled flag and state. The obsolete flag is
     * set on both.
     */
    private RepositoryOperationalSummary toRepoOperationalSummary(RepositoryData repo, boolean detailed) {
        boolean isEnabled = repoAdminService.isEnabled(repo.getName());
        RepositoryOperationalSummary operationalSummary;

        if (isEnabled && detailed) {
            RepositoryIndexer indexer = repoAdminService.getIndexer(repo.getName());
            // A repository without an indexer leaves the indexing status null; lastIndexUpdate and
            // indexingDetailsFor both accept null.
            RepositoryIndexingStatus indexingStatus = indexer != null ? indexer.getIndexingStatus() : null;
            RepositoryStatus status = repositoryManager.getRepository(repo.getName()).getStatus();
            RepositoryState state = repoStateFor(repo, isEnabled);

            // Once initial scanning is complete, the changeset total passed is the completed
            // scanning work and the indexing total is four times it. Example: completed scanning
            // work 250 gives totals of 250 and 1000. Before that point the totals come straight
            // from the status. The stalled-looking flag is true only when the status is inactive
            // while the state is RUNNING.
            operationalSummary = new RepositoryOperationalSummary(state,
                    messageFor(status),
                    errorMessageFor(status),
                    pipelineStateFor(status),
                    lastIndexUpdate(indexingStatus),
                    indexingDetailsFor(indexingStatus),
                    recentActivityFor(status),
                    (status.isInitialScanningComplete() ? status.getCompletedScanningWork() : status.getTotalChangesets()),
                    (status.isInitialScanningComplete() ? status.getCompletedScanningWork() * 4 : status.getTotalIndexingWork()),
                    status.getCompletedIndexingWork(),
                    status.getCompletedScanningWork(),
                    repoAdminService.isPipelined(repo.getName()),
                    status.isUpgrading(),
                    !status.isActive() && state == RepositoryState.RUNNING,
                    status.isInitialScanningComplete(),
                    status.isInitialIndexingComplete(),
                    status.isPollingDisabled(),
                    status.isPaused(),
                    status.getPauseEndSeconds());
        } else {
            operationalSummary = new RepositoryOperationalSummary(isEnabled, repoStateFor(repo, isEnabled));
        }
        // Applied after either constructor, so even a disabled repository reports whether it is
        // obsolete.
        operationalSummary.setObsolete(repo.isObsolete());
        return operationalSummary;
    }

    /**
     * Copies every count except UNKNOWN, mapping each ChangeSetIndexingState to the
     * ProcessingState with the same name. valueOf throws IllegalArgumentException if a name has no
     * match. The TreeMap keeps entries in enum declaration order.
     */
    private Map<ProcessingState, Integer> pipelineStateFor(RepositoryStatus status) {
        Map<ProcessingState, Integer> results = new TreeMap<ProcessingState, Integer>();
        for (Map.Entry<ChangeSetIndexingState, AtomicInteger> entry : status.getIndexingStateCounts().entrySet()) {
            if (entry.getKey() != ChangeSetIndexingState.UNKNOWN) {
                results.put(ProcessingState.valueOf(entry.getKey().name()), entry.getValue().intValue());
            }
        }

        // each state's total also counts the changesets in all later states
        Map<ProcessingState, Integer> totals = new TreeMap<ProcessingState, Integer>();
        // Example with three states A, B, C holding 5, 3 and 2: A totals 5+3+2=10, B totals 3+2=5,
        // C totals 2. Each ProcessingState needs an entry in results, because results.get(part) is
        // unboxed into an int.
        for (ProcessingState state : ProcessingState.values()) {
            int total = 0;
            for (ProcessingState part : Arrays.asList(ProcessingState.values()).subList(state.ordinal(),
                    ProcessingState.values().length)) {
                total += results.get(part);
            }
            totals.put(state, total);
        }
        return totals;
    }

    /**
     * Converts each recent activity entry into the client ActivityLog, keeping its activity, start
     * time and duration in the order the status returns them.
     */
    private List<ActivityLog> recentActivityFor(RepositoryStatus status) {
        final List<ActivityLog> recentActivity = new LinkedList<ActivityLog>();
        for (com.evbevex.fisheye.rep.activity.ActivityLog log : status.getRecentActivities().getAllItems()) {
            recentActivity.add(new ActivityLog(log.getActivity(), log.getStartTime(), log.getDuration()));
        }
        return recentActivity;
    }

    /**
     * The checks run in a fixed order: exists, then enabled, then STOPPED, so a disabled
     * repository fails on the enabled check before its state is read. A RepositoryConfigException
     * from start is logged and returned to the client as, for example, "Failed to start repository
     * foo: <cause message>".
     */
    @AdminRPCMethod
    public void startRepository(String name) throws InvalidRepositoryStateException, AuthorizationException,
            OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "starting",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.STOPPED);
        try {
            repoAdminService.start(name);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "start", e));
        }
    }

    /**
     * Requires an existing, enabled, RUNNING repository; stop is not wrapped in a try, so no
     * failure message is generated here.
     */
    @AdminRPCMethod
    public void stopRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "stopping",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);
        repoAdminService.stop(name);
    }

    /**
     * Requires RUNNING, then stops and waits; only if the returned state is STOPPED is start
     * called. Any other state gives an OperationFailureException and leaves the repository in
     * whatever state it reached.
     */
    @AdminRPCMethod
    public void restartRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException,
            NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "restarting",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);
        if (repoAdminService.stopAndWait(name, RESTART_WAIT_TIMEOUT) != com.atlassian.fisheye.spi.admin.data.RepositoryState.STOPPED) {
            throw new OperationFailureException("Repository took too long to stop, you may need to start it manually.");
        }
        try {
            repoAdminService.start(name);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "restart", e));
        }
    }

    /**
     * Passing !enable to ensureRepoEnabledState means enabling needs a currently disabled
     * repository and disabling needs a currently enabled one. Disabling additionally needs the
     * STOPPED state.
     */
    @AdminRPCMethod
    public void enableRepository(String name, boolean enable) throws InvalidRepositoryStateException, AuthorizationException,
            OperationFailureException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, !enable);
        if (!enable) {
            ensureRepoInRightState(name, repoAdminService.getState(name), "disabling",
                    com.atlassian.fisheye.spi.admin.data.RepositoryState.STOPPED);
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
     * The STOPPED requirement applies only to enabled repositories; a disabled one can be deleted
     * without a state check.
     */
    @AdminRPCMethod
    public void deleteRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException,
            NoSuchRepositoryException {
        ensureRepoExists(name);
        if (repoAdminService.isEnabled(name)) {
            ensureRepoInRightState(name, repoAdminService.getState(name), "deleting",
                    com.atlassian.fisheye.spi.admin.data.RepositoryState.STOPPED);
        }
        try {
            repoAdminService.delete(name);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "delete", e));
        }
    }

    /**
     * Bundles the charset lists from getRepositoryCharsets with the global default for showing
     * checkout URLs.
     */
    @AdminRPCMethod
    public RepositoryInitData getRepositoryInitData() throws AuthorizationException {
        return new RepositoryInitData(getRepositoryCharsets(), checkoutUrlAdminManager.getDefaultShowCheckoutUrl());
    }

    /**
     * Offers every charset name the running JVM supports, together with the default encodings for
     * CVS, Subversion and Perforce repositories.
     */
    @AdminRPCMethod
    public RepositoryCharsets getRepositoryCharsets() throws AuthorizationException {
        return new RepositoryCharsets(Charset.availableCharsets().keySet(), CvsScmConfig.DEFAULT_CVS_ENCODING.name(),
                SvnConstants.DEFAULT_SVN_ENCODING.name(), P4ScmConfig.DEFAULT_ENCODING);
    }

    /**
     * Precedence is LDAP, then host authentication, then custom; null when no security section
     * exists or none of the three is set.
     */
    protected AuthAvailable getAuthAvailable() {
        if (rootConfig.getConfig().isSetSecurity()) {
            if (rootConfig.getConfig().getSecurity().isSetLdap()) {
                return AuthAvailable.LDAP;
            } else if (rootConfig.getConfig().getSecurity().isSetHostAuth()) {
                return AuthAvailable.HOST;
            } else if (rootConfig.getConfig().getSecurity().isSetCustom()) {
                return AuthAvailable.CUSTOM;
            }
        }
        return null;
    }

    /**
     * Wraps one per-kind service update so updateRepository can choose the action through the kind
     * mapper and run it afterwards; the base update throws UnsupportedOperationException, so every
     * action returned overrides it.
     */
    private static abstract class RepoAction {
        public RepositoryUpdateResult update() throws RepositoryConfigException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * If a key name is set, loads the key pair stored under it in the HTTP session into the authentication data
     * expected by the RepositoryAdminService.
     */
    private void updateAuthenticationDataFromHttpSession(AuthenticationData authData) {
        // With no key name, the authentication data is left as the builder produced it. If the
        // name is missing from the session, both keys become null, because getAttribute returns
        // null for an unknown name.
        if (StringUtils.isNotEmpty(authData.getKeyName())) {
            Pair<String, String> keypair = loadKeyFromSession(authData.getKeyName());
            authData.setPublicKey(keypair.getFirst());
            authData.setPrivateKey(keypair.getSecond());
        }
    }

    /**
     * Converts client details to service data by kind, merging session key pairs into Git and
     * Mercurial data. Unlike createRepository, the disabled kind here goes through the obsolete
     * builder instead of yielding null. Used by getDefaultCheckoutURL and the connection test.
     */
    RepositoryData detailsToData(final RepositoryDetails details) {
        return details.getKind().map(new RepositoryKind.Mapper<RepositoryData>() {
            public RepositoryData forCvs() {
                return new CvsRepositoryDetailsServerBuilder().toServerType((CvsRepositoryDetails) details);
            }

            public RepositoryData forGit() {
                GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().toServerType((GitRepositoryDetails) details);
                updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                return gitRepData;
            }

            public RepositoryData forSubversion() {
                return new SvnRepositoryDetailsServerBuilder().toServerType((SvnRepositoryDetails) details);
            }

            public RepositoryData forPerforce() {
                return new PerforceRepositoryDetailsServerBuilder().toServerType((PerforceRepositoryDetails) details);
            }

            public RepositoryData forDisabled() {
                return new ObsoleteRepositoryDetailsServerBuilder().toServerType((ObsoleteRepositoryDetails)details);
            }

            public RepositoryData forMercurial() {
                HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder().toServerType((MercurialRepositoryDetails) details);
                updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                return hgRepData;
            }
        });
    }

    /**
     * Validation runs first and throws ValidationException with all messages before anything is
     * created. The conversion repeats detailsToData, except that the disabled kind maps to null.
     */
    @AdminRPCMethod
    public void createRepository(final RepositoryDetails details, final boolean enableImmediately, final Boolean showCheckoutURL, final CheckoutURLAttributes checkoutURLAttributes) throws AuthorizationException,
            OperationFailureException, ValidationException {
        ValidatorChain.validateAndThrowIfNotEmpty(details, addRepositoryValidators);
        try {
            RepositoryData repoData = details.getKind().map(new RepositoryKind.Mapper<RepositoryData>() {

                public RepositoryData forCvs() {
                    return new CvsRepositoryDetailsServerBuilder().toServerType((CvsRepositoryDetails) details);
                }

                public RepositoryData forGit() {
                    GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().toServerType((GitRepositoryDetails) details);
                    updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                    return gitRepData;
                }

                public RepositoryData forSubversion() {
                    return new SvnRepositoryDetailsServerBuilder().toServerType((SvnRepositoryDetails) details);
                }

                public RepositoryData forPerforce() {
                    return new PerforceRepositoryDetailsServerBuilder().toServerType((PerforceRepositoryDetails) details);
                }

                public RepositoryData forDisabled() {
                        return null;
                }

                public RepositoryData forMercurial() {
                    HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder()
                        .toServerType((MercurialRepositoryDetails) details);
                    updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                    return hgRepData;
                }
            });

            // A null result from the disabled kind skips creation and option setup entirely.
            if (repoData != null) {
                repoData.setEnabled(enableImmediately);
                repoAdminService.create(repoData);
                // Options are a read-modify-write: the options the service holds for the new
                // repository are fetched, the checkout URL flag and attributes are set, and the
                // whole object is saved back.
                RepositoryOptions options = repoAdminService.getRepositoryOptions(repoData.getName());
                options.setShowCheckoutURL(showCheckoutURL);
                options.setCheckoutURL(checkoutURLAttributes.toMap());
                repoAdminService.setRepositoryOptions(repoData.getName(), options);
            }
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "create", e));
        }

        // Starting is in its own try and catches any Exception, so a repository that was created
        // stays configured even when this start fails; the client gets "Failed to start new
        // repository ..." instead.
        try {
            if (enableImmediately) {
                repoAdminService.start(details.getName());
            }
        } catch (Exception e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "start new", e));
        }
    }

    /**
     * Runs the same chain as createRepository but returns the messages instead of throwing, so the
     * client can show problems before submitting.
     */
    @AdminRPCMethod
    public ValidationMessages validateNewRepository(final RepositoryDetails details) throws AuthorizationException {
        return ValidatorChain.validate(details, addRepositoryValidators);
    }

    /**
     * Tells the client how a path would be split under the given rules: its container id, logical
     * path and logical tail.
     */
    @AdminRPCMethod
    public SvnPathDetails analyseSvnPath(String testPath, boolean useAutoRules, SvnSymbolicRules customRules)
            throws AuthorizationException, OperationFailureException {
        SvnSymbolicType svnSymbolic = null;

        // A symbolic config is built only when auto rules are on or custom rules exist; otherwise
        // null is passed to the matcher.
        if (useAutoRules || customRules != null) {
            svnSymbolic = SvnSymbolicType.Factory.newInstance();
            svnSymbolic.setAutoRules(useAutoRules);
            if (customRules != null) {
                // Custom rules are appended in their list order within each group: trunk rules
                // first, then branch rules, then tag rules.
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
            // A path with no logical form gets the placeholder text "No Logical Path" and an empty
            // tail, never a null.
            if (logical == null) {
                pathDetails.setLogicalPath("No Logical Path");
                pathDetails.setLogicalTail("");
            } else {
                pathDetails.setLogicalPath(matcher.getLogicalPath(path).getPath());
                pathDetails.setLogicalTail(matcher.getLogicalTail(path).getPath());
            }

            return pathDetails;
        } catch (ConfigException e) {
            // A ConfigException from building the matcher or from matching is passed to the client
            // as an OperationFailureException with the exception as its cause.
            throw new OperationFailureException(e);
        }
    }

    /**
     * Marks the options as using a generated key pair and fills in the public key text only when a
     * key name is set and sshKeyManager reports that public key as existing; otherwise the options
     * are left unchanged.
     */
    private void initAuthenticationOptions(AuthenticationOptions authOptions) throws IOException {
        if (StringUtils.isNotEmpty(authOptions.getKeyName()) && sshKeyManager.getPublicKey(authOptions.getKeyName()).exists()) {
            authOptions.setStyle(AuthenticationStyle.GEN_SSH_KEY_PAIR);
            authOptions.setPublicKey(sshKeyManager.getPublicKeyContents(authOptions.getKeyName()));
        }
    }

    /**
     * Reverse of detailsToData: each stored type goes through its builder's toClientType,
     * CLEARCASE through the obsolete builder. Git and Mercurial also get their authentication
     * options filled in. Any other type throws IllegalArgumentException.
     */
    private RepositoryDetails toRepoDetails(RepositoryData repo) throws IOException {
        switch (repo.getType()) {
            case CVS:
                return new CvsRepositoryDetailsServerBuilder().toClientType((CvsRepositoryData) repo);
            case SUBVERSION:
                return new SvnRepositoryDetailsServerBuilder().toClientType((SvnRepositoryData) repo);
            case CLEARCASE:
                return new ObsoleteRepositoryDetailsServerBuilder().toClientType((ObsoleteRepositoryData)repo);
            case PERFORCE:
                return new PerforceRepositoryDetailsServerBuilder().toClientType((P4RepositoryData) repo);
            case HG:
                MercurialRepositoryDetails hgDetails =  new MercurialRepositoryDetailsServerBuilder().toClientType((HgRepositoryData) repo);
                initAuthenticationOptions(hgDetails.getAuthenticationOptions());
                return hgDetails;
            case GIT:
                GitRepositoryDetails gitDetails = new GitRepositoryDetailsServerBuilder().toClientType((GitRepositoryData)repo);
                initAuthenticationOptions(gitDetails.getAuthenticationOptions());
                return gitDetails;
            default:
                throw new IllegalArgumentException("Unsupported repository " + repo.getType().name());
        }
    }

    /**
     * Combines the full details, the per-repository options, the global defaults, the detailed
     * operational summary and the web items. Both DbException and IOException from the conversions
     * become OperationFailureException.
     */
    @AdminRPCMethod
    public FullRepositoryInfo getFullRepositoryInfo(String name) throws AuthorizationException, OperationFailureException,
            NoSuchRepositoryException {
        ensureRepoExists(name);
        try {
            RepositoryData repo = repoAdminService.getRepositoryData(name);
            return new FullRepositoryInfo(toRepoDetails(repo), toPerRepoOptions(repo), getRepositoryDefaults(),
                    toRepoOperationalSummary(repo, true), webItemsFor(name));
        } catch (DbException e) {
            throw new OperationFailureException(e);
        } catch (IOException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Same detailed summary that getFullRepositoryInfo includes, for clients that only need to
     * refresh status.
     */
    @AdminRPCMethod
    public RepositoryOperationalSummary getRepositoryOperationalSummary(String name) throws
            AuthorizationException,
            NoSuchRepositoryException {
        ensureRepoExists(name);
        return toRepoOperationalSummary(repoAdminService.getRepositoryData(name), true);
    }

    /**
     * Maps the stored defaults into the client RepositoryOptions with the statically imported
     * builder helpers; allow-includes go through pathToClientType while allow-excludes go through
     * globToClientType.
     */
    @AdminRPCMethod
    public com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions getRepositoryDefaults() throws AuthorizationException, OperationFailureException {
        try {
            DefaultRepositoryOptions defaultOptions = repoAdminService.getDefaultOptions();
            return new com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions(new LinkersSettings(toSimpleLinkersClientType(defaultOptions.getSimpleLinkers()),
                    toAdvancedLinkersClientType(defaultOptions.getAdvancedLinkers())),
                    defaultOptions.isAllowAnon(), defaultOptions.isAllowLoggedUsers(),
                    toGroupsSecuritiesClientType(defaultOptions.getRequiredGroups()),
                    new AllowProcessSettings(pathToClientType(defaultOptions.getAllowIncludes()),
                            globToClientType(defaultOptions.getAllowExcludes())),
                    toHiddenDirsClientType(defaultOptions.getHiddenDirectories()),
                    toTarballSettingsClientType(defaultOptions.getTarballSettings()),
                    toUpdateOptionsClientType(defaultOptions.getUpdateOptions()),
                    toCommitMessageSyntaxSettingsClientType(defaultOptions.getCommitMessageSyntaxSettings()),
                    defaultOptions.isChangesetDiscussionsEnabled(), defaultOptions.isWatchesEnabled(),
                    defaultOptions.getMaxIndexableSize(),
                    defaultOptions.getShowCheckoutURLs());
        } catch (DbException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Validation messages carry the "repositoryDefaults." prefix on their field keys. The stored
     * defaults are fetched, overwritten field by field and saved, so any field not set here keeps
     * its stored value.
     */
    @AdminRPCMethod
    public void setRepositoryDefaults(com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions defaults) throws AuthorizationException, OperationFailureException, ValidationException {
        Validator.Utils.validateAndThrowIfNonEmpty(defaults, new RepositoryOptionsServerValidator("repositoryDefaults."));
        try {
            DefaultRepositoryOptions defaultOptions = repoAdminService.getDefaultOptions();
            defaultOptions.setSimpleLinkers(toSimpleLinkersServerType(defaults.getLinkersSettings().getSimpleLinkers()));
            defaultOptions.setAdvancedLinkers(toAdvancedLinkersServerType(defaults.getLinkersSettings().getAdvancedLinkers()));
            defaultOptions.setAllowAnon(defaults.isAllowAnonymousAccess());
            defaultOptions.setAllowLoggedUsers(defaults.isAllowLoggedUsersAccess());
            defaultOptions.setRequiredGroups(toGroups(defaults.getGroupPermissions()));
            defaultOptions.setAllowIncludes(toCaseAwarePathsServerType(defaults.getAllowProcessSettings().getIncludes()));
            defaultOptions.setAllowExcludes(toCaseAwarePathGlobsServerType(defaults.getAllowProcessSettings().getExcludes()));
            defaultOptions.setHiddenDirectories(toCaseAwarePathsServerType(defaults.getHiddenDirsSettings().getDirs()));
            defaultOptions.setTarballSettings(toTarballSettingsServerType(defaults.getTarballsSettings()));
            defaultOptions.setCommitMessageSyntaxSettings(toCommitMessageSyntaxServerType(defaults.getCommitMessageSyntaxSettings()));
            defaultOptions.setChangesetDiscussionsEnabled(defaults.isAllowChangesetDiscussion());
            defaultOptions.setWatchesEnabled(defaults.isWatchersEnabled());
            defaultOptions.setMaxIndexableSize(defaults.getMaxIndexableSize());
            // The cast requires toUpdateOptionsServerType to return a DefaultUpdateOptions here;
            // any other subtype throws ClassCastException.
            defaultOptions.setUpdateOptions((DefaultUpdateOptions)toUpdateOptionsServerType(defaults.getUpdateOptions()));
            defaultOptions.setShowCheckoutURLs(defaults.getShowCheckoutURLs());
            repoAdminService.setDefaultOptions(defaultOptions);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(e);
        }
    }

    /**
     * Anything that is not a SimpleLinker is cast to AdvancedLinker, so another AbstractLinker
     * subtype would throw ClassCastException. Both branches run the client validator with an empty
     * prefix and then the server validator.
     */
    @AdminRPCMethod
    public ValidationMessages validateLinker(AbstractLinker linker) throws AuthorizationException {
        if (linker instanceof SimpleLinker) {
            return ValidatorChain.validate((SimpleLinker) linker, new SimpleLinkerClientValidator(""), new SimpleLinkerServerValidator());
        } else {
            return ValidatorChain.validate((AdvancedLinker) linker, new AdvancedLinkerClientValidator(""), new AdvancedLinkerServerValidator());
        }
    }

    @AdminRPCMethod
    public ValidationMessages validateGlob(CaseAwarePathGlob glob) throws AuthorizationException {
        // Reports problems under the field key "pattern", with "You must enter a pattern" as the
        // message for a missing glob, into a fresh message set.
        return ServerValidationUtils.validateGlob(glob.getGlob(), "pattern", "You must enter a pattern", new ValidationMessages());
    }

    /**
     * Requires an existing repository in the RUNNING state; the enabled flag is not checked
     * separately.
     */
    @AdminRPCMethod
    public void performIncrementalIndex(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoIsStarted(name, "Incremental index");

        // The thread-level Disposer instance is pushed before the indexer call and popped in
        // finally, so the push and pop stay paired even when starting the job throws.
        Disposer.pushThreadInstance();
        try {
            repoAdminService.getIndexer(name).startIncrementalIndexing();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Same checks and Disposer bracketing as performIncrementalIndex, starting the line count job
     * instead.
     */
    @AdminRPCMethod
    public void performLineCountReindex(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoIsStarted(name, "Line count reindex");

        Disposer.pushThreadInstance();
        try {
            repoAdminService.getIndexer(name).startLineCountReindexing();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Runs the full reindex without recloning.
     */
    @AdminRPCMethod
    public void performFullReindex(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        performFullReindex(name, false);
    }

    /**
     * Only existence is checked; all other preconditions are left to the service.
     */
    @AdminRPCMethod
    public void performFullReindex(String name, boolean reclone) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        try {
            // Unlike the other reindex operations there is no enabled or state check here. Both
            // failure kinds are logged and reported to the client.
            repoAdminService.fullReindex(name, reclone);
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(name, "fully reindex", e));
        } catch (TimeoutException e) {
            // timing out while waiting for the repository to stop is logged and reported to the caller
            Logs.APP_LOG.warn("Timed out waiting for the repository " + name + " to stop", e);
            // The client message omits the cause, which goes only to the warning log above.
            throw new OperationFailureException("Timed out waiting for the repository " + name + " to stop.");
        }
    }

    /**
     * Requires an existing repository in the RUNNING state; the request goes to the repository
     * handle rather than the indexer.
     */
    @AdminRPCMethod
    public void performCrucibleReindex(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoIsStarted(name, "Crucible reindex");

        Disposer.pushThreadInstance();
        try {
            RepositoryHandle repo = repositoryManager.getRepository(name);
            repo.requestCrucibleReindex();
        } catch (RepositoryHandle.StateException e) {
            // the state was already checked above
            throw new IllegalStateException(e);
        } finally {
            Disposer.popThreadInstance();
        }

    }

    /**
     * The kind check comes before the enabled check, so a non-CVS repository is rejected as the
     * wrong type whatever its state. No running check is made. The cast relies on a CVS
     * repository's indexer being a CvsRepositoryIndexer.
     */
    @AdminRPCMethod
    public void performCvsFullScan(String name) throws AuthorizationException, OperationFailureException,
            InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoIsA(name, RepositoryKind.CVS);
        ensureRepoEnabledState(name, true);

        Disposer.pushThreadInstance();
        try {
            ((CvsRepositoryIndexer) repoAdminService.getIndexer(name)).startFullScan();
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Checks run as exists, enabled, RUNNING and then kind, so a stopped repository of the wrong
     * type reports the state problem first. The revision range is passed to the indexer unchecked.
     */
    @AdminRPCMethod
    public void performSvnRevisionPropReindex(String name, long fromRevision, long toRevision)
            throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException,
            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "reindex SVN revision properties",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);
        ensureRepoIsA(name, RepositoryKind.SUBVERSION);

        Disposer.pushThreadInstance();
        try {
            ((SvnRepositoryIndexer) repoAdminService.getIndexer(name)).startRevisionPropertiesReindexing(fromRevision,
                    toRevision);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Same checks as the other reindex calls; Disposer.with handles the push and pop around the
     * Runnable instead of an explicit try/finally.
     */
    @AdminRPCMethod
    public void performChangesetCommentReindex(final String repositoryName) throws NoSuchRepositoryException, InvalidRepositoryStateException {
        ensureRepoExists(repositoryName);
        ensureRepoEnabledState(repositoryName, true);
        ensureRepoInRightState(repositoryName, repoAdminService.getState(repositoryName), "reindex changeset discussions",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);

        Disposer.with(new Runnable() {
            public void run() {
                repoAdminService.getIndexer(repositoryName).startChangesetCommentReindexing();
            }
        });
    }

    /**
     * Mirrors performSvnRevisionPropReindex for Perforce repositories, passing the changelist
     * range to the indexer unchecked.
     */
    @AdminRPCMethod
    public void performPerforceChangelistReindex(String name, long fromRevision, long toRevision)
            throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException,
            ValidationException, NoSuchRepositoryException {
        ensureRepoExists(name);
        ensureRepoEnabledState(name, true);
        ensureRepoInRightState(name, repoAdminService.getState(name), "reindex Perforce changelists",
                com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);
        ensureRepoIsA(name, RepositoryKind.PERFORCE);

        Disposer.pushThreadInstance();
        try {
            ((P4RepositoryIndexer) repoAdminService.getIndexer(name)).startChangelistReindexing(fromRevision,
                    toRevision);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Steps, in order: existence, details validation, options validation under the
     * "repositoryOptions." prefix, building the new options, the per-kind service update, then
     * saving the options. The reindex and restart flags of the two steps are ORed together.
     */
    @AdminRPCMethod
    public RepositoryUpdate updateRepository(final RepositoryDetails details, PerRepositoryOptions options) throws AuthorizationException,
            OperationFailureException, ValidationException, NoSuchRepositoryException {
        ensureRepoExists(details.getName());
        ValidatorChain.validateAndThrowIfNotEmpty(details, updateRepositoryValidators);
        Validator.Utils.validateAndThrowIfNonEmpty(options, new RepositoryOptionsServerValidator("repositoryOptions."));

        // Built before the try, so option conversion errors surface before the service update is
        // attempted.
        RepositoryOptions repositoryOptions = toRepositoryOptions(details, options);

        try {
            // The mapper only selects a RepoAction; its update, which declares
            // RepositoryConfigException, runs immediately after map returns, so a failure lands in
            // the catch below.
            RepositoryUpdateResult updateResult = details.getKind().map(new RepositoryKind.Mapper<RepoAction>() {
                public RepoAction forCvs() {
                    return new RepoAction() {
                        @Override
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            return repoAdminService.update(new CvsRepositoryDetailsServerBuilder().toServerType((CvsRepositoryDetails) details));
                        }
                    };
                }

                public RepoAction forGit() {
                    return new RepoAction() {
                        @Override
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            GitRepositoryData gitRepData = new GitRepositoryDetailsServerBuilder().toServerType((GitRepositoryDetails) details);
                            updateAuthenticationDataFromHttpSession(gitRepData.getAuthentication());
                            return repoAdminService.update(gitRepData);
                        }
                    };
                }

                public RepoAction forSubversion() {
                    return new RepoAction() {
                        @Override
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            return repoAdminService.update(new SvnRepositoryDetailsServerBuilder().toServerType((SvnRepositoryDetails) details));
                        }
                    };
                }

                public RepoAction forPerforce() {
                    return new RepoAction() {
                        @Override
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            return repoAdminService.update(new PerforceRepositoryDetailsServerBuilder().toServerType((PerforceRepositoryDetails) details));
                        }
                    };
                }
                // The disabled kind skips the service update and reports neither reindex nor
                // restart, so only option changes can raise the flags.
                public RepoAction forDisabled() {
                    return new RepoAction(){
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            return new RepositoryUpdateResult(false, false);
                        }
                    };
                }

                public RepoAction forMercurial() {
                    return new RepoAction() {
                        @Override
                        public RepositoryUpdateResult update() throws RepositoryConfigException {
                            HgRepositoryData hgRepData = new MercurialRepositoryDetailsServerBuilder().toServerType((MercurialRepositoryDetails) details);
                            updateAuthenticationDataFromHttpSession(hgRepData.getAuthentication());
                            return repoAdminService.update(hgRepData);
                        }
                    };
                }
            }).update();

            Pair<Boolean, Boolean> result = updateRepositoryOptions(details.getName(), repositoryOptions);

            // Example: the service update needs a restart but no reindex, and the allow-excludes
            // changed: reindex is false || true = true and restart is true || false = true.
            return new RepositoryUpdate(updateResult.isReindexRequired() || result.getFirst(),
                    updateResult.isRestartRequired() || result.getSecond());
        } catch (RepositoryConfigException e) {
            throw new OperationFailureException(generateMsgAndLogRepoActionFailure(details.getName(), "update", e));
        }
    }

    /**
     * The stored options are read and compared before the save; comparing after
     * setRepositoryOptions would compare the new options with themselves.
     */
    private Pair<Boolean, Boolean> updateRepositoryOptions(String repoName, RepositoryOptions newOptions) throws RepositoryConfigException {
        Pair<Boolean, Boolean> result = checkRestartAndReindex(newOptions, repoAdminService.getRepositoryOptions(repoName));

        // always set, even if unchanged
        repoAdminService.setRepositoryOptions(repoName, newOptions);
        return result;
    }

    /**
     * @return Pair of booleans, first is Reindex Yes/No (true/false), second is Restart Yes/No (true/false)
     */
    private Pair<Boolean, Boolean> checkRestartAndReindex(RepositoryOptions newOptions, RepositoryOptions oldOptions) {
        final boolean allowExcludesSame = oldOptions.getAllowExcludes().equals(newOptions.getAllowExcludes());
        final boolean allowIncludesSame = oldOptions.getAllowIncludes().equals(newOptions.getAllowIncludes());
        final boolean hiddenDirSame = oldOptions.getHiddenDirectories().equals(newOptions.getHiddenDirectories());

        return Pair.newInstance(!allowExcludesSame || !allowIncludesSame, !hiddenDirSame);
    }

    /**
     * Starts from the stored options, so fields not mapped here keep their values. Tarball and
     * commit message syntax settings may be null and are then stored as null. The checkout URL and
     * every other nested settings object are dereferenced directly and must be present.
     */
    private RepositoryOptions toRepositoryOptions(RepositoryDetails details, PerRepositoryOptions options) throws ValidationException,
            AuthorizationException {
        final RepositoryOptions repositoryOptions = repoAdminService.getRepositoryOptions(details.getName());

        repositoryOptions.setSimpleLinkers(toSimpleLinkersServerType(options.getLinkersSettings().getSimpleLinkers()));
        repositoryOptions.setAdvancedLinkers(toAdvancedLinkersServerType(options.getLinkersSettings().getAdvancedLinkers()));
        repositoryOptions.setUsingDefaultsPermissions(options.isUsingDefaultsPermissions());
        repositoryOptions.setAllowAnon(options.isAllowAnonymousAccess());
        repositoryOptions.setAllowLoggedUsers(options.isAllowLoggedUsersAccess());
        repositoryOptions.setRequiredGroups(toGroups(options.getGroupPermissions()));
        repositoryOptions.setAllowIncludes(toCaseAwarePathsServerType(options.getAllowProcessSettings().getIncludes()));
        repositoryOptions.setAllowExcludes(toCaseAwarePathGlobsServerType(options.getAllowProcessSettings().getExcludes()));
        repositoryOptions.setHiddenDirectories(toCaseAwarePathsServerType(options.getHiddenDirsSettings().getDirs()));
        repositoryOptions.setTarballSettings(options.getTarballsSettings() != null ? toTarballSettingsServerType(options
                .getTarballsSettings()) : null);
        repositoryOptions.setCommitMessageSyntaxSettings(options.getCommitMessageSyntaxSettings() != null ? toCommitMessageSyntaxServerType(
                options.getCommitMessageSyntaxSettings()) : null);
        repositoryOptions.setChangesetDiscussionsEnabled(options.isAllowChangesetDiscussion());
        repositoryOptions.setWatchesEnabled(options.isWatchersEnabled());
        repositoryOptions.setExternalAuthSettings(ExternalAuthSettingsServerHelper.toExternalAuthSettingsServerType(options.getExternalAuthSettings()));
        repositoryOptions.setUpdateOptions(toUpdateOptionsServerType(options.getUpdateOptions()));
        repositoryOptions.setShowCheckoutURL(options.getShowCheckoutURLs());
        repositoryOptions.setCheckoutURL(options.getCheckoutURL().toMap());
        repositoryOptions.setMaxIndexableSize(options.getMaxIndexableSize());

        return repositoryOptions;
    }

    /**
     * The conversion through detailsToData happens inside test(), so a failing conversion is also
     * caught and reported as a failed test with its log instead of escaping the RPC call.
     */
    @AdminRPCMethod
    public RepositoryConnectionTest testRepositoryConnection(final RepositoryDetails details) throws AuthorizationException,
            ValidationException {
        return testRepositoryConnection(new ConnectionTester() {
            public void test() throws Exception {
                        repoAdminService.testConnectionFor(detailsToData(details));
                    }
        });
    }

    /**
     * Captures INFO and above logged to APP_LOG during the test into a string, with an HTML layout
     * built with a per-call NDC tag of the form "verify-connection-<millis>".
     */
    private RepositoryConnectionTest testRepositoryConnection(ConnectionTester connectionTester)
            throws AuthorizationException, ValidationException {
        String ndc = "verify-connection-" + System.currentTimeMillis();
        Layout layout = new HtmlTesterLayout(HtmlTesterLayout.getDefaultStyle(), ndc, true);
        StringWriter writer = new StringWriter();
        WriterAppender appender = new WriterAppender(layout, writer);
        appender.setThreshold(Level.INFO);
        appender.setImmediateFlush(true);

        RepositoryConnectionTest test = new RepositoryConnectionTest();
        try {
            Logs.APP_LOG.addAppender(appender);
            NDC.push(ndc);

            // Any Throwable marks the test failed; IndexOutOfBoundsException is logged without its
            // stack trace, everything else with it.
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
            // The appender is removed and the NDC popped in finally, so a failing test does not
            // leave the shared logger writing into this writer; the captured text is stored on the
            // result on both paths.
            Logs.APP_LOG.removeAppender(appender);
            NDC.pop();
            test.setLog(writer.toString());
        }

        return test;
    }

    /**
     * Every ClearCase-related call in this class fails at once with the same
     * OperationFailureException message, without touching any service.
     */
    @AdminRPCMethod
    public List<String> getAllVobs() throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @AdminRPCMethod
    public List<String> getAllProjects() throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @AdminRPCMethod
    public List<String> getClearCaseBranches(String vob) throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    @AdminRPCMethod
    public List<String> getClearCaseStreams(String project) throws OperationFailureException {
        throw new OperationFailureException("ClearCase is no longer supported.");
    }

    /**
     * Stores the ssh keys in the HTTP session under a random name and returns that name, so that
     * they can be loaded later by loadKeyFromSession.
     */
    private String storeKeyInSession(KeyPair keypair) {
        // The random UUID keeps names from different generations apart; the two keys go under
        // "<uuid>.public" and "<uuid>.private". getSession() creates a session if the request has
        // none.
        String newKey = UUID.randomUUID().toString();
        HttpSession session = TotalityFilter.getRequest().getSession();
        session.setAttribute(newKey + ".public", keypair.getPublicKey());
        session.setAttribute(newKey + ".private", keypair.getPrivateKey());
        return newKey;
    }

    /**
     * Returns (public, private) in that order; each is null if its attribute is absent, and both
     * stay in the session after loading.
     */
    private Pair<String, String> loadKeyFromSession(String keyname) {
        HttpSession session = TotalityFilter.getRequest().getSession();
        return Pair.<String,String>newInstance((String)session.getAttribute(keyname+".public"),(String)session.getAttribute(keyname+".private"));
    }

    /**
     * The key manager is given the requested name; only the session key name and the public key go
     * back to the client, while the private key stays in the session until the details come back.
     * Any exception is logged with its cause and replaced by a generic message.
     */
    @AdminRPCMethod
    public GwtSshKey generateSSHKey(String name) throws OperationFailureException {
        try {
            Logs.APP_LOG.info("generating key pair for '" + name + "'");
            KeyPair keypair = sshKeyManager.generateKeyPair(name);
            String newKey = storeKeyInSession(keypair);
            return new GwtSshKey(newKey, keypair.getPublicKey());
        } catch (Exception e) {
            String message = "Failed to generate ssh key '" + name + "'. Check logs for more details.";
            Logs.APP_LOG.warn(message, e);
            throw new OperationFailureException(message);
        }
    }

    /**
     * Same shape as getRepositoryDefaults but for one repository, with allow-includes and
     * allow-excludes going through toCaseAwarePaths and toCaseAwareGlobs. It adds the
     * permission-defaults flag, the available external authentication, external auth settings and
     * the checkout URL attributes.
     */
    private PerRepositoryOptions toPerRepoOptions(RepositoryData repo) throws DbException {
        final RepositoryOptions repoOptions = repoAdminService.getRepositoryOptions(repo.getName());
        return new PerRepositoryOptions(new LinkersSettings(toSimpleLinkersClientType(repoOptions.getSimpleLinkers()),
                toAdvancedLinkersClientType(repoOptions.getAdvancedLinkers())),
                repoOptions.isUsingDefaultsPermissions(), repoOptions.isAllowAnon(),
                repoOptions.isAllowLoggedUsers(),
                toGroupsSecuritiesClientType(repoOptions.getRequiredGroups()),
                new AllowProcessSettings(toCaseAwarePaths(repoOptions.getAllowIncludes()), toCaseAwareGlobs(repoOptions.getAllowExcludes())),
                toHiddenDirsClientType(repoOptions.getHiddenDirectories()),
                toTarballSettingsClientType(repoOptions.getTarballSettings()),
                toUpdateOptionsClientType(repoOptions.getUpdateOptions()),
                toCommitMessageSyntaxSettingsClientType(repoOptions.getCommitMessageSyntaxSettings()),
                repoOptions.isChangesetDiscussionsEnabled(),
                repoOptions.isWatchesEnabled(),
                getAuthAvailable(),
                ExternalAuthSettingsServerHelper.toExternalAuthSettingsClientType(repoOptions.getExternalAuthSettings()),
                repoOptions.getMaxIndexableSize(),
                repoOptions.getShowCheckoutURL(),
                new CheckoutURLAttributes(repoOptions.getCheckoutURL())
            );
    }

    /**
     * Copies regex, name and logical value from a client rule into a freshly added config rule.
     */
    private void copy(SymbolicRule from, SvnSymbolicRuleType to) {
        to.setRegex(from.getRegex());
        to.setName(from.getName());
        to.setLogical(from.getLogical());
    }

    /**
     * Example: action "start", name "foo" and exception message "boom" give "Failed to start
     * repository foo: boom", logged at error level with the exception and returned for the client.
     */
    private String generateMsgAndLogRepoActionFailure(String name, String action, Exception e) {
        final String message = String.format("Failed to %s repository %s: %s", action, name, e.getMessage());
        Logs.APP_LOG.error(message, e);
        return message;
    }

    /**
     * Existence is judged by the repository manager's handle, not by the admin service's data.
     */
    private void ensureRepoExists(String name) throws NoSuchRepositoryException {
        if (repositoryManager.getRepository(name) == null) {
            throw new NoSuchRepositoryException("A repository with the name \"" + name + "\" does not exist.");
        }
    }

    /**
     * Example: name "foo", state RUNNING, needed STOPPED, action "deleting" gives "Repository
     * 'foo' (currently running) must be stopped before deleting." The state must be non-null
     * whenever it differs from needed, because its name is formatted.
     */
    private void ensureRepoInRightState(String name, com.atlassian.fisheye.spi.admin.data.RepositoryState state, String desiredAction, com.atlassian.fisheye.spi.admin.data.RepositoryState needed)
            throws InvalidRepositoryStateException {
        if (state != needed) {
            throw new InvalidRepositoryStateException(String.format(
                    "Repository '%s' (currently %s) must be %s before %s.",
                    name, state.name().toLowerCase(Locale.US), needed.name().toLowerCase(Locale.US), desiredAction));
        }
    }

    /**
     * Shortcut that reads the current state and requires RUNNING.
     */
    private void ensureRepoIsStarted(String name, String desiredAction) throws InvalidRepositoryStateException {
        ensureRepoInRightState(name, repoAdminService.getState(name), desiredAction, com.atlassian.fisheye.spi.admin.data.RepositoryState.RUNNING);
    }

    /**
     * A kind mismatch is reported as NoSuchRepositoryException, using the kind's pretty name in
     * the message.
     */
    private void ensureRepoIsA(String name, RepositoryKind kind) throws NoSuchRepositoryException {
        if (kind != toRepoKind(repoAdminService.getRepositoryData(name))) {
            throw new NoSuchRepositoryException(String.format("This operation is invalid because the repository %s is not of type %s",
                    name, kind.getPrettyName()));
        }
    }

    /**
     * Maps service types to client kinds one to one, HG becoming MERCURIAL; any other type throws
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
            default:
                throw new IllegalArgumentException("Unexpected repository type: " + repo.getType());
        }
    }


    /**
     * Null unless the engine reports an error.
     */
    private String errorMessageFor(RepositoryStatus status) {
        return status.getEngineHasError() ? status.getEngineError() : null;
    }

    /**
     * Null unless the status says a message is available.
     */
    private String messageFor(RepositoryStatus status) {
        return status.isMessageAvailable()? status.getMessage() : null;
    }

    /**
     * Enabled repositories map the service state to the client enum of the same name, which must
     * exist; a null state throws. Disabled repositories are reported as DISABLED without asking
     * the service.
     */
    private RepositoryState repoStateFor(RepositoryData repo, boolean enabled) {
        if (enabled) {
            com.atlassian.fisheye.spi.admin.data.RepositoryState state = repoAdminService.getState(repo.getName());

            if (state != null) {
                return RepositoryState.valueOf(state.name());
            } else {
                throw new RuntimeException("State of an enabled repository cannot be null");
            }
        } else {
            return RepositoryState.DISABLED;
        }
    }

    /**
     * Lists the module's repositories as name and description pairs, in the order the module
     * returns them.
     */
    private List<ScmPluginRepositorySummary> listRepos(SCMModule scmModule) {
        List<ScmPluginRepositorySummary> repoNames = new LinkedList<ScmPluginRepositorySummary>();
        for (SCMRepository repository : scmModule.getRepositories()) {
            repoNames.add(new ScmPluginRepositorySummary(repository.getName(), repository.getDescription()));
        }
        return repoNames;
    }

    /**
     * Formats the time since the last scan with DateHelper.age and appends " ago"; null when there
     * is no indexing status or no recorded scan.
     */
    private String lastIndexUpdate(RepositoryIndexingStatus status) {
        if (status != null) {
            Date lastScanTime = status.getLastScanTime();
            if (lastScanTime != null) {
                return DateHelper.age(lastScanTime.getTime(), System.currentTimeMillis()) + " ago";
            }
        }
        return null;
    }

    /**
     * A missing indexing status becomes "nothing in progress" with an empty message, so the client
     * never receives null details.
     */
    private RepositoryIndexingDetails indexingDetailsFor(RepositoryIndexingStatus indexingStatus) {
        if (indexingStatus == null) {
            return new RepositoryIndexingDetails(false, false, false, "");
        }

        return new RepositoryIndexingDetails(indexingStatus.isFullIndexingInProgress(),indexingStatus.isIncrementalIndexingInProgress(),indexingStatus.isLinesOfContentIndexingInProgress(),indexingStatus.getMessage());
    }

    /**
     * The XOR is true when expected and actual differ. Example: shouldAlreadyBeEnabled true and a
     * disabled repository give true ^ false = true, so it throws "... is not enabled."; true ^
     * true = false passes.
     */
    private void ensureRepoEnabledState(String name, boolean shouldAlreadyBeEnabled)
            throws InvalidRepositoryStateException {
        if (shouldAlreadyBeEnabled ^ repoAdminService.isEnabled(name)) {
            throw new InvalidRepositoryStateException(String.format("Operation not permitted. " +
                     "Repository: '%s' is not " + (shouldAlreadyBeEnabled ? "enabled" : "disabled") + ".", name));
        }
    }

    /**
     * Takes the request from adminRequestTracker and fetches the repository operation items for
     * the named repository.
     */
    protected List<WebItem> webItemsFor(String name) {
        return convert(WebFragmentDataFactory.getWebItemsForRepo(adminRequestTracker.getCurrentRequestDetails().getServletRequest(),
                "system.admin.repo.operation", name));
    }

    /**
     * Copies each web item field for field into the client type, keeping the input order; the list
     * is presized to the input size.
     */
    private List<WebItem> convert(List<WebItemData> in) {
        List<WebItem> out = new ArrayList<WebItem>(in.size());
        for (WebItemData inWebItem : in) {
            out.add(new WebItem(inWebItem.getUrl(), inWebItem.getLinkText(), inWebItem.getTooltip(), inWebItem.getIconUrl(),
                    inWebItem.getHasIcon(), inWebItem.getHasTooltip(), inWebItem.getIconWidth(), inWebItem.getIconHeight(),
                    inWebItem.getStyleClass(), inWebItem.getModuleKey()));
        }
        return out;
    }

    /**
     * Exposes the tracker passed to the constructor.
     */
    public AdminRequestTracker getAdminTracker() {
        return adminRequestTracker;
    }

    /**
     * One connection attempt for testRepositoryConnection; any Throwable it throws counts as a
     * failed test.
     */
    private interface ConnectionTester {
        public void test() throws Exception;
    }
}
