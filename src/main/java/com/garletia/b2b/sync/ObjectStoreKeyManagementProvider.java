/*
 * Hands out one KeyManagement per object store id, cached in a static map shared by every provider
 * instance. The first request for an id picks the implementation from the worker.publicIP system
 * property and builds it from that provider's lock factory, store manager and retention days.
 * Later requests with the same id get the cached instance, whatever their own settings.
 */
package com.garletia.b2b.sync;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStoreKeyManagementProvider implements KeyManagementProvider {

	private static Map<String, KeyManagement> keyManagementMap;

	private final LockFactory lockFactory;

	private final ObjectStoreManager osManager;
	private final String idObjectStore;
	private final Integer daysToStore;

	private static final Logger logger = LoggerFactory.getLogger(ObjectStoreKeyManagementProvider.class);

	public ObjectStoreKeyManagementProvider(LockFactory lockFactory, ObjectStoreManager osManager, String idObjectStore,
			Integer daysToStore) {
		this.lockFactory = lockFactory;
		this.osManager = osManager;
		this.idObjectStore = idObjectStore;
		this.daysToStore = daysToStore;
	}

	/**
	 * Replaces the cache with an empty map, so the next request for any id builds a new instance.
	 */
	public static void initKeyManagementMap() {
		keyManagementMap = new HashMap<String, KeyManagement>();
	}

	/**
	 * Synchronized on the class, so two concurrent first requests for one id cannot both create
	 * and register an instance.
	 */
	private static synchronized KeyManagement getOrCreateFor(ObjectStoreKeyManagementProvider provider) {

		if (keyManagementMap == null) {
			initKeyManagementMap();
		}

		if (keyManagementMap.containsKey(provider.idObjectStore)) {
			return keyManagementMap.get(provider.idObjectStore);
		}

		KeyManagement km = null;
		String workerIp = System.getProperty("worker.publicIP");
		// A non-empty property selects the Cloudhub variant, which receives no lock factory.
		if (workerIp != null && workerIp.length() > 0) {// Cloudhub
			km = new ObjectStoreCloudhubManagement(null, null, provider.osManager, provider.idObjectStore, provider.daysToStore);
		} else {
			km = new ObjectStoreSimpleManagement(provider.lockFactory, null, provider.osManager, provider.idObjectStore,
					provider.daysToStore);
		}

		logger.info("Created " + km.getInfo());
		keyManagementMap.put(provider.idObjectStore, km);

		return km;

	}

	@Override
	public KeyManagement getKeyManagement() {
		return getOrCreateFor(this);
	}
}
