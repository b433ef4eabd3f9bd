/*
 * A text counter operation. If the key is present, it reads the value as a String, passes it to
 * the IncrementStringOp and stores the result; otherwise it stores the initial text. The stored
 * text is also returned, so the first call yields initial and later calls yield whatever the
 * increment produces from the previous value.
 */
package com.garletia.b2b.sync.operation;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class GetStringFromObjectStore implements ObjectStoreOperation<String> {

    private final String key;
    private final String initial;
    private final IncrementStringOp incrementStringOp;

    public GetStringFromObjectStore(String key, String initial, IncrementStringOp incrementStringOp) {
        this.key = key;
        this.initial = initial;
        this.incrementStringOp = incrementStringOp;
    }

    @Override
    public String apply(ObjectStore counterObjectStore) throws ObjectStoreException {
        String count;
        if (counterObjectStore.contains(key)) {
            count = getStringValue(counterObjectStore.retrieve(key));
            // A present value that cannot be read as text fails the operation instead of
            // restarting from initial.
            if (count == null) {
                throw new RuntimeException("String value expected for key: " + key);
            }
            // The increment receives exactly the stored text, so its format is up to the
            // IncrementStringOp given here.
            count = incrementStringOp.increment(count);
            counterObjectStore.remove(key);
        } else {
            count = initial;
        }
        counterObjectStore.store(key, count);
        return count;
    }

    /**
     * Accepts a String, or a TypedValue holding a String or an Integer, so an Integer 7 becomes
     * "7". Any other value gives null.
     */
    private String getStringValue(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof TypedValue) {
            Object typedValue = ((TypedValue) value).getValue();
            if (typedValue instanceof String) {
                return (String) typedValue;
            } else if (typedValue instanceof Integer) {
                return String.valueOf(typedValue);
            }
        }
        return null;
    }
}
