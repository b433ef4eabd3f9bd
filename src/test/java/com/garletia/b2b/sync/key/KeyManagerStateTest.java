/*
 * Checks the state handoff of a key manager: a new job moves it from ready to waiting, and a job
 * queued through its state must count as executed once processWithLock has drained the queue.
 */
package com.garletia.b2b.sync.key;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garletia.b2b.sync.ObjectStoreSimpleManagement;
import com.garletia.b2b.sync.operation.GetIntegerFromObjectStore;

import org.junit.Test;

import runtime.StubLockFactory;
import runtime.StubObjectStoreManager;

public class KeyManagerStateTest {

  @Test
  public void readyStateWaitsAndStatesQueueJobs() {
    // The second argument is null, and state is read directly as a field visible within this
    // package.
    ObjectStoreKeyManagerWithLock manager = new ObjectStoreKeyManagerWithLock(
        new ObjectStoreSimpleManagement(new StubLockFactory(), null, new StubObjectStoreManager(), "state", 1), null, "k");
    ReadyState.getInstance().newJobReceived(manager);
    assertSame(WaitingState.getInstance(), manager.state);

    KeyOperationResult<Integer> job = new KeyOperationResult<>(new GetIntegerFromObjectStore("k", 1));
    manager.state.newJob(manager, job);
    // The pass drains the queue; this manager is not registered with its store, so the job fails.
    manager.processWithLock();
    assertTrue(job.isExecuted());
  }
}
