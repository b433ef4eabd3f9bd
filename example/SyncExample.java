import com.garletia.b2b.sync.SyncSingleton;
import com.garletia.b2b.sync.operation.GetIntegerFromObjectStore;

import org.mule.runtime.api.scheduler.SchedulerConfig;

import runtime.StubLockFactory;
import runtime.StubObjectStoreManager;
import runtime.StubSchedulerService;

/**
 * Checks each word given on the command line for duplicates and numbers it, on the stand-ins in
 * stubs/.
 */
public class SyncExample {

  public static void main(String[] words) {
    SyncSingleton sync = SyncSingleton.getInstance(new StubSchedulerService(), SchedulerConfig.config(),
        new StubLockFactory(), new StubObjectStoreManager(), "example", 1);
    for (String word : words) {
      boolean isNew = sync.getDuplicatedKeyCheck().keyNotDuplicated("word", word);
      Integer number = sync.getKeyManager().executeWithLock("counter", new GetIntegerFromObjectStore("counter", 1));
      System.out.println(word + (isNew ? " new " : " duplicate ") + number);
    }
  }
}
