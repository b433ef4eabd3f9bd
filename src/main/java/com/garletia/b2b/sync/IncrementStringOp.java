/*
 * Callback that computes the next value of a stored string counter.
 */
package com.garletia.b2b.sync;

public interface IncrementStringOp {
	String increment(String actualValue);
}
