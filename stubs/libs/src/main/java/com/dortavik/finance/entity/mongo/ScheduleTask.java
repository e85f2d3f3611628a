// Stand-in for the maker's finance library: a unit of background work run by a handler bean (Mongo collection schedule_task).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "schedule_task")
public class ScheduleTask {

  @Id
  private String id;
  private String taskId;
  private TaskType taskType;
  private TaskStatus taskStatus;
  private String serviceMilestone;
  /** Spring bean name of the ScheduleTaskHandler that runs the task. */
  private String handlerClass;
  /** Isolated tasks run one at a time, after the others. */
  private boolean runInIsolation;
  private String payload;
  private String createdBy;
  private Long createdByUserId;
  private Long createdAt;
  private Long startedAt;
  private Long completedAt;
  private String result;
  private String errorMessage;
}
