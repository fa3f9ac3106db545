/*
 * Declares the calls the admin UI makes over GWT RPC to manage repositories: summaries, lifecycle
 * changes by name, creation and update with validation, several kinds of reindex, the repository
 * defaults, and helpers that analyse Subversion paths, browse ClearCase and generate SSH keys. The
 * checked exceptions each method declares are part of the RPC contract. GWT passes a declared
 * exception to the client as itself, so adding or removing one changes what the UI can catch. Most
 * calls that take a repository name declare NoSuchRepositoryException.
 */
package com.atlassian.fecru.gwt.admin.client;

import com.atlassian.fecru.gwt.admin.shared.AuthorizationException;
import com.atlassian.fecru.gwt.admin.shared.InvalidRepositoryStateException;
import com.atlassian.fecru.gwt.admin.shared.NoSuchRepositoryException;
import com.atlassian.fecru.gwt.admin.shared.OperationFailureException;
import com.atlassian.fecru.gwt.admin.shared.auth.GwtSshKey;
import com.atlassian.fecru.gwt.admin.shared.repositories.AbstractLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob;
import com.atlassian.fecru.gwt.admin.shared.repositories.CheckoutURLAttributes;
import com.atlassian.fecru.gwt.admin.shared.repositories.FullRepositoryInfo;
import com.atlassian.fecru.gwt.admin.shared.repositories.PerRepositoryOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoriesSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryAdminTabData;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryCharsets;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryConnectionTest;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryInitData;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOperationalSummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositorySummary;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryUpdate;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnPathDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnSymbolicRules;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationException;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

import java.util.List;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The repository admin service the admin UI calls: repositories listed, created, changed,
 * started and stopped, reindexed, and the repository defaults.
 */
public interface RepositoryAdminRpcService extends RemoteService {
    /**
     * Takes summaries and returns them, and, like the other tab and URL lookups up to
     * getStashTabHtml, declares no checked exceptions at all.
     */
    List<RepositorySummary> getRepositoriesDetails(List<RepositorySummary> summaries);

    /**
     * Works from the details passed in rather than a repository name, so it needs no saved
     * repository.
     */
    CheckoutURLAttributes getDefaultCheckoutURL(RepositoryDetails details);

    String getStashTabHtml();

    /**
     * Tabs for one named repository; the next method returns the tabs of the defaults page.
     */
    List<RepositoryAdminTabData> getRepositoryAdminTabs(String repoName);

    List<RepositoryAdminTabData> getRepositoryAdminDefaultTabs();

    RepositoriesSummary getRepositoriesSummary() throws AuthorizationException;

    /**
     * stopRepository is the only one of these lifecycle calls that declares no
     * OperationFailureException.
     */
    void startRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException;

    void stopRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, NoSuchRepositoryException;

    void restartRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException;

    /**
     * One call covers both enabling and disabling, chosen by enable.
     */
    void enableRepository(String name, boolean enable) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException;

    void deleteRepository(String name) throws InvalidRepositoryStateException, AuthorizationException, OperationFailureException, NoSuchRepositoryException;

    RepositoryInitData getRepositoryInitData() throws AuthorizationException;

    RepositoryCharsets getRepositoryCharsets() throws AuthorizationException;

    /**
     * Visibility is a Boolean, so besides true and false it can carry null.
     */
    void createRepository(RepositoryDetails details, boolean enableImmediately, Boolean showCheckoutURL, CheckoutURLAttributes checkoutURLAttributes) throws AuthorizationException, OperationFailureException, ValidationException;

    /**
     * Reports problems as returned messages instead of throwing ValidationException as
     * createRepository does, so the form can show them without a failed call.
     */
    ValidationMessages validateNewRepository(RepositoryDetails details) throws AuthorizationException;

    SvnPathDetails analyseSvnPath(String testPath, boolean useAutoRules, SvnSymbolicRules customRules) throws AuthorizationException, OperationFailureException;

    FullRepositoryInfo getFullRepositoryInfo(String name) throws AuthorizationException, OperationFailureException, NoSuchRepositoryException;

    RepositoryOperationalSummary getRepositoryOperationalSummary(String name) throws AuthorizationException, NoSuchRepositoryException;

    com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions getRepositoryDefaults() throws AuthorizationException, OperationFailureException;

    /**
     * Unlike the getter, the setter also declares ValidationException.
     */
    void setRepositoryDefaults(com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions defaults) throws AuthorizationException, OperationFailureException, ValidationException;

    ValidationMessages validateLinker(AbstractLinker linker) throws AuthorizationException;

    ValidationMessages validateGlob(CaseAwarePathGlob glob) throws AuthorizationException;

    void performIncrementalIndex(String name) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    void performLineCountReindex(String name) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    void performFullReindex(String name) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    /**
     * Overload of the single-argument full reindex with a reclone flag.
     */
    void performFullReindex(String name, boolean reclone) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    void performCrucibleReindex(String name) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    void performCvsFullScan(String name) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    /**
     * The revision range is given as two longs; this interface does not fix whether the ends are
     * inclusive.
     */
    void performSvnRevisionPropReindex(String name, long fromRevision, long toRevision) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    /**
     * Unlike the other reindex calls, declares only NoSuchRepositoryException and
     * InvalidRepositoryStateException, and no AuthorizationException.
     */
    void performChangesetCommentReindex(String repositoryName) throws NoSuchRepositoryException, InvalidRepositoryStateException;

    void performPerforceChangelistReindex(String name, long fromRevision, long toRevision) throws AuthorizationException, OperationFailureException, InvalidRepositoryStateException, ValidationException, NoSuchRepositoryException;

    /**
     * Returns a RepositoryUpdate to describe the outcome rather than returning void.
     */
    RepositoryUpdate updateRepository(RepositoryDetails details, PerRepositoryOptions options) throws AuthorizationException, OperationFailureException, ValidationException, NoSuchRepositoryException;

    /**
     * Works from details rather than a name, so unsaved settings can be tested, and it declares no
     * NoSuchRepositoryException.
     */
    RepositoryConnectionTest testRepositoryConnection(RepositoryDetails details) throws AuthorizationException, ValidationException;

    /**
     * The ClearCase lookups declare only OperationFailureException. Branches are listed per VOB
     * and streams per project.
     */
    List<String> getAllVobs() throws OperationFailureException;

    List<String> getAllProjects() throws OperationFailureException;

    List<String> getClearCaseBranches(String vob) throws OperationFailureException;

    List<String> getClearCaseStreams(String project) throws OperationFailureException;

    /**
     * Generates a key pair under the given name and returns it as a GwtSshKey.
     */
    GwtSshKey generateSSHKey(String name) throws OperationFailureException;
}
