/*
 * Contract notification hooks: a status change given the contract and a prior ContractStatus,
 * timed expiry and approval-pending checks taking a turnaround value and run timestamp, and an
 * approval notice.
 */
package com.dortavik.cms.service.notification;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.entity.mysql.ClientContract;

import org.joda.time.DateTime;

public interface ContractNotificationService {

    public void notifyContractStatusUpdate(ClientContract clientContract, ContractStatus from);

    public void notifyContractExpiryApproaching(Integer tat, DateTime executionTimestamp);

    public void notifyContractApprovalPending(Integer tat, DateTime executionTimestamp);

    public void notifyRCSOnContractApproval(ClientContract activeClientContract);
}
