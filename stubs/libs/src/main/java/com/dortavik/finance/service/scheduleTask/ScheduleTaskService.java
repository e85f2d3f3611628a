// Stand-in for the maker's finance library: queues background tasks for ScheduleTaskExecutorImpl.
package com.dortavik.finance.service.scheduleTask;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import com.dortavik.finance.utils.TimeUUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleTaskService {

  private static final Logger log = LoggerFactory.getLogger(ScheduleTaskService.class);

  @Autowired
  private ScheduleTaskRepository scheduleTaskRepository;

  /** Saves the task as SCHEDULED (unless a status is set), with a task id and its creator. */
  public ScheduleTask create(ScheduleTask task) {
    UserContext creator = UserContext.current();
    if (task.getTaskId() == null) {
      task.setTaskId(TimeUUID.createUUID().toString());
    }
    if (task.getTaskStatus() == null) {
      task.setTaskStatus(TaskStatus.SCHEDULED);
    }
    if (task.getCreatedBy() == null) {
      task.setCreatedBy(creator.getEmail() != null ? creator.getEmail() : creator.getUsername());
    }
    if (task.getCreatedByUserId() == null) {
      task.setCreatedByUserId(creator.getUserId());
    }
    task.setCreatedAt(System.currentTimeMillis());
    ScheduleTask saved = scheduleTaskRepository.save(task);
    log.info("Scheduled task {} for handler {}", saved.getTaskId(), saved.getHandlerClass());
    return saved;
  }
}
