package com.atlassian.fecru.upgrade;

/**
 * An upgrade run in the background after startup.
 */
public interface BackgroundUpgradeTask extends UpgradeTask, Runnable {
}
