/*
 * Supplies the KeyManagement a caller should use for key generation.
 */
package com.garletia.b2b.sync;

public interface KeyManagementProvider {
	KeyManagement getKeyManagement();
}
