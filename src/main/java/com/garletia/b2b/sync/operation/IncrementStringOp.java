/*
 * Computes the next stored text from the previous one for the string counter.
 */
package com.garletia.b2b.sync.operation;

public interface IncrementStringOp {

    String increment(String previousValue);

}
