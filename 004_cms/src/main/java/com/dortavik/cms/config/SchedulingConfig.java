/*
 * Gives Spring's scheduled tasks a shared pool of ten threads, but only when the schedule profile
 * is active; outside that profile this class enables no scheduling.
 */
package com.dortavik.cms.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@Profile("schedule")
public class SchedulingConfig implements SchedulingConfigurer {

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Calling the bean method here yields the container's singleton pool, which is the same one
    // shut down when the context closes.
    taskRegistrar.setScheduler(taskScheduler());
  }

  @Bean(destroyMethod = "shutdown")
  public ExecutorService taskScheduler() {
    return Executors.newScheduledThreadPool(10);
  }
}
