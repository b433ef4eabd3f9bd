/*
 * Builds custom Mule schedulers from a SchedulerService, starting from the SchedulerConfig given
 * to the constructor. The constructor gives the id a suffix made from the creation time, so the
 * scheduler name differs between factories created at different milliseconds. createScheduler adds
 * the limits and the name to that config and asks the service for a new scheduler.
 */
package com.garletia.b2b.sync.config;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerFactoryFromService implements SchedulerFactory {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerFactoryFromService.class);
    private SchedulerService service;
    private SchedulerConfig config;

    private String id;

    public SchedulerFactoryFromService(String id, SchedulerService service,SchedulerConfig config) {
        // A base id of "orders" created at a clock value of 12345 ms becomes "orders12345".
        this.id = id + Long.toString(System.currentTimeMillis());
        this.service = service;
        this.config = config;
    }

    @Override
    public  Scheduler createScheduler() {
        logger.debug("Creating new instance of Scheduler for " + id);
        // Each call makes a new scheduler and nothing is cached here. SyncConfigurationProvided
        // keeps the first one it gets. At most three tasks run at once, and shutdown waits up to
        // ten seconds.
        return service.customScheduler(
                config.withMaxConcurrentTasks(3)
                        .withName("vm-listener-" + id)
                        .withWaitAllowed(true)
                        .withShutdownTimeout(10L, TimeUnit.SECONDS));


    }

}
