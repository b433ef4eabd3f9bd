// Stand-in for the integration runtime's ObjectStoreManager, for the tests and the example only:
// getOrCreateObjectStore keeps one mule-api SimpleMemoryObjectStore per name (settings are not
// applied). Other members throw.
package runtime;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.api.store.SimpleMemoryObjectStore;

public class StubObjectStoreManager implements ObjectStoreManager {

  private final Map<String, ObjectStore<Serializable>> stores = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name,
      ObjectStoreSettings settings) {
    return (T) stores.computeIfAbsent(name, n -> new SimpleMemoryObjectStore<>());
  }

  @Override
  public <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name,
      ObjectStoreSettings settings) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void disposeStore(String name) {
    throw new UnsupportedOperationException();
  }
}
