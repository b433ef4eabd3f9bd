/*
 * Holds the resources a sync component needs: an id, an object store, a scheduler, a lock factory
 * and a SyncMode. The object store and scheduler can be given directly or built from a factory on
 * first use through the fluent with-methods. The mode is chosen from system properties when the
 * object is constructed, and the useXForSync methods can replace it afterwards. Callers should set
 * stores, factories or locks before calling the getters, or the getters throw RuntimeException.
 * dispose stops only the scheduler.
 */
package com.garletia.b2b.sync.config;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStore;

public class SyncConfigurationProvided {


    private String idToUse;

    private ObjectStore objectStoreToProvide;

    private ObjectStoreFactory objectStoreFactory;


    private LockFactory lockFactory;
    private Scheduler schedulerToProvide;
    private SchedulerFactory schedulerFactory;

    private SyncMode mode;

    public SyncConfigurationProvided(String idToUse) {

        this.idToUse = idToUse;
        lockFactory = null;

        initializeSyncMode();
    }

    /**
     * With forceUsingLockTest=true the mode is TEST_MODE. Otherwise a non-empty worker.publicIP
     * gives USING_ClOUDHUB, unless forceUsingLockFactory is "true" in any case. All other
     * combinations, including an empty IP, give USING_LOCK.
     */
    private void initializeSyncMode() {

        String workerIp = System.getProperty("worker.publicIP");

        String forceUsingLockFactory = System.getProperty("forceUsingLockFactory");
        String forceUsingTestLock = System.getProperty("forceUsingLockTest");

        boolean inCloudhub = (workerIp != null && workerIp.length() > 0);
        boolean forceLockFactory = "true".equalsIgnoreCase(forceUsingLockFactory);
        boolean forceTestLock = "true".equalsIgnoreCase(forceUsingTestLock);

        // The test-lock property wins over everything else.
        if (forceTestLock) {
            useTestModeForSync();
        } else if (inCloudhub && !forceLockFactory) {
            useCloudHubForSync();
        } else {
            useLockForSync();
        }


    }

    public SyncConfigurationProvided withLockFactory(LockFactory lockFactory) {

        this.lockFactory = lockFactory;

        return this;


    }

    public SyncConfigurationProvided withObjectStore(ObjectStore objectStore) {
        this.objectStoreToProvide = objectStore;
        return this;

    }

    public SyncConfigurationProvided withObjectStoreFactory(ObjectStoreFactory objectStoreFactory) {
        this.objectStoreFactory = objectStoreFactory;
        return this;


    }

    public SyncConfigurationProvided withScheduler(Scheduler scheduler) {

        this.schedulerToProvide = scheduler;
        return this;
    }

    public SyncConfigurationProvided withSchedulerFactory(SchedulerFactory schedulerFactory) {
        this.schedulerFactory = schedulerFactory;
        return this;
    }


    /**
     * synchronized so that concurrent first calls create the store only once. Later calls return
     * the same instance.
     */
    public synchronized ObjectStore getObjectStore() {

        // Created lazily from the factory when none was provided
        if (objectStoreToProvide == null) {
            if (objectStoreFactory == null) {
                throw new RuntimeException("No object store provided neither factory to create it");
            }
            objectStoreToProvide = objectStoreFactory.createObjectStore();
        }

        return objectStoreToProvide;

    }

    /**
     * Same lazy, synchronized single creation as getObjectStore, so withScheduler takes priority
     * over the factory.
     */
    public synchronized Scheduler getScheduler() {

        if (schedulerToProvide == null) {
            if (schedulerFactory == null) throw new RuntimeException("No scheduler provided neither factory to create it");
            schedulerToProvide = schedulerFactory.createScheduler();
        }

        return schedulerToProvide;

    }

    /**
     * The mode is not checked, so this throws whenever no lock factory was set, even in USING_LOCK
     * mode.
     */
    public LockFactory getLockFactory() {
        if (lockFactory == null) throw new RuntimeException("No lock factory provided");
        return lockFactory;
    }


    public void useLockForSync() {

        this.mode = SyncMode.USING_LOCK;

    }

    public void useCloudHubForSync() {

        this.mode = SyncMode.USING_ClOUDHUB;

    }

    public void useTestModeForSync() {

        this.mode = SyncMode.TEST_MODE;

    }


    public String getIdToUse() {
        return idToUse;
    }


    public SyncMode getMode() {
        return mode;
    }


    /**
     * Stops the scheduler whether it was provided or created by the factory. The object store and
     * lock factory are left untouched.
     */
    public void dispose() {
        if (schedulerToProvide != null) {
            schedulerToProvide.stop();
        }
    }
}
