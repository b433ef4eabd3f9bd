/*
 * Decides once per instance, from system properties, whether new managers are CloudHub-specific or
 * come from the plain lock-factory provider, then builds that kind for each object store id not
 * yet cached.
 */
package com.garletia.b2b.sync.provider;

import com.garletia.b2b.sync.ObjectStoreCloudhubManagement;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStoreManager;

public class LockWithObjectStoreForCloudHub extends AbstractObjectStoreWithlockManagerProvider {

    private final boolean cloudhubEnvironment;
    private final ObjectStoreUsingLockFactory objectStoreUsingLockFactory;

    public LockWithObjectStoreForCloudHub(Scheduler scheduler, LockFactory lockFactory, ObjectStoreManager osManager) {
        super(lockFactory, scheduler, osManager);
        String workerIp = System.getProperty("worker.publicIP");
        String forceUsingLockFactory = System.getProperty("forceUsingLockFactory");
        boolean inCloudhub = workerIp != null && workerIp.length()>0;
        boolean forceLockFactory = "true".equalsIgnoreCase(forceUsingLockFactory);
        // CloudHub mode needs a non-empty worker.publicIP and forceUsingLockFactory not equal to
        // "true" in any case; e.g. publicIP set with forceUsingLockFactory=TRUE gives false.
        cloudhubEnvironment = inCloudhub && !forceLockFactory;
        objectStoreUsingLockFactory = new ObjectStoreUsingLockFactory(lockFactory, scheduler, osManager);
    }

    @Override
    protected ObjectStoreWithLockManager createObjectStoreWithLockManager(String idObjectStore, Integer daysToStore) {
        // The fallback calls the helper's factory method directly, bypassing its getKeyManagement,
        // so the result is cached under this provider's call.
        return cloudhubEnvironment ? new ObjectStoreCloudhubManagement(lockFactory, scheduler, osManager, idObjectStore, daysToStore) : objectStoreUsingLockFactory.createObjectStoreWithLockManager(idObjectStore,daysToStore);

    }


}
