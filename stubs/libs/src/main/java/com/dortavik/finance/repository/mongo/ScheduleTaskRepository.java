// Stand-in for the maker's finance library: Spring Data repository of scheduled tasks.
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ScheduleTaskRepository extends MongoRepository<ScheduleTask, String> {

  List<ScheduleTask> findByTaskId(String taskId);

  List<ScheduleTask> findByTaskStatusAndRunInIsolationOrderByCreatedAtAsc(TaskStatus taskStatus,
      boolean runInIsolation);
}
