/*
 * Serves a repository's commit-graph page and its side requests. Each do* entry point first runs
 * the base action's execute() and returns at once unless that gives "success". doViewCommitGraph
 * resolves an optional csid to a changeset, either directly or through a tag. doMoreInfo wraps a
 * changeset and its comments in a ChangeSetHolder. Branch set, mode and highlighter come from
 * cookie preferences loaded in setServletRequest. When no branch set is saved, getBranches falls
 * back to the default branch plus branches from the newest commits. The lazily filled fields are
 * computed once per action instance.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.plugin.descriptor.VisHighlightPluginModule;
import com.atlassian.fisheye.plugin.descriptor.VisHighlightPluginModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ViewCommitGraphAction extends BaseCommitGraphAction {
  public static final String VIEW_GRAPH_PATH = "graph";
  /**
   * Limits for the recent-branch fallback: it collects at most 5 branches and walks at most 100
   * changesets back from the newest.
   */
  private static final int MAX_RECENT_BRANCHES = 5;
  private static final int MAX_COMMITS_TO_WALK = 100;

  private final PluginAccessor pluginAccessor;
  private final EntityLinkService entityLinkService;
  private final ChangesetCommentManager changesetCommentManager;

  private String csid;
  private CookiePreferences preferences;
  private ChangeSetHolder changesetHolder;
  private ChangeSet changeset;
  private Set<String> branches;
  private Set<String> recentlyActiveBranches;
  private VisualisationPref visualisationPref;

  // Branches that should be ignored for particular repository types
  private static Map<ScmType, Set<String>> ignoredBranches = Maps.newHashMap();
  static {
    // Only SVN has an entry. Other repository types get null from the map, and then no branch is
    // skipped.
    ignoredBranches.put(ScmType.SVN, Sets.newHashSet("root:"));
  }

  public ViewCommitGraphAction() {
    // All collaborators are null here. getHighlighters, isJiraProjectMapped and doMoreInfo
    // dereference them, so those need the autowired constructor.
    this(null, null, null, null, null, null, null);
  }

  @Autowired
  public ViewCommitGraphAction(final RepositoryManager repositoryManager,
                    final UserManager userManager, final EffectiveUserProvider effectiveUserProvider,
                    final PluginAccessor pluginAccessor,
                    final EntityLinkService entityLinkService, final RootConfig rootConfig,
                    final ChangesetCommentManager changesetCommentManager) {
    super(repositoryManager, userManager, effectiveUserProvider, rootConfig);
    this.pluginAccessor = pluginAccessor;
    this.entityLinkService = entityLinkService;
    this.changesetCommentManager = changesetCommentManager;
  }

  public String doSaveBranchSet() {
    // Saving a branch set does nothing beyond execute(), whose result is returned unchanged.
    return execute();
  }

  public String doViewCommitGraph() {
    final String ret = execute();
    if (!"success".equals(ret)) {
      return ret;
    }

    if (!StringUtil.nullOrEmpty(getCsid())) {
      RevisionCache revisionCache = getRevisionCache();
      // If the csid is not a changeset id, it is tried as a tag and the tag's changeset is used.
      // If neither matches, changeset stays null and the page still succeeds.
      changeset = revisionCache.getChangeSet(getCsid());
      if (changeset == null) {
        Tag tag = revisionCache.getTag(getCsid());
        if (tag != null) {
          changeset = revisionCache.getChangeSet(tag.getChangesetId());
        }
      }
    }
    return "success";
  }

  public String doMoreInfo() {
    final String ret = execute();
    if (!"success".equals(ret)) {
      return ret;
    }

    RevisionCache revisionCache = getRevisionCache();
    ChangeSet changeset = revisionCache.getChangeSet(getCsid());
    if (changeset == null) {
      // Unlike doViewCommitGraph, an unknown csid here gives "error", and tags are not tried.
      return "error";
    }

    final WaybackSpec waybackSpec = new WaybackSpec();
    RepositoryConfig repositoryConfig = getRepositoryHandle().getCfg();
    changesetHolder = new ChangeSetHolder(changeset,
        new ChangeSetHolder.Context(
          waybackSpec, revisionCache.isCaseSensitive(), 15, new Path(), getRepositoryName(),
            repositoryConfig.getRepositoryType(), revisionCache.getDefaultBranch()),
        repositoryConfig.isSupportsBranchFilter(), SpringContext.<CommitterUserMappingManager>getComponent("committerUserMappingManager"));
    // The holder's comments are looked up by the changeset's repository name and id.
    changesetHolder.setComments(changesetCommentManager.getCommentsForChangeset(changeset.getRepName(), changeset.getId()));

    return "success";
  }

  public Set<String> getBranches() {
    // Computed once per instance. Later calls return the same set, including any branch added
    // below.
    if (branches == null) {
      branches = getVisualisationPref().getBranchSet();
      if (branches == null) {
        // This is the cached recentlyActiveBranches object itself, so adding the changeset's
        // branch below also changes that cached set.
        branches = getRecentlyActiveBranches();
      }

      if (getChangeset() != null) {
        // make sure we're showing the branch that this csid is on (if csid is present)
        if (!containsAny(branches, getChangeset().getBranches())) {
          String branch = getChangeset().getBranch();
          if (branch != null) {
            branches.add(branch);
          }
        }
      }
    }
    return branches;
  }

  public String getDefaultBranchName() {
    return getRevisionCache().getDefaultBranch();
  }

  public boolean isRecentlyActiveBranchLimitExceeded() {
    int branchCount = getRevisionCache().getBranches().size();
    // Returns true only when the branch count is strictly above the configured limit.
    return branchCount > FishEyeSysProps.RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT;
  }

  /**
   * Returns true on the first element of c2 that is found in c1, and false when c2 is empty.
   */
  private <E> boolean containsAny(Collection<E> c1, Collection<E> c2) {
    for (E item : c2) {
      if (c1.contains(item)) {
        return true;
      }
    }
    return false;
  }

  public VisualisationPref.Mode getBranchMode() {
    return getVisualisationPref().getMode();
  }

  public String getHighlighterName() {
    return getVisualisationPref().getHighlighterName();
  }

  public VisualisationPref getVisualisationPref() {
    if (visualisationPref == null) {
      // Needs setServletRequest to have run first, since preferences is assigned only there.
      visualisationPref = preferences.getVisualisationPref(getRepositoryName());
    }
    return visualisationPref;
  }

  @Override
  public void setServletRequest(final HttpServletRequest request) {
    super.setServletRequest(request);
    preferences = PreferenceManager.getPreferences(request);
  }

  public String getCsid() {
    return csid;
  }

  public void setCsid(final String csid) {
    this.csid = csid;
  }

  public List<VisHighlightPluginModule> getHighlighters() {
    // Lists.transform gives a lazy view, so getModule runs each time an element is read, not once.
    return Lists.transform(
        pluginAccessor.getEnabledModuleDescriptorsByClass(VisHighlightPluginModuleDescriptor.class),
        new Function<VisHighlightPluginModuleDescriptor, VisHighlightPluginModule>()
        {
          @Override
          public VisHighlightPluginModule apply(VisHighlightPluginModuleDescriptor from)
          {
            return from.getModule();
          }
        }
    );
  }

  public ChangeSetHolder getChangesetHolder() {
    return changesetHolder;
  }

  protected Set<String> getRecentlyActiveBranches() {
    if (recentlyActiveBranches == null) {
      // A LinkedHashSet keeps insertion order: the default branch first, then branches as they are
      // met from the newest changeset backwards.
      recentlyActiveBranches = new LinkedHashSet<String>();

      final String defaultBranch = getRevisionCache().getDefaultBranch();
      if (!StringUtil.nullOrEmpty(defaultBranch)) {
        recentlyActiveBranches.add(defaultBranch);
      }

      int c = 0;
      final ListIterator<ChangeSet> iterator = getRevisionCache().getChangeSets().iteratorFromEnd();
      ScmType repositoryType = getRepositoryHandle().getCfg().getRepositoryType();
      Set<String> ignore = ignoredBranches.get(repositoryType);
      // Stops at 5 branches, at 100 changesets, or when history runs out. The size is checked only
      // between changesets, so one changeset on several branches can push the set past 5.
      while (iterator.hasPrevious() && recentlyActiveBranches.size() < MAX_RECENT_BRANCHES && c < MAX_COMMITS_TO_WALK) {
        Set<String> csBranches = iterator.previous().getBranches();
        c++;
        for (String csBranch : csBranches) {
          if (ignore != null && ignore.contains(csBranch)) {
            continue;                      
          }
          recentlyActiveBranches.add(csBranch);
        }
      }
    }
    return recentlyActiveBranches;
  }

  public boolean isJiraProjectMapped() {
    // True when at least one Jira project entity link exists for this repository.
    return entityLinkService.getEntityLinks(getRepositoryHandle(), JiraProjectEntityType.class).iterator().hasNext();
  }

  public String getDefaultAvatarUrl() {
    return AvatarTypeInfo.getFullUnknownAvatarUrl(null);
  }

  public ChangeSet getChangeset() {
    return changeset;
  }
}
