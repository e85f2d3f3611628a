/*
 * Prime contract route notification hooks: a status change given the route, a target status and
 * the contract, plus expiry and approval-pending checks over a list of routes.
 */
package com.dortavik.cms.service.notification;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;

import java.util.List;

public interface PrimeContractRoutesNotificationService {

	public void notifyPrimeContractRouteStatusUpdate(
			PrimeContractRoute pcr, PrimeContractRouteStatus to,
			ClientContract contract);

	public void notifyPrimeContractRouteExpiryApproaching(
			List<PrimeContractRoute> pcrs, Integer tat);

	/**
	 * The turnaround value comes first here, the reverse of the argument order in the expiry
	 * method above.
	 */
	public void notifyPrimeContractRouteApprovalPending(Integer tat,
			List<PrimeContractRoute> pcrs);

}
