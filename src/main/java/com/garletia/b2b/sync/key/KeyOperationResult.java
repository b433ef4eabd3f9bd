/*
 * Holds one queued object-store operation and its outcome, and is passed between the caller thread
 * that queued it and the pass that runs it. The pass calls execute, then calls markExecuted after
 * saving. getResult refuses until executed is set, and it rethrows any stored failure wrapped in a
 * RuntimeException. notifyException records a failure and marks the result done in one step, for
 * failures that occur outside the operation itself.
 */
package com.garletia.b2b.sync.key;

import com.garletia.b2b.sync.operation.ObjectStoreOperation;

import org.mule.runtime.api.store.ObjectStore;

public class KeyOperationResult<R> {

    private ObjectStoreOperation<R> toExecute;
    /**
     * Volatile so that the waiting caller's polling of isExecuted sees the flag set by the pass
     * thread.
     */
    private volatile boolean executed;
    private R result;
    private Throwable e;

    public KeyOperationResult(ObjectStoreOperation operation) {
        this.toExecute = operation;
        this.executed = false;
        this.result = null;
        this.e = null;
    }

    /**
     * Never throws. Any failure is kept and raised again from getResult(). executed is set by
     * markExecuted() once the pass has saved the value.
     */
    public void execute(ObjectStore os) {
        try {
            result = toExecute.apply(os);
        } catch (Throwable t) {
            e = t;
        }
    }

    public void markExecuted() {
        executed = true;
    }

    public boolean isExecuted() {
        return executed;
    }

    public R getResult() {
        if (!executed) {
            throw new RuntimeException("Not executed yet");
        }
        if (e != null) {
            throw new RuntimeException(e);
        }
        return result;
    }
    public void notifyException(Throwable t) {
        e = t;
        executed = true;
    }
}
