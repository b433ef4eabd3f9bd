/*
 * Ways the sync configuration can coordinate work across instances.
 */
package com.garletia.b2b.sync.config;

public enum SyncMode {

    USING_LOCK,
    USING_ClOUDHUB,
    TEST_MODE

}
