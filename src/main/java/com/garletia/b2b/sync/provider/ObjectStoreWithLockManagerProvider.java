/*
 * Declares a no-argument getKeyManagement returning one ObjectStoreWithLockManager.
 */
package com.garletia.b2b.sync.provider;

public interface ObjectStoreWithLockManagerProvider {

    ObjectStoreWithLockManager getKeyManagement();
}
