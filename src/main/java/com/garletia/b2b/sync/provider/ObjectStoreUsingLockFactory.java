/*
 * Provider that builds an ObjectStoreSimpleManagement for each new object store id from its
 * inherited lock factory, scheduler and object store manager; the CloudHub provider also delegates
 * to it outside CloudHub.
 */
package com.garletia.b2b.sync.provider;

import com.garletia.b2b.sync.ObjectStoreSimpleManagement;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStoreManager;

public class ObjectStoreUsingLockFactory extends AbstractObjectStoreWithlockManagerProvider{

    public ObjectStoreUsingLockFactory(LockFactory lockFactory, Scheduler scheduler, ObjectStoreManager osManager) {
        super(lockFactory, scheduler, osManager);
    }

    @Override
    protected ObjectStoreWithLockManager createObjectStoreWithLockManager(String idObjectStore, Integer daysToStore) {
        return new ObjectStoreSimpleManagement(lockFactory, scheduler, osManager, idObjectStore, daysToStore);
    }
}
