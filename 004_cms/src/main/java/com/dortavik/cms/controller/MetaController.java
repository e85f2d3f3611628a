/*
 * Exposes read-only lookup data under /meta, plus a few operational triggers. Most lookups wrap a
 * MetaService result in a Response. Service types and GST exemptions are built here from their
 * enums. The ERP push and sequence endpoints call ErpIntegrationService and SequenceService for
 * their side effects and send no body back. The endpoints share no state beyond the injected
 * services, so they can be called in any order.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientErpExportDto;
import com.dortavik.cms.dtos.MetaEntityDTO;
import com.dortavik.cms.dtos.PincodeDTO;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.cms.service.LaneImportService;
import com.dortavik.cms.service.MetaService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.ZoomLaneDuplicationService;
import com.dortavik.cms.service.erp.ErpIntegrationService;
import com.dortavik.finance.response.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/meta")
public class MetaController {
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private MetaService metaService;

  @Autowired
  private SequenceService sequenceService;

  @Autowired
  private LaneImportService laneImportService;

  @Autowired
  private ZoomLaneDuplicationService zoomLaneDuplicationService;

  @Autowired
  private ErpIntegrationService erpIntegrationService;

  @RequestMapping(value = "/industrytypes", method = RequestMethod.GET)
  public Response<List<IndustryType>> getIndustryTypes() {
    return new Response<>(metaService.getIndustryTypes());
  }

  /**
   * Looks up a single pincode by the path segment. The value is passed to the service as the raw
   * string, with no trimming or format check here.
   */
  @Deprecated
  @RequestMapping(value = "/pincode/{code}", method = RequestMethod.GET)
  public Response<PincodeDTO> searchPincode(@PathVariable(name = "code") String code) {
    return new Response<>(metaService.getByCode(code));
  }

  @RequestMapping(value = "/servicetypes", method = RequestMethod.GET)
  public Response<List<ServiceType>> getServiceTypes() {
    // The list holds the ServiceType constants themselves, in enum declaration order, so adding or
    // reordering constants changes this response. Contrast /gstexemptions, which sends only the
    // constant names.
    return new Response<>(Arrays.stream(ServiceType.values()).collect(Collectors.toList()));
  }

  @RequestMapping(value = "/customdata", method = RequestMethod.GET)
  public Response<Set<String>> getCustomData(@RequestParam("name") String name) {
    return new Response<>(metaService.getCustomDataByName(name));
  }

  /**
   * Both name and value are required query parameters even though this is a POST. The response is
   * whatever set the service returns after the add, and a Set cannot hold a duplicate value twice.
   */
  @RequestMapping(value = "/customdata/add", method = RequestMethod.POST)
  public Response<Set<String>> createRequiredDocuments(@RequestParam("name") String name, @RequestParam("value") String value) {
    return new Response<>(metaService.addValueInCustomDataByName(name, value));
  }

  @RequestMapping(value = "/contractstatuses", method = RequestMethod.GET)
  public Response<Map<String, String>> getContractStatuses() {
    return new Response<>(metaService.getContractStatus());
  }

  @RequestMapping(value = "/commoditytypes", method = RequestMethod.GET)
  public Response<List<MetaEntityDTO>> getCommodityType() {
    return new Response<>(metaService.getCommodityType());
  }

  @RequestMapping(value = "/temperaturetypes", method = RequestMethod.GET)
  public Response<List<MetaEntityDTO>> getTemperatureType() {
    return new Response<>(metaService.getTemperatureType());
  }

  @RequestMapping(value = "/clientcategories", method = RequestMethod.GET)
  public Response<List<MetaEntityDTO>> getClientCategory() {
    return new Response<>(metaService.getClientCategory());
  }

  @RequestMapping(value = "/gstexemptions", method = RequestMethod.GET)
  public Response<List<String>> getGSTExemptions() {
    // Enum::name yields the declared identifier of each constant, in declaration order, so a
    // renamed constant changes the string clients receive.
    List<String> vehicleTypes = Arrays.stream(GSTExemptionType.values())
        .map(Enum::name).collect(Collectors.toList());
    return new Response<>(vehicleTypes);
  }

  /**
   * Pushes one client/contract pair to the ERP integration. The method returns void, so a
   * successful call gets an empty body, and any exception from pushToErp propagates to the caller.
   */
  @RequestMapping(value = "/erp", method = RequestMethod.GET)
  public void erpTest(@RequestParam String clientCode, @RequestParam String contractCode) {
    erpIntegrationService.pushToErp(clientCode, contractCode);
  }

  /**
   * Starts the bulk push with no parameters. Nothing is returned, so the caller learns only
   * whether an exception was raised.
   */
  @RequestMapping(value = "/erp/bulk", method = RequestMethod.GET)
  public void erpTestBulk() {
    erpIntegrationService.bulkPush();
  }

  @RequestMapping(value = "/erp/nocontract", method = RequestMethod.POST)
  public void pushClientsWithNoContract(@RequestBody List<ClientErpExportDto> clientErpExportDtos) {
    erpIntegrationService.pushClientsWithNoContract(clientErpExportDtos);
  }

  @RequestMapping(value = "/sequence", method = RequestMethod.GET)
  public void sequence(@RequestParam String key) {
    // The entity type is fixed to CONTRACT and only the key comes from the request. Nothing from
    // the call is returned to the client, so this endpoint is useful only for its effect on the
    // stored sequence.
    sequenceService.getAndUpdateNextSequence(CMSEntityType.CONTRACT, key);
  }

}
