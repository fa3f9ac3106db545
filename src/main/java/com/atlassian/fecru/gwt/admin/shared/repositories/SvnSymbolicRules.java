/*
 * Groups the trunk, branch and tag rule lists of a Subversion repository into one serializable
 * value. The lists are stored and returned as given, with no copy made here.
 * SvnRepositoryClientValidator walks each list and requires a regex in every rule.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * The custom trunk, branch and tag rules of a Subversion repository.
 */
public class SvnSymbolicRules implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<SymbolicRule> trunkRules;
    private List<SymbolicRule> branchRules;
    private List<SymbolicRule> tagRules;

    protected SvnSymbolicRules() {
    }

    public SvnSymbolicRules(List<SymbolicRule> trunkRules, List<SymbolicRule> branchRules, List<SymbolicRule> tagRules) {
        this.trunkRules = trunkRules;
        this.branchRules = branchRules;
        this.tagRules = tagRules;
    }

    public List<SymbolicRule> getTrunkRules() {
        return trunkRules;
    }

    public List<SymbolicRule> getBranchRules() {
        return branchRules;
    }

    public List<SymbolicRule> getTagRules() {
        return tagRules;
    }
}
