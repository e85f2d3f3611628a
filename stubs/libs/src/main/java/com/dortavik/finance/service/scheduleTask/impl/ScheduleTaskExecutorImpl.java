// Stand-in for the maker's finance library: runs SCHEDULED tasks through their handler beans, on a timer and on demand.
package com.dortavik.finance.service.scheduleTask.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Each task runs on a worker thread with its own UserContext: the creator's identity plus
 * ROLE_CMS_SYSTEM_SERVICE, and the attributes "payload" and "taskId". A task is claimed
 * (SCHEDULED -> RUNNING) before it runs, so the timer and an on-demand run never run it twice;
 * it ends COMPLETED or FAILED with the error. Ordinary tasks may run side by side; isolated ones
 * run one at a time. The timer runs every ${finance.schedule-task.poll-interval-ms} ms (0 = off).
 */
@Service
public class ScheduleTaskExecutorImpl {

  private static final Logger log = LoggerFactory.getLogger(ScheduleTaskExecutorImpl.class);
  private static final String SYSTEM_ROLE = "ROLE_CMS_SYSTEM_SERVICE";

  @Autowired
  private ScheduleTaskRepository scheduleTaskRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private ApplicationContext applicationContext;

  @Value("${finance.schedule-task.poll-interval-ms:60000}")
  private long pollIntervalMs;

  private final ExecutorService workers = Executors.newFixedThreadPool(4);
  private final ExecutorService isolatedWorker = Executors.newSingleThreadExecutor();
  private ScheduledExecutorService timer;

  @EventListener(ApplicationReadyEvent.class)
  public void startTimer() {
    if (pollIntervalMs <= 0) {
      return;
    }
    timer = Executors.newSingleThreadScheduledExecutor();
    timer.scheduleWithFixedDelay(() -> {
      try {
        executeScheduleTasks();
        executeScheduleTasksInIsolation();
      } catch (RuntimeException e) {
        log.error("Scheduled task run failed", e);
      }
    }, pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
  }

  @PreDestroy
  public void stop() {
    if (timer != null) {
      timer.shutdownNow();
    }
    workers.shutdown();
    isolatedWorker.shutdown();
  }

  /** Runs every pending task not flagged runInIsolation and waits for them. */
  public void executeScheduleTasks() {
    List<Future<?>> running = new ArrayList<>();
    for (ScheduleTask task : pending(false)) {
      running.add(workers.submit(() -> runClaimed(task)));
    }
    running.forEach(ScheduleTaskExecutorImpl::await);
  }

  /** Runs the pending runInIsolation tasks one after the other. */
  public void executeScheduleTasksInIsolation() {
    for (ScheduleTask task : pending(true)) {
      await(isolatedWorker.submit(() -> runClaimed(task)));
    }
  }

  private List<ScheduleTask> pending(boolean isolated) {
    return scheduleTaskRepository.findByTaskStatusAndRunInIsolationOrderByCreatedAtAsc(TaskStatus.SCHEDULED,
        isolated);
  }

  private void runClaimed(ScheduleTask pending) {
    ScheduleTask task = mongoTemplate.findAndModify(
        Query.query(Criteria.where("_id").is(pending.getId()).and("taskStatus").is(TaskStatus.SCHEDULED)),
        Update.update("taskStatus", TaskStatus.RUNNING).set("startedAt", System.currentTimeMillis()),
        FindAndModifyOptions.options().returnNew(true), ScheduleTask.class);
    if (task == null) {
      return;
    }
    UserContext context = new UserContext();
    context.setUsername(task.getCreatedBy() != null ? task.getCreatedBy() : "SYSTEM");
    context.setEmail(task.getCreatedBy());
    context.setUserId(task.getCreatedByUserId());
    context.setAccessRoleSet(new HashSet<>(Collections.singleton(SYSTEM_ROLE)));
    context.getAttributes().put("payload", task.getPayload());
    context.getAttributes().put("taskId", task.getTaskId());
    UserContext.set(context);
    try {
      ScheduleTaskHandler<?> handler = applicationContext.getBean(task.getHandlerClass(), ScheduleTaskHandler.class);
      Object result = handler.call();
      task.setTaskStatus(TaskStatus.COMPLETED);
      task.setResult(result == null ? null : result.toString());
      log.info("Task {} ({}) completed", task.getTaskId(), task.getHandlerClass());
    } catch (Exception e) {
      log.error("Task {} ({}) failed", task.getTaskId(), task.getHandlerClass(), e);
      task.setTaskStatus(TaskStatus.FAILED);
      task.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    } finally {
      UserContext.clear();
    }
    task.setCompletedAt(System.currentTimeMillis());
    scheduleTaskRepository.save(task);
  }

  private static void await(Future<?> future) {
    try {
      future.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      log.error("Scheduled task run failed", e.getCause());
    }
  }
}
