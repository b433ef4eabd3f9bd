/*
 * Contract for anything that can supply a Mule ObjectStore on demand.
 */
package com.garletia.b2b.sync.config;

import org.mule.runtime.api.store.ObjectStore;

public interface ObjectStoreFactory {
    public ObjectStore createObjectStore() ;
}
