/*
 * Runs all object-store operations for one key one after another. Callers queue an operation and
 * block. A single scheduler task takes the key's lock, runs each queued operation in order against
 * a LocalObjectStore, saves the final value once, and then wakes the callers. Callers and the task
 * share nextJobs under its own monitor. futureWork is checked and replaced under the manager's
 * monitor, so a new pass is submitted only when none is outstanding. A failure to lock, build the
 * local store or save is recorded on each result in that batch, so its waiting caller gets an
 * exception from getResult.
 */
package com.garletia.b2b.sync.key;

import com.garletia.b2b.sync.ObjectStoreSyncKeyManagement;
import com.garletia.b2b.sync.operation.ObjectStoreOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;

import org.mule.runtime.api.scheduler.Scheduler;

public class ObjectStoreKeyManagerWithLock {

    private final static org.slf4j.Logger logger =
            org.slf4j.LoggerFactory.getLogger(ObjectStoreKeyManagerWithLock.class);
    private final ObjectStoreSyncKeyManagement objectStoreSyncKeyManagement;
    private final String key;
    private final Scheduler scheduler;
    private Collection<KeyOperationResult> nextJobs;
    private Future futureWork;
    KeyManagerState state = ReadyState.getInstance();


    public ObjectStoreKeyManagerWithLock(ObjectStoreSyncKeyManagement objectStoreSyncKeyManagement, Scheduler scheduler, String key) {
        this.objectStoreSyncKeyManagement = objectStoreSyncKeyManagement;
        this.key = key;
        this.nextJobs = new ArrayList<>();
        this.scheduler = scheduler;
        // Called once when the manager is built, before any job can be accepted.
        objectStoreSyncKeyManagement.checkLockFor(getKey());
    }

    /**
     * Blocks the caller until some pass has run the operation. The job is queued before the
     * coordinator is checked, so a pass started by this call finds it.
     */
    public <T extends Serializable> T accept(ObjectStoreOperation<T> operation) {
        logger.debug(getKeyLockInfo() + ": New job accepted");
        KeyOperationResult<T> result = new KeyOperationResult<>(operation);
        newJob(result);
        return waitForComplete(result);
    }

    /**
     * Loops until the result is marked. Each round makes sure a pass exists, because a job queued
     * after a running pass drained nextJobs would otherwise sit there. For example, pass A drains
     * its jobs and is still running when job X is queued. notifyCoordinator sees A is not done and
     * creates nothing. X's caller waits up to 3 seconds, loops again, and once A is done a fresh
     * pass B picks X up.
     */
    private <T extends Serializable> T waitForComplete(KeyOperationResult<T> result) {
        logger.debug(getKeyLockInfo() + ": Wait for obtain result!");
        while (!result.isExecuted()) {
            notifyCoordinator();
            try {
                // Checked under the monitor, so a notify sent before this caller waits is not lost.
                synchronized (result) {
                    if (!result.isExecuted()) {
                        result.wait(3 * 1000);
                    }
                }
            } catch (InterruptedException e) {
                // The job stays queued and may still run in a later pass even though this caller
                // has given up.
                throw new RuntimeException(e);
            }
        }
        logger.debug(getKeyLockInfo() + ": Ready to get result!");
        return result.getResult();
    }

    /**
     * Synchronized so that two callers cannot both see no live pass and submit two coordinators at
     * once.
     */
    private synchronized void notifyCoordinator() {
        boolean createWork = false;
        if (futureWork == null) {
            logger.debug(getKeyLockInfo() + ": Creating future coordinator for processing");
            createWork = true;
        } else if (futureWork.isDone()) {
            logger.debug(getKeyLockInfo() + ": Coordinator work done. New should be created");
            createWork = true;
        }
        if (createWork) {
            KeyManagerCoordinator coordinator = new KeyManagerCoordinator(this);
            futureWork = scheduler.submit(coordinator);
            logger.debug(getKeyLockInfo() + ": Submitting future work " + futureWork.hashCode());
        }
    }

    public void waitingState() {
        state = WaitingState.getInstance();
    }

    public String getKey() {
        return key;
    }

    /**
     * Guarded by the nextJobs monitor, because callers add jobs while the pass drains them.
     */
    public void newJob(KeyOperationResult result) {
        synchronized (nextJobs) {
            nextJobs.add(result);
            logger.debug(getKeyLockInfo() + ": New job added to next jobs. Pending jobs " + nextJobs.size());
        }
    }

    /**
     * Runs one pass in the order lock, drain, execute, save, mark, release, wake. If taking the
     * lock fails, the queued jobs are failed instead and releaseLockFor is not called.
     */
    public void processWithLock() {
        logger.debug(getKeyLockInfo() + ": Waiting for lock");
        try {
            objectStoreSyncKeyManagement.getLockFor(this);
        } catch (Throwable t) {
            errorGettingLock(t);
            return;
        }
        logger.debug(getKeyLockInfo() + ": Lock obtaining. Process all queued jobs");
        // Created outside the try block so the wake-up loop after the finally block can reach the
        // batch.
        Collection<KeyOperationResult> resultsToProcess = new ArrayList<>();
        try {
            getJobsToProcessInto(resultsToProcess);
            logger.debug(getKeyLockInfo() + ": Jobs to process " + resultsToProcess.size());
            LocalObjectStore localObjectStore = getObjectStoreFor(resultsToProcess);
            // Null means building the local store failed; getObjectStoreFor has already marked
            // each result with that error, so execute and save are skipped.
            if (localObjectStore != null) {
                for (KeyOperationResult result : resultsToProcess) {
                    // execute never throws, so one failing operation does not stop the rest. Later
                    // operations see the local value as the earlier ones left it.
                    result.execute(localObjectStore);
                }
                // Only the batch's final value is written. For example, three counter increments
                // starting from 5 return 6, 7 and 8, and only 8 is saved.
                saveLastValue(localObjectStore, resultsToProcess);
                // Only now is a result final, so a caller whose wait timed out never returns
                // before the save.
                for (KeyOperationResult result : resultsToProcess) {
                    result.markExecuted();
                }
            }
        } finally {
            logger.debug(getKeyLockInfo() + ": Releasing lock");
            // In a finally block so the key's lock is released even if draining or running the
            // jobs throws.
            objectStoreSyncKeyManagement.releaseLockFor(this);
        }
        logger.debug(getKeyLockInfo() + ": Notifying process");
        for (KeyOperationResult result : resultsToProcess) {
            synchronized (result) {
                result.notify();
            }
        }
        logger.debug(getKeyLockInfo() + ": End coordinator");

    }


    /**
     * Copies and clears in one step under the nextJobs monitor, so each queued job lands in
     * exactly one batch.
     */
    private void getJobsToProcessInto(Collection<KeyOperationResult> collection) {
        synchronized (nextJobs) {
            collection.addAll(nextJobs);
            nextJobs.clear();
        }
    }

    /**
     * Fails each queued job with the lock error and wakes it. notifyException runs before notify,
     * so the woken caller finds executed set. Any error while notifying is only logged.
     */
    private void errorGettingLock(Throwable exception) {
        try {
            logger.error(getKeyLockInfo() + ": Error getting lock. Notify.", exception);
            Collection<KeyOperationResult> resultsToDiscard = new ArrayList<>();
            logger.warn(getKeyLockInfo() + ": Notifying pending jobs. Jobs to notify: " + nextJobs.size());
            getJobsToProcessInto(resultsToDiscard);
            logger.warn(getKeyLockInfo() + ": Jobs to discard " + resultsToDiscard.size());
            for (KeyOperationResult toDiscard : resultsToDiscard) {
                toDiscard.notifyException(exception);
                synchronized (toDiscard) {
                    toDiscard.notify();
                }
            }
            logger.debug(getKeyLockInfo() + ": Ending work with error");
        } catch (Throwable t) {
            logger.error("Error notifying jobs", t);
        }
    }

    private void saveLastValue(LocalObjectStore localObjectStore, Collection<KeyOperationResult> resultsToProcess) {
        saveLastValue(localObjectStore, resultsToProcess, true);
    }
    /**
     * Tries to persist the value at most twice. On the second failure, each result in the batch
     * gets that error, and getResult rethrows it even though the operation ran against the local
     * store.
     */
    private void saveLastValue(LocalObjectStore localObjectStore, Collection<KeyOperationResult> resultsToProcess, boolean retry) {
        try {
            objectStoreSyncKeyManagement.setObjectStoreValueFor(this, localObjectStore.getValue());
        } catch (Throwable t) {
            logger.warn(getKeyLockInfo() + ": Error saving object store", t);
            if (retry) {
                saveLastValue(localObjectStore, resultsToProcess, false);
            } else {
                for (KeyOperationResult r : resultsToProcess) {
                    r.notifyException(t);
                }
            }
        }
    }

    /**
     * On failure, marks each result with the error and returns null so that processWithLock skips
     * execute and save.
     */
    private LocalObjectStore getObjectStoreFor(Collection<KeyOperationResult> resultsToProcess) {
        try {
            return objectStoreSyncKeyManagement.createLocalObjectStoreFor(resultsToProcess, getKey(), this);
        } catch (Throwable t) {
            for (KeyOperationResult r : resultsToProcess) {
                r.notifyException(t);
            }
            return null;
        }
    }

    public String getKeyLockInfo() {
        return key + "-LOCK ";
    }
}
