/*
 * Lazily created shared state that answers a received job by calling the manager's waitingState;
 * newJob keeps the base forwarding.
 */
package com.garletia.b2b.sync.key;

public class ReadyState extends KeyManagerState {
	private static KeyManagerState instance = null;
	
	public static synchronized KeyManagerState getInstance() {
		if (instance == null) {
			instance = new ReadyState();
		}
		return instance;
	}
	
	
	@Override
	public void newJobReceived(ObjectStoreKeyManagerWithLock manager) {
		manager.waitingState();
	}

}
