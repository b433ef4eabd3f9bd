/*
 * Keeps one key's value in memory in front of a backing ObjectStore, so a batch of operations can
 * work on that key without writing each change through. Any request for the tracked key reads or
 * changes only the local value. Any other key passes straight to the backing store. After a batch,
 * getValue gives the value to persist.
 */
package com.garletia.b2b.sync.key;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class LocalObjectStore implements ObjectStore {

    /**
     * A null value means the tracked key is absent, so contains reports false for it.
     */
    private Serializable value;
    private final String key;
    private final ObjectStore realObjectStore;

    public LocalObjectStore(ObjectStore realObjectStore, Serializable value, String key) {
        this.value = value;
        this.key = key;
        this.realObjectStore = realObjectStore;
    }

    @Override
    public boolean contains(String key) throws ObjectStoreException {
        // For the tracked key, presence means only that the local value is non-null, so a key
        // removed earlier in the batch reads as absent without asking the backing store.
        return checkKey(key) ? value != null : realObjectStore.contains(key);
    }

    private boolean checkKey(String key) {
        // Requires a non-null tracked key; a null argument simply does not match and goes to the
        // backing store.
        return this.key.equals(key);
    }

    @Override
    public void store(String key, Serializable value) throws ObjectStoreException {
        // Only replaces the local value; nothing reaches the backing store for the tracked key
        // until the manager saves getValue.
        if (checkKey(key)) {
            this.value = value;
        } else {
            realObjectStore.store(key, value);
        }
    }

    @Override
    public Serializable retrieve(String key) throws ObjectStoreException {
        return checkKey(key) ? value : realObjectStore.retrieve(key);
    }

    @Override
    public Serializable remove(String key) throws ObjectStoreException {
        if (checkKey(key)) {
            // Returns the previous local value and leaves null behind. For example, the counters
            // call remove and then store, which ends with just the new value held locally.
            Serializable toRet = value;
            this.value = null;
            return toRet;
        } else {
            return realObjectStore.remove(key);
        }
    }

    @Override
    public boolean isPersistent() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void clear() throws ObjectStoreException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void open() throws ObjectStoreException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void close() throws ObjectStoreException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public List<String> allKeys() throws ObjectStoreException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Map retrieveAll() throws ObjectStoreException {
        throw new RuntimeException("Not implemented");
    }

    /**
     * This can be null if the last operation in the batch removed the key.
     */
    public Serializable getValue() {
        return value;
    }
}
