/*
 * Builds a persistent Mule ObjectStore through an ObjectStoreManager, using a fixed store id and a
 * retention period given in days. The constructor only saves the manager, id and day count, and
 * all store settings are worked out inside createObjectStore. Because getOrCreateObjectStore is
 * called, repeated calls with the same id go to the manager's store of that name rather than
 * always making a new one.
 */
package com.garletia.b2b.sync.config;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class ObjectStoreFactoryFromManager implements ObjectStoreFactory {

    private ObjectStoreManager osManager;
    private String idObjectStore;
    private Integer daysToStore;

    public ObjectStoreFactoryFromManager(ObjectStoreManager osManager,String idObjectStore,Integer daysToStore) {
        this.osManager = osManager;
        this.idObjectStore = idObjectStore;
        this.daysToStore = daysToStore;

    }


    /**
     * A null daysToStore fails here with a NullPointerException when it is unboxed.
     */
    @Override
    public ObjectStore createObjectStore()  {

        // days converted to milliseconds
        long ttl = daysToStore.longValue() * 24L * 60L * 60L * 1000L;
        // Entries expire after ttl, and expiry is checked every quarter of it; for 2 days, ttl is
        // 172800000 ms and the sweep runs every 43200000 ms.
        return   osManager.getOrCreateObjectStore(idObjectStore,
                ObjectStoreSettings.builder()
                        .persistent(true)
                        .entryTtl(ttl).expirationInterval(ttl / 4L)
                        .build());
    }




}
