/*
 * Converts Subversion repository configuration between the server data object and the client
 * details object, as one implementation of RepositoryDetailsServerBuilder. toClientType flattens
 * the server object into details plus an AdvancedOptions block, and toServerType rebuilds a server
 * object, applying that block only when it is present. The private helpers copy the trunk, branch
 * and tag symbolic rules between the two rule types, and map the initial-import mode to a boolean
 * through the keys "notags" and "none".
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnSymbolicRules;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SvnRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<SvnRepositoryData, SvnRepositoryDetails> {
    /**
     * The initial-import key is null-checked first, so a missing mode becomes false. Custom
     * symbolic rules are always converted, even when the built-in rules are in use.
     */
    public SvnRepositoryDetails toClientType(SvnRepositoryData repo) {
        return new SvnRepositoryDetails(repo.getName(), repo.getDescription(),
                repo.getUrl(), repo.getPath(), repo.getUsername(), repo.getPassword(),
                new SvnRepositoryDetails.AdvancedOptions(
                        RepositoryDetailsServerBuilder.Utils.valueOf(repo.isStoreDiff()),
                        repo.getBlockSize(),
                        repo.getCommandTimeout(),
                        repo.getConnectionsPerSecond(),
                        RepositoryDetailsServerBuilder.Utils.charsetNameOf(repo.getCharset()),
                        repo.getAccessCode(),
                        repo.getStartRevision(),
                        fromInitialImport(repo.getInitialImport() == null ? null : repo.getInitialImport().getKey()),
                        RepositoryDetailsServerBuilder.Utils.valueOf(repo.isFollowBase()),
                        RepositoryDetailsServerBuilder.Utils.valueOf(repo.isUsingInbuiltSymbolicRules()),
                        customSymbolicRulesFor(repo)
                )
        );
    }

    public SvnRepositoryData toServerType(SvnRepositoryDetails options) {
        // Name and URL go through the constructor and every other field through setters.
        SvnRepositoryData repo = new SvnRepositoryData(options.getName(), options.getUrl());
        repo.setPath(options.getPath());
        repo.setUsername(options.getUsername());
        repo.setPassword(options.getPassword());
        repo.setDescription(options.getDescription());
        // Without advanced options only the built-in symbolic rules flag is set; every other
        // advanced field keeps whatever value the SvnRepositoryData constructor gives it.
        if (options.getAdvancedOptions() != null) {
            repo.setBlockSize(options.getAdvancedOptions().getBlockSize());
            repo.setCommandTimeout(options.getAdvancedOptions().getOpTimeout());
            repo.setConnectionsPerSecond(options.getAdvancedOptions().getThrottle());
            // A null charset name stays null. Otherwise Charset.forName throws for an illegal or
            // unsupported name.
            repo.setCharset(options.getAdvancedOptions().getCharset() == null ?
                    null :
                    Charset.forName(options.getAdvancedOptions().getCharset())
            );
            repo.setAccessCode(options.getAdvancedOptions().getAccessCode());
            repo.setStartRevision(options.getAdvancedOptions().getStartRevision());
            // The client boolean becomes "notags" or "none" through toInitialImport, and that key
            // is parsed by ImportMode.fromString.
            repo.setInitialImport(ImportMode.fromString(toInitialImport(options)));
            repo.setFollowBase(options.getAdvancedOptions().isFollowBaseMoves());

            repo.setUsingInbuiltSymbolicRules(options.getAdvancedOptions().isUseBuiltinSymbolicRules());
            SvnSymbolicRules customSymbolicRules = options.getAdvancedOptions().getCustomSymbolicRules();
            // When no custom rules are sent, all three rule lists are set to empty lists rather
            // than being left unset.
            if (customSymbolicRules != null) {
                repo.setTrunks(toSpiRules(customSymbolicRules.getTrunkRules()));
                repo.setBranches(toSpiRules(customSymbolicRules.getBranchRules()));
                repo.setTags(toSpiRules(customSymbolicRules.getTagRules()));
            } else {
                repo.setTrunks(Collections.<SvnRepositoryData.SymbolicRule>emptyList());
                repo.setBranches(Collections.<SvnRepositoryData.SymbolicRule>emptyList());
                repo.setTags(Collections.<SvnRepositoryData.SymbolicRule>emptyList());
            }

            repo.setStoreDiff(options.getAdvancedOptions().isStoreDiffInfo());
        } else {
            // No advanced options specified, we'll use the defaults
            repo.setUsingInbuiltSymbolicRules(true);
        }

        return repo;
    }

    /**
     * Builds the client rule set in trunk, branch, tag order, matching the SvnSymbolicRules
     * constructor arguments.
     */
    private SvnSymbolicRules customSymbolicRulesFor(SvnRepositoryData repo) {
        return new SvnSymbolicRules(
                toSymbolicRules(repo.getTrunks()),
                toSymbolicRules(repo.getBranches()),
                toSymbolicRules(repo.getTags())
        );
    }

    /**
     * Copies regex, name and logical path prefix into a new LinkedList in input order.
     */
    private List<SymbolicRule> toSymbolicRules(Collection<SvnRepositoryData.SymbolicRule> rules) {
        List<SymbolicRule> result = new LinkedList<SymbolicRule>();
        for (SvnRepositoryData.SymbolicRule rule : rules) {
            result.add(new SymbolicRule(rule.getRegex(), rule.getName(), rule.getLogicalPathPrefix()));
        }
        return result;
    }

    /**
     * true becomes "notags" and false becomes "none"; fromInitialImport turns "notags" back into
     * true.
     */
    private String toInitialImport(SvnRepositoryDetails options) {
        return options.getAdvancedOptions().getInitialImport() ? "notags" : "none";
    }

    private boolean fromInitialImport(String initialImport) {
        // Only the exact key "notags" gives true; null, "none" or any other key gives false.
        if ("notags".equals(initialImport)) {
            return true;

        } else {
            return false;
        }
    }

    private Collection<SvnRepositoryData.SymbolicRule> toSpiRules(List<SymbolicRule> rules) {
        List<SvnRepositoryData.SymbolicRule> result = new ArrayList<SvnRepositoryData.SymbolicRule>(rules.size());

        for (SymbolicRule rule : rules) {
            // The client field getLogical supplies the server rule's logical path prefix.
            result.add(new SvnRepositoryData.SymbolicRule(rule.getRegex(), rule.getName(), rule.getLogical()));
        }

        return result;
    }


}
