/*
 * Client notification hooks: a new submission, a status change with a comment, and a timed check
 * of pending clients by turnaround hours.
 */
package com.dortavik.cms.service.notification;

import com.dortavik.cms.entity.mysql.Client;

import org.joda.time.DateTime;

public interface ClientNotificationService {

    public void notifyClientSubmission(Client client);

    public void notifyClientStatusUpdate(Client client, String comment);

    public void notifyClientActionPending(Integer tat, DateTime executionTimestamp);

}
