package com.garletia.b2b.sync.provider;

import com.garletia.b2b.sync.operation.ObjectStoreOperation;

import java.io.Serializable;

/**
 * Executes object store operations, with or without a lock.
 * Which implementation is used is decided by the provider.
 */
public interface ObjectStoreWithLockManager {

    /**
     * Executes the operation on the object store without taking a lock.
     */
    public <T extends Serializable> T executeWithoutLock(ObjectStoreOperation<T> operation);

    /**
     * Runs the operation while holding the lock named by lockId.
     */
    public <T extends Serializable> T executeWithLock(String lockId, ObjectStoreOperation<T> operation);

    public void registerForSync(String key);

    /**
     * Used in the log line written when a manager is created.
     */
    public String getInfo();
}
