/*
 * Base for a pipeline step that moves svn changesets one indexing state forward.
 * processChangesetEntry turns the entry into a single id or an inclusive id range and fetches the
 * stored ids in it. classifyChangesets then sorts each id. Ids already in the target state are
 * skipped. Ids already handled by this processor's version only get their state updated, inside
 * one database write-locked task. Ids in exactly the preceding state go to the subclass's
 * processChangesets, and any other id is logged and skipped. Subclasses supply the target state,
 * version number, lock priority and the actual work.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetProcessor;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongRBTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.log4j.NDC;

/**
 * Processes a range of svn changesets
 */
public abstract class Svn2ChangesetProcessor implements ChangeSetProcessor
{
    /**
     * Writes both this processor's version and its target state for the changeset, which lets
     * classifyChangesets later spot a matching version.
     */
    protected void updateIndexingState(final SvnChangeSetDAO changeSetDAO, final long csid)
    {
        changeSetDAO.updateIndexingState(Long.toString(csid), getVersion(), getResultingState());
    }

    /**
     * Only the state directly before the target, as given by previous(), is accepted; anything
     * else is logged as an error and skipped.
     */
    protected boolean checkIndexingState(final String csid, final ChangeSetIndexingState currentState)
    {
        final ChangeSetIndexingState requiredState = getResultingState().previous();
        if (currentState != requiredState)
        {
            final String message = "Changeset " + csid + " is not in correct state (it is " + currentState + ") for this processor: "
                    + getClass().getSimpleName() + ". Should be " + requiredState;
            Logs.APP_LOG.error(message);
            return false;
        }
        return true;
    }

    /**
     * Final, so subclasses cannot skip the classification, locking and cleanup done here. Returns
     * true when nothing needed work; stop requests and cancellation return false without logging.
     */
    public final boolean processChangesetEntry(final RepositoryHandle handle, final ChangeSetEntry entry) throws RepositoryHandle.StateException
    {
        // Returns before NDC and Disposer are pushed, so this early exit needs no cleanup.
        if(!handle.isRunning())
        {
            return false;
        }
        
        final ChangeSetIndexingState nextState = getResultingState();
        final Timer timer = new Timer(nextState.toString() + " Processing " + entry.getId());
        NDC.push(handle.getName());
        Svn2RepositoryEngine engine = null;
        // The per-thread Disposer is popped in the innermost finally, so it is released even if
        // timer.end or NDC.pop throws.
        Disposer.pushThreadInstance();
        boolean processed = false;
        try
        {
            engine = (Svn2RepositoryEngine) handle.acquireEngine();
            // A stop requested while the engine was being acquired ends the run here through
            // StopRequestedException.
            handle.getStatus().throwOnStopRequested();
            final Svn2Cache cache = engine.getInternalRevisionCache();

            final long start;
            final long end;
            // A range from 100 to 105 gives start 100 and end 105, while a single id 42 gives
            // start and end 42. A non-numeric id throws NumberFormatException, which the general
            // catch logs before pausing the engine.
            if (entry.isRange())
            {
                start = Long.parseLong(entry.getFromID());
                end = Long.parseLong(entry.getToID());
            }
            else
            {
                start = end = Long.parseLong(entry.getId());
            }

            final SvnChangeSetDAO changesetDAO = cache.getChangeSetDAO();
            final LongSortedSet csids = changesetDAO.getSvnChangeSetIds(start, end);

            final LongSortedSet alreadyProcessedCsids = new LongRBTreeSet();
            final LongSortedSet toProcessCsids = new LongRBTreeSet();
            classifyChangesets(cache, csids, alreadyProcessedCsids, toProcessCsids);

            // The write lock is taken only when there are state-only updates, and all of them
            // happen inside one DbTask.
            if (!alreadyProcessedCsids.isEmpty())
            {
                cache.withDbWriteLock(getDbLockPriority(), new DbTask<Void>()
                {
                    public Void perform(final _ItemSpace itemSpace)
                    {
                        for (final long csid : alreadyProcessedCsids)
                        {
                            updateIndexingState(changesetDAO, csid);
                        }
                        return null;
                    }
                });
            }

            // An empty work set counts as success, so an entry whose changesets were all skipped
            // or only had their state updated returns true.
            if (!toProcessCsids.isEmpty())
            {
                processed = processChangesets(engine, toProcessCsids);
                engine.getStatus().setMessage("");
                Logs.APP_LOG.info("Done " + nextState + " Processing " + entry.getId() + " result = " + processed);
            }
            else
                processed = true;
        }
        catch (StopRequestedException e)
        {
            processed = false;
        }
        catch (CancellationException e)
        {
            processed = false;
        }
        catch (Exception e)
        {
            // A failure that happens while a stop is requested is treated like a stop, with no log
            // and no pause. engine is still null if acquireEngine failed, so there is nothing to
            // pause.
            if (!handle.getStatus().isStopRequested())
            {
                Logs.APP_LOG.error("Error processing changeset " + entry.getId(), e);
                if (engine != null)
                    engine.startPause(e);
            }
            processed = false;
        }
        finally
        {
            try
            {
                timer.end();
                NDC.pop();
            }
            finally
            {
                Disposer.popThreadInstance();
            }
        }
        return processed;
    }

    /**
     * The checks run in a fixed order: existence, then target state, then handler version, then
     * required previous state. A changeset that already carries a matching version is therefore
     * never checked against the previous state.
     */
    private void classifyChangesets(final Svn2Cache cache, final LongSortedSet csids, final LongSortedSet alreadyProcessedCsids, final LongSortedSet toProcessCsids)
    {
        final ChangeSetIndexingState nextState = getResultingState();
        final SvnChangeSetDAO changesetDAO = cache.getChangeSetDAO();
        for (final long longCsid : csids)
        {
            final String csid = Long.toString(longCsid);
            if (!changesetDAO.exists(csid))
            {
                continue;
            }

            final ChangeSetIndexingState currentIndexingState = changesetDAO.getIndexingState(csid);
            if (currentIndexingState == nextState)
            {
                continue;
            }

            // If the stored version equals getVersion, only the state is updated. With stored 3
            // and current 3 the changeset is not reprocessed; with stored 2 and current 3 it falls
            // through to the state check.
            final Long handlerVersion = changesetDAO.getChangesetHandlerVersion(csid, nextState);
            if (handlerVersion != null && handlerVersion == getVersion())
            {
                alreadyProcessedCsids.add(longCsid);
                continue;
            }

            if (checkIndexingState(csid, currentIndexingState))
            {
                toProcessCsids.add(longCsid);
            }
        }
    }

    /**
     * Receives only changesets that passed the state check, in ascending id order because the set
     * is sorted. Its return value becomes the result of processChangesetEntry.
     */
    protected abstract boolean processChangesets(Svn2RepositoryEngine engine, LongSortedSet csids) throws RepositoryClientException, LicensePolicyException, IOException;

    protected abstract ChangeSetIndexingState getResultingState();

    /**
     * Compared with the handler version stored per changeset, so raising it makes earlier handled
     * changesets eligible for full processing again.
     */
    protected abstract long getVersion();

    /**
     * Passed to withDbWriteLock when state-only updates are written.
     */
    protected abstract int getDbLockPriority();

}
