/*
 * Reads a string counter from a Mule object store, passes it through the caller's
 * IncrementStringOp and replaces the entry, or stores and returns initial when the key is absent.
 */
package com.garletia.b2b.sync;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class GetStringFromObjectStore implements ObjectStoreOperation<String> {

	private final ObjectStore counterObjectStore;
	private final String key;
	private final String initial;
	private final IncrementStringOp incrementStringOp;

	public GetStringFromObjectStore(ObjectStore counterObjectStore, String key, String initial,
			IncrementStringOp incrementStringOp) {
		super();

		this.counterObjectStore = counterObjectStore;
		this.key = key;
		this.initial = initial;
		this.incrementStringOp = incrementStringOp;
	}

	@Override
	public String apply() throws ObjectStoreException {
		String count;

		if (counterObjectStore.contains(key)) {
			count = getStringValue(counterObjectStore.retrieve(key));

			if (count == null) {
				throw new RuntimeException("String value expected for key: " + key);
			}

			// The successor rule comes entirely from the caller; this class only fetches the old
			// value and writes back whatever the rule returns.
			count = incrementStringOp.increment(count);

			counterObjectStore.remove(key);
		} else {
			// initial is stored exactly as given, without being passed through incrementStringOp.
			count = initial;
		}

		counterObjectStore.store(key, count);

		return count;
	}

	private String getStringValue(Object value) {
		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof TypedValue) {
			Object typedValue = ((TypedValue<?>) value).getValue();
			if (typedValue instanceof String) {
				return (String) typedValue;
			} else if (typedValue instanceof Integer) {
				// An Integer wrapped in a TypedValue becomes its decimal text, e.g. 42 becomes
				// "42", before the increment rule sees it.
				return String.valueOf(typedValue);
			}
		}

		// Any other type gives null, which apply turns into a RuntimeException.
		return null;
	}

}
