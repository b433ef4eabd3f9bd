/*
 * Lets a scheduler run one key manager as a task: each call runs that manager's processWithLock
 * pass on the scheduler's thread and returns null, so the future only reports that the pass has
 * finished.
 */
package com.garletia.b2b.sync.key;

import java.util.concurrent.Callable;

public class KeyManagerCoordinator implements Callable<Void> {

    private final static org.slf4j.Logger logger =
            org.slf4j.LoggerFactory.getLogger(KeyManagerCoordinator.class);
    private final ObjectStoreKeyManagerWithLock keyManager;
    private final long creationTime;
    private long initTime;

    public KeyManagerCoordinator(ObjectStoreKeyManagerWithLock keyManager) {
        this.keyManager = keyManager;
        this.creationTime = System.currentTimeMillis();
    }

    @Override
    public Void call() throws Exception {
        initTime = System.currentTimeMillis();
        keyManager.processWithLock();
        return null;
    }
}
