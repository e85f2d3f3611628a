/*
 * Serves the REST API for client records, passing each request to the client service, or to the
 * meta service for client properties. Each result is wrapped in a Response or PaginatedResponse.
 * The create, update and property-update endpoints are marked with @ValidatePayload, and create
 * also requires the client maker authority. A successful update is followed by a notification step
 * keyed on the code that the service returns.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.annotation.ValidatePayload;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.converter.impl.ClientConverter;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientListDTO;
import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.ClientSearchDTO;
import com.dortavik.cms.dtos.ClientSpocRequestDTO;
import com.dortavik.cms.dtos.ClientSpocResponseDTO;
import com.dortavik.cms.dtos.ClientSquadDTO;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.MetaService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.utils.StringUtils;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/clients")
public class ClientController {

  private static final Logger log = LoggerFactory.getLogger(ClientController.class);

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private ClientService clientService;

  @Autowired
  private ClientConverter clientConverter;

  @Autowired
  private MetaService metaService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ValidatePayload
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasAuthority('ROLE_CLIENT_MAKER')")
  public Response<ClientDTO> create(@Valid @RequestBody ClientDTO clientDTO,
      BindingResult bindingResult) {
    ClientDTO c = clientService.createClient(clientDTO);
    return new Response<>(c);
  }

  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ClientDTO> getClientByCode(@PathVariable("code") String clientCode) {
    return new Response<>(clientService.getClientDTOByCode(clientCode));
  }

  @RequestMapping(value = "/client-details", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientDTO>> getClientByCodes(@RequestParam("code") List<String> clientCodes) {
    // Repeated code parameters, for example ?code=A&code=B, bind to one list, so several clients
    // are fetched in a single call.
    return new Response<>(clientService.readClientDTOByCodes(clientCodes));
  }

  @RequestMapping(value = "/{code}", method = RequestMethod.PUT)
  @ValidatePayload
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ClientDTO> update(@PathVariable("code") String clientCode,
      @Valid @RequestBody ClientDTO clientDTO, BindingResult bindingResult) {
    // The two false flags are passed to the service as they stand. Notifications use the code from
    // the returned DTO rather than the path value, and run only once updateClient has returned
    // without throwing.
    ClientDTO dto = clientService.updateClient(clientCode, clientDTO, false, false);
    clientService.sendClientUpdateNotifications(dto.getCode());
    return new Response<>(dto);
  }

  @RequestMapping(value = "/{code}", method = RequestMethod.DELETE)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void delete(@PathVariable("code") String clientCode) {
    // The first argument is passed as null, so the client code alone identifies the record to
    // delete. Nothing is returned, so success shows as an empty response body.
    clientService.deleteClient(null, clientCode);
  }

  @RequestMapping(value = "/search", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientSearchDTO>> search(@RequestParam("pattern") String pattern) {
    return new Response<>(clientService.search(pattern));
  }

  @RequestMapping(value = "", method = RequestMethod.GET)
  @ValidatePayload
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<ClientListDTO> get(
      @RequestParam(value = "code", required = false) String code,
      @RequestParam(value = "parentcode", required = false) String parentCode,
      @RequestParam(value = "statuses", required = false) List<ClientStatus> statuses,
      @RequestParam(value = "servicetypes", required = false) List<ServiceType> serviceTypes,
      @RequestParam(value = "page", defaultValue = "1") Integer page,
      @RequestParam(value = "size", defaultValue = "20") Integer size) {
    // Every filter is optional and null when absent. A bare GET /clients therefore sends page 1,
    // size 20 and no filters to the service.
    return clientService.getPaginated(code, parentCode, statuses, serviceTypes, page, size);
  }

  @RequestMapping(value = "/opctrigger/{code}", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void triggerOPChook(@PathVariable("code") String clientCode) {

    // An empty code is rejected with a BAD_REQUEST CMSException before the service is called.
    // Otherwise the service's client-creation notification runs for that code.
    if (StringUtils.isNotEmpty(clientCode)) {
      clientService.notifyClientCreation(clientCode);
    } else {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Specify Client Code");
    }
  }

  @RequestMapping(value = "/oldmapping", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientPropertiesDTO>> getClientOldMapping() {
    // Reads the old property mapping from the client service, while the property endpoints below
    // go through the meta service.
    return new Response<>(clientService.getClientOldMapping());
  }

  @ValidatePayload
  @RequestMapping(value = "/updateclientproperties", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<String>> updateClientProperties(@RequestBody List<ClientPropertiesDTO> cpList) {
    // Returns the list of strings that the meta service reports for the submitted batch,
    // unchanged.
    return new Response<>(metaService.updateCreateClientsProperties(cpList));
  }

  @RequestMapping(value = "/allclientproperties", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientPropertiesDTO>> getAllClientProps() {
    return new Response<>(metaService.getAllClientProps());
  }

  @RequestMapping(value = "/squads", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientSquadDTO>> getClientSquads() {
    return new Response<>(clientService.getAllClientSquads());
  }

  @PostMapping(value = "/client-siblings")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ClientListDTO>> getClientSiblings(
      @RequestBody List<String> clientCodes) {
    // Codes arrive in the POST body rather than as query parameters, so a long list of codes fits
    // in one request.
    return new Response<>(clientService.getClientSiblings(clientCodes));
  }

  @PostMapping(value = "/spoc")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ClientSpocResponseDTO> getClientSpocs(
      @RequestBody ClientSpocRequestDTO clientSpocRequestDTO) {
    // The whole request DTO is passed on, and the service builds the spoc response from it.
    return new Response<>(clientService.getClientSpocs(clientSpocRequestDTO));
  }
}
