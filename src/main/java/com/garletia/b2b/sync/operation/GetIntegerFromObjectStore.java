/*
 * A counter operation. If the key is present, it reads the value as an Integer, adds one and
 * stores the result back; otherwise it stores the initial value. The stored number is also
 * returned. For example, with initial 1 the first call yields 1, the next 2, then 3.
 */
package com.garletia.b2b.sync.operation;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class GetIntegerFromObjectStore implements ObjectStoreOperation<Integer> {

    private final String key;
    private final Integer initial;

    public GetIntegerFromObjectStore(String key, Integer initial) {
        this.key = key;
        this.initial = initial;
    }

    @Override
    public Integer apply(ObjectStore counterObjectStore) throws ObjectStoreException {
        Integer count;
        if (counterObjectStore.contains(key)) {
            count = getIntegerValue(counterObjectStore.retrieve(key));
            // A present value that cannot be read as an Integer fails the operation instead of
            // restarting the counter.
            if (count == null) {
                throw new RuntimeException("Integer value expected for key: " + key);
            }
            // Java int arithmetic, so Integer.MAX_VALUE plus one wraps to Integer.MIN_VALUE.
            count += 1;
            counterObjectStore.remove(key);
        } else {
            count = initial;
        }
        counterObjectStore.store(key, count);
        return count;
    }

    /**
     * Accepts an Integer, or a TypedValue holding an Integer or an all-digit string such as "42"
     * becoming 42. Anything else, including "-3" or an empty string, gives null. A digit string
     * too large for int makes Integer.valueOf throw NumberFormatException.
     */
    private Integer getIntegerValue(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof TypedValue) {
            Object typedValue = ((TypedValue) value).getValue();
            if (typedValue instanceof Integer) {
                return (Integer) typedValue;
            } else if (typedValue instanceof String) {
                String countVal = (String) typedValue;
                if (StringUtils.isNumeric(countVal)) {
                    return Integer.valueOf(countVal);
                }
            }
        }
        return null;
    }
}
