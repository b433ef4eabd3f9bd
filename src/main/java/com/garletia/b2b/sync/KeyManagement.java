/*
 * Contract for issuing integer or string counter keys and for checking whether a key value is
 * unused for its type.
 */
package com.garletia.b2b.sync;

public interface KeyManagement {
	boolean keyNotDuplicated(String keyType, String keyValue);

	Integer nextKeyValue(String objectStoreKey, Integer startValue);

	String nextStringKeyValue(String objectStoreKey, String startValue, IncrementStringOp incrementStringOp);

	String getInfo();
}
