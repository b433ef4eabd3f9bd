/*
 * Caches one ObjectStoreWithLockManager per object store id in a static map shared by every
 * provider instance and subclass. getKeyManagement goes through the synchronized static
 * getOrCreateFor, which creates the map if it is absent and returns the cached manager when the id
 * is present. Otherwise it asks the calling subclass's createObjectStoreWithLockManager for a new
 * manager and stores it. Subclasses only choose the manager type, building it from the protected
 * lock factory, scheduler and object store manager.
 */
package com.garletia.b2b.sync.provider;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractObjectStoreWithlockManagerProvider {

    /**
     * Keyed by id alone, so a later provider asking for an id already present gets the manager an
     * earlier one built, and its daysToStore is ignored.
     */
    private static Map<String, ObjectStoreWithLockManager> objectStoreManagementMap;
    protected final LockFactory lockFactory;
    protected final ObjectStoreManager osManager;
    protected final Scheduler scheduler;
    private static final Logger logger = LoggerFactory.getLogger(AbstractObjectStoreWithlockManagerProvider.class);

    public AbstractObjectStoreWithlockManagerProvider(LockFactory lockFactory, Scheduler scheduler, ObjectStoreManager osManager) {
        this.lockFactory = lockFactory;
        this.osManager = osManager;
        this.scheduler = scheduler;
    }

    /**
     * Replaces the map without synchronizing, so every manager cached so far is dropped and
     * rebuilt on next request.
     */
    public static void initKeyManagementMap(){
        objectStoreManagementMap = new HashMap<>();
    }


    private static synchronized ObjectStoreWithLockManager getOrCreateFor(AbstractObjectStoreWithlockManagerProvider provider, String idObjectStore, Integer daysToStore){

        // Lazily initialize the shared map on first use
        if(objectStoreManagementMap == null){
            initKeyManagementMap();
        }

        // Reuse the manager already created for this object store
        if(objectStoreManagementMap.containsKey(idObjectStore)){
            return objectStoreManagementMap.get(idObjectStore);
        }

        ObjectStoreWithLockManager km = provider.createObjectStoreWithLockManager(idObjectStore, daysToStore);
        logger.info("A new ObjectStoreManager for object "+km.getInfo()+" was created");
        objectStoreManagementMap.put(idObjectStore,km);
        return km;
    }


    protected abstract ObjectStoreWithLockManager createObjectStoreWithLockManager(String idObjectStore, Integer daysToStore);


    public ObjectStoreWithLockManager getKeyManagement(String idObjectStore, Integer daysToStore){
        return getOrCreateFor(this, idObjectStore, daysToStore);
    }


}
