/*
 * Scheduled task that refreshes a contract's sample document. It reads the contract code from the
 * "payload" attribute of the current UserContext, loads that contract through
 * ClientContractService, passes it to ContractSampleDocumentService.upsert and returns an empty
 * Response.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ContractSampleDocumentService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contractSampleDocumentAccumulator")
public class ContractSampleDocumentAccumulator implements ScheduleTaskHandler<Response> {

    @Autowired
    private ClientContractService clientContractService;
    @Autowired
    private ContractSampleDocumentService contractSampleDocumentService;

    @Override
    public Response call() throws Exception {
        // Relies on the task runner having set a UserContext whose attributes carry the contract
        // code under "payload".
        final UserContext userContext = UserContext.current();
        final Map<String, String> attributes = userContext.getAttributes();
        final String contractCode = attributes.get("payload");
        final ClientContract clientContract = this.clientContractService.getByCode(contractCode);

        // An unknown code fails the task with CMSException rather than skipping the upsert
        // silently.
        if (null == clientContract) {
            throw new CMSException("No contract found with code " + contractCode);
        }

        this.contractSampleDocumentService.upsert(clientContract);
        return new Response();
    }
}
