// Stand-in for the maker's finance library: a bean that runs scheduled tasks; it reads "payload" and "taskId" from UserContext attributes.
package com.dortavik.finance.service.scheduleTask;

public interface ScheduleTaskHandler<T> {

  T call() throws Exception;
}
