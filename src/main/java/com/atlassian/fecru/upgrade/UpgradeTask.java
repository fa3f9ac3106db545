package com.atlassian.fecru.upgrade;

/**
 * An upgrade step found by DefaultUpgradeManager: a concrete class whose name ends in
 * "UpgradeTask", in one of the program's packages, with a no-argument constructor.
 */
public interface UpgradeTask {
    /**
     * @return the task's name; tasks run in name order and two tasks of one name count as one
     */
    String getName();
}
