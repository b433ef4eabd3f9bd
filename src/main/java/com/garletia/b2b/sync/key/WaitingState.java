/*
 * Shared lazily created state inheriting base behaviour: received jobs are ignored, newJob
 * forwards to the manager.
 */
package com.garletia.b2b.sync.key;

public class WaitingState extends KeyManagerState {
	
	private static KeyManagerState instance = null;
	
	public static synchronized KeyManagerState getInstance() {
		if (instance == null) {
			instance = new WaitingState();
		}
		return instance;
	}
}
