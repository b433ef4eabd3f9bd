/*
 * Single object-store action whose result comes from apply, which may throw ObjectStoreException.
 */
package com.garletia.b2b.sync;

import org.mule.runtime.api.store.ObjectStoreException;

@FunctionalInterface
public interface ObjectStoreOperation<R> {
	R apply() throws ObjectStoreException;
}
