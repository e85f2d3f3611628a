/*
 * Exposes read-only HTTP GET lookups of client data under /master/clients, each handing its path,
 * query or header values to ClientService and wrapping whatever it returns in a Response. The
 * controller holds no state of its own beyond the injected service, so the endpoints are
 * independent and can be called in any order.
 */
package com.dortavik.cms.controller.master;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientStateToAddressDTO;
import com.dortavik.cms.service.ClientService;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.LoadingUnloadingApplicabilityDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/clients")
public class UnAuthClientController {

  @Autowired
  private ClientService clientService;

  @RequestMapping(value = "/{clientCode}/addresses", method = RequestMethod.GET)
  public Response<ClientStateToAddressDTO> getStateToAddresses(
      @PathVariable("clientCode") String clientCode,
      @RequestParam(value = "useiso", required = false) boolean useIso) {
    // The optional useiso flag is forwarded unchanged, and the third argument is always passed as
    // null from this endpoint.
    return new Response<>(clientService.getStateToAddress(clientCode, useIso, null));
  }

  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  public Response<ClientDTO> getClientByCode(@PathVariable("code") String clientCode) {
    return new Response<>(clientService.getClientDTOByCode(clientCode));
  }

  @RequestMapping(value = "/{code}/loadingunloadingcharge", method = RequestMethod.GET)
  public Response<LoadingUnloadingApplicabilityDto> getLoadingUnloadingApplicabilityForClient(
      @RequestHeader("Business") BusinessContext businessContext,
          @PathVariable("code") String clientCode) {
    // The Business header is mapped to a ServiceType by constant name, so each BusinessContext
    // value used here needs a ServiceType constant of exactly the same name, or valueOf throws
    // IllegalArgumentException.
    ServiceType serviceType = ServiceType.valueOf(businessContext.name());
    return new Response<>(clientService
        .getLoadingUnloadingApplicabilityForClient(clientCode, serviceType));
  }

  /**
   * Unlike the other client lookups, this one takes the client code as the required query
   * parameter code rather than as a path segment.
   */
  @RequestMapping(value = "/erp/location", method = RequestMethod.GET)
  public Response<String> getClientErpLocationCode(@RequestParam(value = "code")String clientCode) {
    return new Response<>(clientService.getLatestErpAddressCode(clientCode));
  }
}
