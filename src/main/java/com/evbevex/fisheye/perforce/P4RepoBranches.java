package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * p4 cache branches; optimises the resolution of files from branch mappings by maintaining an in-mem set of active branches
 * and associated mappings.
 * <p/>
 * This is queryable by the scanner and cache to resolve branches for P4ChangePath / filepaths. Its also responsible
 * for loading and storing up the working set of branches in p4. These are initially loaded from the P4 file rev index,
 * and subsequently partial-scanned and updated in the repository.
 */

public class P4RepoBranches {
    /**
     * branchTimes is filled from stored data and updated on each scan. branchSpecs and
     * branchNotInRepo exist only in memory and are rebuilt by the constructor.
     */
    private final Map<String, Long> branchTimes = new HashMap<String, Long>();        // map of branch names -> modified times
    private final Map<String, P4BranchSpec> branchSpecs = new HashMap<String, P4BranchSpec>();        // map of branch names -> branch mappings
    private final Set<String> branchNotInRepo = new HashSet<String>(); //set of branches that are not for this repository

    private final P4RevInfoDAO fileRevDao;
    private final P4Scanner scanner;

    /**
     * This rebuilds the in-memory state from stored branches only, without contacting the server.
     */
    public P4RepoBranches(P4RevInfoDAO p4RevInfoDAO, P4Scanner scanner) {
        this.fileRevDao = p4RevInfoDAO;
        this.scanner = scanner;

        List<P4BranchSpec> allBranchSpecs = new ArrayList<P4BranchSpec>();
        p4RevInfoDAO.loadBranches(branchTimes, allBranchSpecs);
        for (P4BranchSpec branchSpec : allBranchSpecs) {
            recordBranchInCache(branchSpec);
        }
    }

    protected Map<String, P4BranchSpec> getBranchSpecs() {
        return branchSpecs;
    }

    /**
     * A branch is fetched when its time is new or later, or when its spec was neither kept nor
     * rejected. Entries with null times are skipped. A stop request ends the loop between
     * branches, and the branches not yet seen are picked up by the next call.
     */
    public void updateBranchMappings() throws P4ClientException, DbException {
        // 1. find all client branches with their update times
        Map<String, Long> updatedTimes = scanner.getClient().getBranchUpdateTimes();
        // 2. add all new client mappings
        for (Map.Entry<String, Long> entry : updatedTimes.entrySet()) {
            String branchName = entry.getKey();
            Long newTime = entry.getValue();

            // if we already have loaded the branch spec from p4 or decided that we will not
            // process the branch it is for, then do nothing.
            if (newTime != null) {
                // lookup the current update time, if any
                Long oldTime = branchTimes.get(branchName);
                boolean branchSpecNotLoaded = !branchSpecs.containsKey(branchName) && !branchNotInRepo.contains(branchName);

                if (oldTime == null || newTime > oldTime || branchSpecNotLoaded) {
                    if (branchSpecNotLoaded) Logs.APP_LOG.info("Retrieving missing branch spec for branch '" + branchName + "' in repo '" + scanner.getRepositoryInfo().getRepositoryName() + "'");
                    Logs.APP_LOG.debug("Adding/Updating branch: " + branchName + ", old update time is " + oldTime + ", and update new time is " + newTime);
                    // The time is recorded before the fetch. If getBranchSpec returns null,
                    // nothing is stored, and only branchSpecNotLoaded causes a retry on the next
                    // pass.
                    branchTimes.put(branchName, newTime);
                    loadBranchInfo(branchName, newTime);
                }
            }

            if (scanner.getStatus().isStopRequested()) break;   // exit early
        }
    }

    private void loadBranchInfo(String branchName, long branchTime) throws P4ClientException, DbException {
        P4BranchSpec branchSpec = scanner.getClient().getBranchSpec(branchName);
        if (branchSpec != null) {
            fileRevDao.storeBranch(branchSpec, branchTime);
            recordBranchInCache(branchSpec);
        }
    }

    /**
     * A spec is kept once any mapping has both ends in the repository. Each mapping checked before
     * that adds the name to branchNotInRepo. A spec with no mappings lands in neither set and is
     * fetched again on every pass.
     */
    private void recordBranchInCache(P4BranchSpec branchSpec) {
        String branchName = branchSpec.getName();
        branchSpecs.remove(branchName);
        for (P4BranchMapping mapping : branchSpec.getMappings()) {
            if (scanner.getRepositoryInfo().isPathInRepo(mapping.getTo(), -1)
                    && scanner.getRepositoryInfo().isPathInRepo(mapping.getFrom(), -1)) {
                branchSpecs.put(branchName, branchSpec);
                break;
            } else {
                branchNotInRepo.add(branchName);
            }
        }
    }

    /**
     * The first matching mapping wins. HashMap iteration order is unspecified, so when several
     * branches match, which one is returned is not defined. "head" is returned when none match.
     */
    public String getChangePathBranch(P4ChangePath changePath) {
        for (Map.Entry<String, P4BranchSpec> entry : branchSpecs.entrySet()) {
            String name = entry.getKey();
            P4BranchSpec branchSpec = entry.getValue();
            for (P4BranchMapping mapping : branchSpec.getMappings()) {
                if (mapping.matches(changePath)) {
                    return name;
                }
            }
        }
        return "head";
    }
}
