/*
 * Contract for anything that can build a Mule Scheduler on demand.
 */
package com.garletia.b2b.sync.config;

import org.mule.runtime.api.scheduler.Scheduler;

public interface SchedulerFactory {
    Scheduler createScheduler();
}
