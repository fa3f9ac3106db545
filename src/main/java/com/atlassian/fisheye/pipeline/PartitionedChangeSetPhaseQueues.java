/*
 * Keeps, for each phase, a map from repository to its queue of entries, and hands entries to
 * workers under the object's monitor. take blocks in wait until poll finds an entry of an unparked
 * repository or shutdown is set, and each change that can make an entry available calls notifyAll.
 * A taken entry is recorded against its worker name until updateAndRelease moves it to the next
 * phase, puts it back at the front of its own phase, or drops it when its repository was removed
 * in the meantime. The depth counters track queued entries only, not those in progress.
 */
package com.atlassian.fisheye.pipeline;

import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Phase queues kept apart per repository, so that one big repository does not hold up the
 * others. With fairness on, repositories take turns; otherwise the oldest changeset goes first.
 * The queues live in memory: the pipeline rebuilds them from the changesets' indexing states
 * when a repository starts.
 */
public class PartitionedChangeSetPhaseQueues implements ChangeSetPhaseQueues {

    private final File dir;
    private final boolean fairness;
    /**
     * For each phase, the repositories in the order they get a turn; a repository's entries stay
     * in the order they were added, except retries, which go back to the front.
     */
    private final Map<PipelinePhase, LinkedHashMap<String, LinkedList<ChangeSetEntry>>> queues =
            new EnumMap<PipelinePhase, LinkedHashMap<String, LinkedList<ChangeSetEntry>>>(PipelinePhase.class);
    private final Map<PipelinePhase, AtomicInteger> depths = new EnumMap<PipelinePhase, AtomicInteger>(PipelinePhase.class);
    /** entries taken by a worker and not yet released, by worker name */
    private final Map<String, ChangeSetEntry> inProgress = new LinkedHashMap<String, ChangeSetEntry>();
    private final Set<String> parked = new HashSet<String>();
    /** repositories removed while one of their entries was being processed */
    private final Set<String> removed = new HashSet<String>();
    /**
     * Set only by shutdown and never cleared; once set, take returns null.
     */
    private boolean shutdown;

    public PartitionedChangeSetPhaseQueues(File dir, boolean fairness) {
        this.dir = dir;
        this.fairness = fairness;
        for (PipelinePhase phase : PipelinePhase.values()) {
            queues.put(phase, new LinkedHashMap<String, LinkedList<ChangeSetEntry>>());
            depths.put(phase, new AtomicInteger(0));
        }
    }

    public synchronized void put(ChangeSetEntry entry, PipelinePhase phase) {
        // Entries released to DONE leave the pipeline here, so nothing is queued or counted for
        // that phase.
        if (phase == PipelinePhase.DONE) {
            return;
        }
        // A new entry for the repository lifts the removed marker, so releases of its in-flight
        // entries are queued again from then on.
        removed.remove(entry.getRepository());
        queueFor(phase, entry.getRepository()).addLast(entry);
        depths.get(phase).incrementAndGet();
        notifyAll();
    }

    public synchronized void insertChangeSetsIntoQueue(PipelinePhase phase, String repository, Iterable<ChangeSetEntry> entries) {
        for (ChangeSetEntry entry : entries) {
            put(entry, phase);
        }
    }

    public synchronized ChangeSetEntry take(String workerName, PipelinePhase phase) throws InterruptedException {
        while (!shutdown) {
            ChangeSetEntry entry = poll(phase);
            if (entry != null) {
                inProgress.put(workerName, entry);
                return entry;
            }
            // wait releases the monitor; put, updateAndRelease, unparkEntries and shutdown call
            // notifyAll to wake it. Entries of a parked repository do not end the wait.
            wait();
        }
        return null;
    }

    private ChangeSetEntry poll(PipelinePhase phase) {
        LinkedHashMap<String, LinkedList<ChangeSetEntry>> byRepository = queues.get(phase);
        String chosen = null;
        long oldest = Long.MAX_VALUE;
        // With fairness on, the first unparked non-empty repository in map order wins. Without it,
        // the repository whose head has the smallest timestamp wins: heads at 100 and 50 pick the
        // second. On a tie the earlier repository is kept, because the test is strict.
        for (Map.Entry<String, LinkedList<ChangeSetEntry>> e : byRepository.entrySet()) {
            if (parked.contains(e.getKey()) || e.getValue().isEmpty()) {
                continue;
            }
            if (fairness) {
                chosen = e.getKey();
                break;
            }
            long timestamp = e.getValue().getFirst().getTimestamp();
            if (chosen == null || timestamp < oldest) {
                chosen = e.getKey();
                oldest = timestamp;
            }
        }
        if (chosen == null) {
            return null;
        }
        // Removing the key before putting it back is what changes the order, since a put on an
        // existing key in a LinkedHashMap keeps its position. A queue left empty is not put back;
        // queueFor creates a fresh one on the next put.
        LinkedList<ChangeSetEntry> queue = byRepository.remove(chosen);
        ChangeSetEntry entry = queue.removeFirst();
        if (!queue.isEmpty()) {
            // the repository goes to the back of the line
            byRepository.put(chosen, queue);
        }
        depths.get(phase).decrementAndGet();
        return entry;
    }

    public synchronized void updateAndRelease(String workerName, ChangeSetEntry entry, PipelinePhase fromPhase, PipelinePhase toPhase) {
        inProgress.remove(workerName);
        // An entry whose repository was removed while it was in progress is dropped instead of
        // queued.
        if (removed.contains(entry.getRepository())) {
            return;
        }
        if (toPhase == fromPhase) {
            // not done: back to the front, to be tried again
            queueFor(fromPhase, entry.getRepository()).addFirst(entry);
            depths.get(fromPhase).incrementAndGet();
            notifyAll();
        } else {
            put(entry, toPhase);
        }
    }

    public synchronized void parkEntries(String repository) {
        parked.add(repository);
    }

    public synchronized void unparkEntries(String repository) {
        parked.remove(repository);
        notifyAll();
    }

    public synchronized void removeEntries(String repository, boolean repositoryDeleted) {
        for (PipelinePhase phase : PipelinePhase.values()) {
            LinkedList<ChangeSetEntry> queue = queues.get(phase).remove(repository);
            if (queue != null) {
                // Keeps the depth counter in step with the entries thrown away.
                depths.get(phase).addAndGet(-queue.size());
            }
        }
        // An entry in progress cannot be pulled back, so its repository is marked instead and the
        // entry is dropped when it is released.
        for (ChangeSetEntry entry : inProgress.values()) {
            if (entry.getRepository().equals(repository)) {
                removed.add(repository);
            }
        }
        // A cache-only removal leaves the repository parked, so entries queued for it again stay
        // held until unparkEntries.
        if (repositoryDeleted) {
            parked.remove(repository);
        }
    }

    public Map<PipelinePhase, AtomicInteger> getQueueDepths() {
        // Not synchronized; returns the live counters rather than a copy, so callers see later
        // changes.
        return depths;
    }

    public synchronized void dumpDbState(String prefix) {
        Logs.APP_LOG.info(prefix + "pipeline queues (" + dir + "), fairness " + fairness + ", parked " + parked);
        for (PipelinePhase phase : PipelinePhase.values()) {
            for (Map.Entry<String, LinkedList<ChangeSetEntry>> e : queues.get(phase).entrySet()) {
                Logs.APP_LOG.info(prefix + phase + " " + e.getKey() + ": " + e.getValue().size() + " entries");
            }
        }
        List<String> workers = new ArrayList<String>();
        for (Iterator<Map.Entry<String, ChangeSetEntry>> i = inProgress.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, ChangeSetEntry> e = i.next();
            workers.add(e.getKey() + "=" + e.getValue());
        }
        Logs.APP_LOG.info(prefix + "in progress: " + workers);
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }

    private LinkedList<ChangeSetEntry> queueFor(PipelinePhase phase, String repository) {
        LinkedHashMap<String, LinkedList<ChangeSetEntry>> byRepository = queues.get(phase);
        LinkedList<ChangeSetEntry> queue = byRepository.get(repository);
        if (queue == null) {
            queue = new LinkedList<ChangeSetEntry>();
            byRepository.put(repository, queue);
        }
        return queue;
    }
}
