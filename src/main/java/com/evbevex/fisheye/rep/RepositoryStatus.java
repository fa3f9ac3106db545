/*
 * Holds the live status of one repository so worker threads can write it and UI readers can see
 * it: a status message and engine error, flags for scanning, indexing and Crucible indexing, pause
 * timing, and a count of changesets per ChangeSetIndexingState. Most fields are volatile, and the
 * counts sit in a concurrent map of AtomicIntegers. The constructor calls reset, so the map has an
 * entry for every state before any count is read. The progress getters combine those counts with
 * totalChangesets to give scanning and indexing percentages.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.RecentHistory;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates the current state of the Repository
 */
public class RepositoryStatus {

  // general metadata
  private volatile String message;
  /**
   * Empty or blank means no error, because getEngineHasError tests with isNotBlank, so a value of
   * only spaces also reads as no error.
   */
  private volatile String engineError;
  private volatile boolean stopRequested;
  /**
   * Null until updateLastSlurpTime first runs, and reset sets it back to null; isDoingInitialSlurp
   * relies on that null.
   */
  private volatile Date lastSlurpTime;
  private final String repositoryName;
  private final String messagePrefix;
  private volatile boolean locSlurpInProgress;
  private RecentHistory recentActivities = new RecentHistory(10);

  // scanning stats
  private final ConcurrentMap<ChangeSetIndexingState, AtomicInteger> indexingStateCounts = new ConcurrentHashMap<ChangeSetIndexingState, AtomicInteger>();
  /**
   * -1 marks the total as unknown. calculatePercentage then raises the total to the completed
   * count, so the percentages read 0.0 while no work is counted and 100.0 once any is.
   */
  private volatile int totalChangesets = -1;

  private volatile boolean refreshing;
  private volatile boolean initialScanningComplete;
  private volatile boolean initialIndexingComplete;
  private volatile boolean initialCrucibleIndexingComplete;

  private volatile boolean upgrading;
  private volatile boolean active;
  private volatile boolean pollingDisabled;
  private volatile boolean indexingUpToDate;

  private volatile boolean paused;
  /**
   * Long.MIN_VALUE means no pause is set; reset and finishPause restore it, and getPauseEndSeconds
   * checks for it.
   */
  private volatile long pauseEndTime;


  public RepositoryStatus(String repositoryName) {
    this.repositoryName = repositoryName;
    // Built once, so every debug line from setMessage carries the repository name, for example
    // "Status change [core]: Indexing content...".
    this.messagePrefix = "Status change [" + repositoryName + "]: ";
    reset();
  }

  /**
   * Leaves the scanning and indexing completion flags, totalChangesets, locSlurpInProgress and the
   * upgrading, active, polling and up-to-date flags as they were. Setting
   * initialCrucibleIndexingComplete to true and refreshing to false makes isScanInProgress report
   * false afterwards.
   */
  public void reset() {
    message = "";
    engineError = "";
    refreshing = false;
    initialCrucibleIndexingComplete = true;
    stopRequested = false;
    lastSlurpTime = null;

    // Puts in a new AtomicInteger for each state, which replaces any counter a caller got earlier
    // through getIndexingStateCounts. The work getters call get(state) with no null check, so
    // every state needs an entry.
    for (ChangeSetIndexingState state : ChangeSetIndexingState.values()) {
      indexingStateCounts.put(state, new AtomicInteger(0));
    }

    paused = false;
    pauseEndTime = Long.MIN_VALUE;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getMessage() {
    return message;
  }

  public String getEngineError() {
    return engineError;
  }

  public boolean getEngineHasError() {
    return StringUtils.isNotBlank(engineError);
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  public boolean isInitialCrucibleIndexingComplete() {
    return initialCrucibleIndexingComplete;
  }

  public void setInitialCrucibleIndexingComplete(boolean initialCrucibleIndexingComplete) {
    this.initialCrucibleIndexingComplete = initialCrucibleIndexingComplete;
  }

  public boolean isInitialIndexingComplete() {
    return initialIndexingComplete;
  }

  public void setInitialIndexingComplete(boolean initialIndexingComplete) {
    this.initialIndexingComplete = initialIndexingComplete;
  }

  public boolean isInitialScanningComplete() {
    return initialScanningComplete;
  }

  public void setInitialScanningComplete(boolean initialScanningComplete) {
    this.initialScanningComplete = initialScanningComplete;
  }

  public void setMessage(String message) {
    this.message = message;
    // The blank value is still stored; only the debug log is skipped for a null, empty or
    // whitespace message.
    if (!StringUtils.isNotBlank(message)) return;

    if (Logs.APP_LOG.isDebugEnabled()) {
      Logs.APP_LOG.debug(messagePrefix + message);
    }
  }

  public void setMessageForIndexingContent(Path path, int pathIndex, int count) {
    String msg = String.format("Indexing content: %s (%d of %d) %.0f%% complete.",
                               path,
                               pathIndex,
                               count,
                               asPercentage(pathIndex, count));

    setMessage(msg);
  }

  /**
   * pathIndex is taken as a float so the division is not integer division. 3 of 4 gives 75.0, and
   * a count of zero or less gives 0 instead of dividing by zero. The %.0f format then rounds, so 1
   * of 3 shows as 33%.
   */
  private float asPercentage(float pathIndex, int count) {
    return count > 0 ? 100 * pathIndex / count : 0;
  }

  /**
   * Unlike getEngineHasError, this only checks for null or empty, so a message of spaces counts as
   * available.
   */
  public boolean isMessageAvailable() {
    return message != null && message.length() > 0;
  }

  public void setEngineError(String engineError) {
    this.engineError = engineError;
    if (!StringUtils.isNotBlank(engineError)) return;

    if (Logs.APP_LOG.isDebugEnabled()) {
      Logs.APP_LOG.debug("Engine Error Set [" + repositoryName + "]: " + engineError);
    }
  }

  /**
   * After the prefix, adds one line for each throwable in the cause chain, giving the class name
   * and then the message. A RuntimeException wrapping an IOException gives the prefix plus two
   * lines. A null ex leaves just the prefix, and a null message is written as "null".
   */
  public void setEngineError(String prefix, Throwable ex) {
    StringBuilder sb = new StringBuilder(prefix);
    Throwable t = ex;
    while (t != null) {
      sb.append("\n");
      sb.append(t.getClass().getName());
      sb.append(": ");
      sb.append(t.getMessage());
      t = t.getCause();
    }
    setEngineError(sb.toString());
  }

  public void setRefreshing(boolean refreshing) {
    this.refreshing = refreshing;
  }

  public boolean isStopRequested() {
    return stopRequested;
  }

  /**
   * Clears the error and the message before throwing, so a stopped repository shows neither a
   * stale progress message nor an error.
   */
  public void throwOnStopRequested() {
    if (stopRequested) {
      setEngineError("");
      setMessage("");
      throw new StopRequestedException();
    }
  }

  /**
   * Package-private, so only classes in this package can set or clear the request that
   * throwOnStopRequested acts on.
   */
  void setStopRequested(boolean stopRequested) {
    this.stopRequested = stopRequested;
  }

  /**
   * Returns the time that the repository was last slurped, or null if it hasn't been
   */
  public Date getLastSlurpTime() {
    return lastSlurpTime;
  }

  public void updateLastSlurpTime() {
    this.lastSlurpTime = new Date();
  }

  public boolean isLocSlurpInProgress() {
    return locSlurpInProgress;
  }

  public void setLocSlurpInProgress(boolean locSlurpInProgress) {
    this.locSlurpInProgress = locSlurpInProgress;
  }

  public RecentHistory getRecentActivities() {
    return recentActivities;
  }

  public ConcurrentMap<ChangeSetIndexingState, AtomicInteger> getIndexingStateCounts() {
    return indexingStateCounts;
  }

  public int getTotalChangesets() {
    return totalChangesets;
  }

  public void setTotalChangesets(int totalChangesets) {
    this.totalChangesets = totalChangesets;
  }

  public String toString() {
    return "RepositoryStatus{" +
        "message='" + message + '\'' +
        ", engineError='" + engineError + '\'' +
        ", refreshing=" + refreshing +
        ", initialIndexingComplete=" + initialIndexingComplete +
        ", initialCrucibleIndexingComplete=" + initialCrucibleIndexingComplete +
        ", stopRequested=" + stopRequested +
        ", lastSlurpTime=" + lastSlurpTime +
        ", repositoryName='" + repositoryName + '\'' +
        ", messagePrefix='" + messagePrefix + '\'' +
        ", locSlurpInProgress=" + locSlurpInProgress +
        ", recentActivities=" + recentActivities +
        '}';
  }

  //Start of getters used by UI observers of status
  public boolean isDoingInitialSlurp() {
    // True only while a scan is running and no slurp time has been recorded yet.
    return isScanInProgress() && getLastSlurpTime() == null;
  }

  /**
   * True once the full scan, up to its Crucible indexing, is done (the same test
   * RepositoryHandle.getDetailedStateDescription makes).
   */
  public boolean isDoneFullSlurp() {
    return isInitialCrucibleIndexingComplete();
  }

  public boolean isScanInProgress() {
    // While refreshing is set, this stays true even after the initial Crucible indexing has
    // finished.
    return !isInitialCrucibleIndexingComplete() || isRefreshing();
  }

  public boolean isScanning() {
    return !isInitialScanningComplete();
  }

  public boolean isIndexing() {
    return !isInitialIndexingComplete();
  }

  public int getTotalIndexingWork() {
    // Allows 4 units per changeset, matching the per-state weights summed in
    // getCompletedIndexingWork. For example, 10 changesets give 40.
    return getTotalChangesets() * 4;
  }

  public int getCompletedIndexingWork() {
    int total = 0;
    // Sums the counts from INFILLED through COMPLETE, weighting each state by its distance from
    // INFILLED plus one: a changeset in INFILLED counts 1 and one in the next state counts 2. With
    // 5 changesets in INFILLED and 2 in the next state, the work is 5 + 4 = 9.
    for (int stateOrdinal = ChangeSetIndexingState.INFILLED.ordinal(); stateOrdinal <= ChangeSetIndexingState.COMPLETE.ordinal(); ++stateOrdinal) {
      int factor = stateOrdinal - ChangeSetIndexingState.INFILLED.ordinal() + 1;
      ChangeSetIndexingState state = ChangeSetIndexingState.getState(stateOrdinal);
      total += indexingStateCounts.get(state).intValue() * factor;
    }

    return total;
  }

  public int getCompletedScanningWork() {
    int total = 0;
    // Each state from SCANNED through COMPLETE counts once per changeset, so a changeset at or
    // past SCANNED counts as scanned.
    for (int stateOrdinal = ChangeSetIndexingState.SCANNED.ordinal(); stateOrdinal <= ChangeSetIndexingState.COMPLETE.ordinal(); ++stateOrdinal) {
      ChangeSetIndexingState state = ChangeSetIndexingState.getState(stateOrdinal);
      total += indexingStateCounts.get(state).intValue();
    }

    return total;
  }

  private double calculatePercentage(int part, int total) {
    // Caps the result at 100, so 12 units done against a total of 10 gives 100.0, not 120.0. A
    // total of zero or less with no work done gives 0.0.
    if (part > total) total = part;  // if we divide works, ultimately, some changeset will do more than it's share
    return total <= 0 ? 0.0 : (100.0 * part) / total;
  }

  public double getScanningPercentage() {
    return calculatePercentage(getCompletedScanningWork(), getTotalChangesets());
  }

  public double getIndexingPercentage() {
    return calculatePercentage(getCompletedIndexingWork(), getTotalIndexingWork());
  }

  public void setNumEmptyChangesets(int numEmptyChangesets) {
    // Adds to the COMPLETE count rather than replacing it, so two calls with 3 add 6 completed
    // changesets.
    indexingStateCounts.get(ChangeSetIndexingState.COMPLETE).addAndGet(numEmptyChangesets);
  }

  public void incrementNumEmptyChangesets() {
    indexingStateCounts.get(ChangeSetIndexingState.COMPLETE).incrementAndGet();
  }

  public void setUpgrading(boolean upgrading) {
    this.upgrading = upgrading;
  }

  public boolean isUpgrading() {
    return upgrading;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isPollingDisabled() {
    return pollingDisabled;
  }

  public void setPollingDisabled(boolean pollingDisabled) {
    this.pollingDisabled = pollingDisabled;
  }

  //End of getters used by UI observers of status
  public void setIndexingUpToDate(boolean indexingUpToDate) {
    this.indexingUpToDate = indexingUpToDate;
  }

  public boolean isIndexingUpToDate() {
    return indexingUpToDate;
  }

  public void startPause(long pauseEndTime) {
    paused = true;
    this.pauseEndTime = pauseEndTime;
  }

  public boolean isPaused() {
    return paused;
  }

  public long getPauseEndTime() {
    return pauseEndTime;
  }

  public void finishPause() {
    paused = false;
    pauseEndTime = Long.MIN_VALUE;
  }

  public long getPauseEndSeconds() {
    // This turns negative once the end time has passed. Integer division truncates toward zero.
    // With no pause set, the end time is Long.MIN_VALUE and the result is as negative as it gets.
    if (pauseEndTime == Long.MIN_VALUE) return Long.MIN_VALUE / 1000;
    // With 5,500 ms left this gives 5, and 1,500 ms after the end it gives -1.
    return (pauseEndTime - System.currentTimeMillis()) / 1000;
  }
}
