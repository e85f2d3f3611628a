/*
 * Serves GET lookups of client contracts and their custom fields under /master/clientcontracts.
 * Code-based and active-contract lookups go to ClientContractHelperService, while custom fields go
 * to ClientContractService. Every result is wrapped in a Response without further processing.
 */
package com.dortavik.cms.controller.master;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.cms.service.ClientContractHelperService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.response.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/clientcontracts")
public class UnAuthContractController {

  @Autowired
  private ClientContractService contractService;

  @Autowired
  private ClientContractHelperService contractHelperService;

  @RequestMapping(value = "/{contractCode}", method = RequestMethod.GET)
  public Response<ClientContractDTO> getClientContractById(@PathVariable("contractCode") String code) {
      // The fixed false flag is the same value the prime contract route lookup passes when it
      // fetches a contract by code.
      return new Response<>(contractHelperService.getClientContractByCode(code, false));
  }

  @RequestMapping(value = "/customfields", method = RequestMethod.GET)
  public Response<ContractCustomFieldDTO> getCustomFieldsForClient(
      @RequestHeader("Business") BusinessContext businessContext,
      @RequestParam(value = "clientcode") String clientCode) {
    // As in the client controller, the Business header becomes a ServiceType by matching constant
    // names, and an unmatched name fails with IllegalArgumentException.
    ServiceType serviceType = ServiceType.valueOf(businessContext.name());
    return new Response<>(contractService.getCustomFieldsForClient(clientCode, serviceType, false));
  }

  @RequestMapping(value = "/contract/client", method = RequestMethod.GET)
  public Response<ClientContractDTO> getClientActiveContract(@RequestParam("clientcode") String clientCode,
      @RequestParam("servicetype") ServiceType serviceType) {
    // Here the service type comes straight from the servicetype query parameter, converted to the
    // enum by Spring, and the four trailing arguments are always null.
    return new Response<ClientContractDTO>(contractHelperService.getClientActiveContract(clientCode, serviceType,
        null, null, null, null));
  }
}
