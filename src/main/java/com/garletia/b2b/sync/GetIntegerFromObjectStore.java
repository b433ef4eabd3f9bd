/*
 * Reads an integer counter from a Mule object store, increments it and writes it back, or stores
 * and returns the initial value when the key is absent.
 */
package com.garletia.b2b.sync;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class GetIntegerFromObjectStore implements ObjectStoreOperation<Integer> {

	private final ObjectStore counterObjectStore;
	private final String key;
	private final Integer initial;

	public GetIntegerFromObjectStore(ObjectStore counterObjectStore, String key, Integer initial) {
		super();

		this.counterObjectStore = counterObjectStore;
		this.key = key;
		this.initial = initial;
	}

	@Override
	public Integer apply() throws ObjectStoreException {
		Integer count;

		if (counterObjectStore.contains(key)) {
			count = getIntegerValue(counterObjectStore.retrieve(key));

			// A stored value that cannot be read as an Integer aborts the call with an unchecked
			// exception, before anything is removed.
			if (count == null) {
				throw new RuntimeException("Integer value expected for key: " + key);
			}

			count++;

			counterObjectStore.remove(key);
		} else {
			// A missing key yields initial itself, not initial plus one: with initial 5,
			// successive calls return 5, 6, 7.
			count = initial;
		}

		counterObjectStore.store(key, count);

		return count;
	}

	private Integer getIntegerValue(Object value) {
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof TypedValue) {
			Object typedValue = ((TypedValue<?>) value).getValue();
			if (typedValue instanceof Integer) {
				return (Integer) typedValue;
			} else if (typedValue instanceof String) {
				String countVal = (String) typedValue;
				// isNumeric accepts only digits, so "-3" gives null; a digit string too large for
				// an int makes valueOf throw NumberFormatException.
				if (StringUtils.isNumeric(countVal)) {
					return Integer.valueOf(countVal);
				}
			}
		}

		return null;
	}

}
