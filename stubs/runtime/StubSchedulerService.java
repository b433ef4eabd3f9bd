// Stand-in for the integration runtime's SchedulerService, for the tests and the example only:
// customScheduler(config) returns a Scheduler on a ScheduledThreadPoolExecutor with the config's
// max concurrent tasks as daemon threads and the config's name. Other members throw.
package runtime;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerPoolsConfigFactory;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.scheduler.SchedulerView;

public class StubSchedulerService implements SchedulerService {

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    return new StubScheduler(config.getMaxConcurrentTasks(), config.getSchedulerName());
  }

  static class StubScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    private final String name;

    StubScheduler(int threads, String name) {
      super(threads, runnable -> {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
      });
      this.name = name;
    }

    /**
     * Here stop only calls shutdown, which neither waits for running tasks nor forces them to end.
     * The runtime's schedulers, by contrast, wait a grace period and then stop whatever is left.
     */
    @Override
    public void stop() {
      shutdown();
    }

    @Override
    public String getName() {
      return name;
    }

    /**
     * Cron scheduling throws in this stub, unlike the runtime's schedulers, which run the command
     * on the cron expression.
     */
    @Override
    public ScheduledFuture<?> scheduleWithCronExpression(Runnable command, String cronExpression) {
      throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleWithCronExpression(Runnable command, String cronExpression, TimeZone timeZone) {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuLightScheduler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler ioScheduler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuIntensiveScheduler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuLightScheduler(SchedulerConfig config) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuIntensiveScheduler(SchedulerConfig config) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuLightScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory poolsConfig) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory poolsConfig) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Scheduler cpuIntensiveScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory poolsConfig) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<SchedulerView> getSchedulers() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    throw new UnsupportedOperationException();
  }
}
