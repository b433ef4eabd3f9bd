package com.garletia.b2b.sync.key;

/**
 * States default to forwarding newJob to the manager unless overridden.
 */
public abstract class KeyManagerState {

	public void newJob(ObjectStoreKeyManagerWithLock manager, KeyOperationResult jobResult) {
		manager.newJob(jobResult);
	}

	public void newJobReceived(ObjectStoreKeyManagerWithLock manager) {
		// No-op by default; states that react to new jobs override this
	}

}
