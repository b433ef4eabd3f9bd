/*
 * One unit of work against an ObjectStore; the key manager runs these in batches per key.
 */
package com.garletia.b2b.sync.operation;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

@FunctionalInterface
public interface ObjectStoreOperation<R> {

    R apply(ObjectStore objectStore) throws ObjectStoreException;

}
