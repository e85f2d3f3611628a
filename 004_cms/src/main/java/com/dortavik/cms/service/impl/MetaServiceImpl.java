/*
 * Serves lookup data for the CMS: pincode details from Mongo, industry types from the cache
 * factory, option lists built from enums, named sets of custom string values, and per-client
 * properties. The enum lists are rebuilt on each call from values(), so they follow declaration
 * order. Client-property updates take a batch of DTOs and check each one against prime clients
 * fetched from vehicle tracking and against the client service. The accepted rows are saved in one
 * saveAll and then each saved mapping is pushed to the OPC client. Rejected rows come back as a
 * list of messages rather than an exception.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.OPCClient;
import com.dortavik.cms.client.VehicleTrackingClient;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.CommodityType;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.TemperatureType;
import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.MetaEntityDTO;
import com.dortavik.cms.dtos.PincodeDTO;
import com.dortavik.cms.dtos.PrimeClientDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;
import com.dortavik.cms.entity.mongo.CmsCustomData;
import com.dortavik.cms.entity.mongo.Pincode;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.cms.repository.mongo.ClientPropertiesRepository;
import com.dortavik.cms.repository.mongo.CmsCustomDataRepository;
import com.dortavik.cms.repository.mongo.PincodeRepository;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.MetaService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaServiceImpl implements MetaService {

  private static final Logger log = LoggerFactory.getLogger(MetaServiceImpl.class);

  @Autowired
  private PincodeRepository pincodeRepository;

  @Autowired
  private ClientService clientService;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private CmsCustomDataRepository cmsCustomDataRepository;

  @Autowired
  private ClientPropertiesRepository clientPropertiesRepository;

  @Autowired
  private VehicleTrackingClient vehicleTrackingClient;

  @Autowired
  private OPCClient opcClient;

  @Override
  public PincodeDTO getByCode(String code) {
    // Several documents may share a pincode. Only the first one returned is used, and an empty
    // result becomes a BAD_REQUEST CMSException.
    List<Pincode> pincodes = pincodeRepository.findByPincode(code);
    if (CollectionUtils.isEmpty(pincodes)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Pincode not found");
    }
    Pincode pincode = pincodes.get(0);
    return PincodeDTO.builder().officeName(pincode.getOfficeName())
        .circleName(pincode.getCircleName()).deliveryStatus(pincode.getDeliveryStatus())
        .districtName(pincode.getDistrictName()).divisionName(pincode.getDivisionName())
        .officeType(pincode.getOfficeType()).pincode(pincode.getPincode())
        .regionName(pincode.getRegionName()).stateName(pincode.getStateName())
        .taluk(pincode.getTaluk()).build();
  }

  @Override
  public List<IndustryType> getIndustryTypes() {
    return cacheFactory.getIndustryTypes();
  }

  @Override
  public Set<String> getCustomDataByName(String name) {
    CmsCustomData data = cmsCustomDataRepository.findByName(name);
    // Returns null, not an empty set, when no document has this name, so callers must check for
    // null.
    return null == data ? null : data.getValues();
  }

  @Override
  public Set<String> addValueInCustomDataByName(String name, String value) {
    CmsCustomData data = cmsCustomDataRepository.findByName(name);
    // A missing name creates a new document holding just this value. Otherwise the value joins the
    // existing set, and a value already present leaves that set unchanged. Either way the whole
    // document is saved and its set is returned.
    if (null == data) {
      data = new CmsCustomData();
      data.setName(name);
      data.setValues(new HashSet<>(Arrays.asList(value)));
    } else {
      data.getValues().add(value);
    }
    cmsCustomDataRepository.save(data);
    return data.getValues();
  }

  @Override
  public Map<String, String> getContractStatus() {

    // One entry per ContractStatus constant, keyed by its toString() and holding its getStr()
    // text.
    Map<String, String> map = new HashMap<>();

    Arrays.asList(ContractStatus.values()).forEach(c -> {
      map.put(c.toString(), c.getStr());
    });

    return map;
  }

  @Override
  public List<MetaEntityDTO> getCommodityType() {
    List<MetaEntityDTO> response = new ArrayList<>();

    // value carries the constant's toString() and displayValue its getStr() text. The two methods
    // below build their lists the same way.
    Arrays.asList(CommodityType.values()).forEach(c -> response.add(
        MetaEntityDTO.builder()
            .displayValue(c.getStr())
            .value(c.toString())
            .build()
    ));

    return response;
  }

  @Override
  public List<MetaEntityDTO> getTemperatureType() {
    List<MetaEntityDTO> response = new ArrayList<>();

    Arrays.asList(TemperatureType.values()).forEach(c -> response.add(
        MetaEntityDTO.builder()
            .displayValue(c.getStr())
            .value(c.toString())
            .build()
    ));

    return response;
  }

  @Override
  public List<MetaEntityDTO> getClientCategory() {
    List<MetaEntityDTO> response = new ArrayList<>();

    Arrays.asList(ClientCategory.values()).forEach(c -> response.add(
        MetaEntityDTO.builder()
            .displayValue(c.getStr())
            .value(c.toString())
            .build()
    ));

    return response;
  }

  @Override
  public List<ClientPropertiesDTO> getAllClientProps() {
    List<ClientPropertiesDTO> cpDtoList = new ArrayList<>();
    // Loads every stored document without paging. The converter never returns null, so the result
    // has one DTO per document.
    List<ClientProperties> cpList = clientPropertiesRepository.findAll();
    for (ClientProperties cp : cpList) {
      ClientPropertiesDTO cpDto = convertToClientPropertiesDTO(cp);
      cpDtoList.add(cpDto);
    }
    return cpDtoList;
  }

  @Override
  public List<String> updateCreateClientsProperties(
      List<ClientPropertiesDTO> clientPropertiesDTOList) {
    List<ClientProperties> saveClientPropertiesList = new ArrayList<>();
    List<ClientProperties> cpList = new ArrayList<>();
    List<String> errorList = new ArrayList<>();
    // Read once for the batch; its email is stamped as username on every row that is saved.
    UserContext usercontext = UserContext.current();
    // fetchPrimeClients throws when vehicle tracking fails, so the whole batch aborts before
    // anything is saved.
    List<PrimeClientDTO> primeClientList = fetchPrimeClients();
    // toMap throws IllegalStateException if vehicle tracking returns the same code twice, which
    // also aborts the batch.
    Map<String, PrimeClientDTO> primeClientCodeMap = primeClientList.stream()
        .collect(Collectors.toMap(PrimeClientDTO::getCode, Function.identity()));
    for (ClientPropertiesDTO cpDto : clientPropertiesDTOList) {
      // Any existing mapping for this prime code decides further down whether the row creates a
      // new mapping or updates one.
      ClientProperties cp = clientPropertiesRepository
          .findByOldClientCode(cpDto.getOldClientCode());
      // Checks run in order. The first one that fails appends a message built from the DTO's
      // toString() and skips the row, so later rows are still processed.
      if (!primeClientCodeMap.containsKey(cpDto.getOldClientCode())) {
        errorList.add(cpDto.toString() + ": Error: " + "Incorrect Prime Client Code");
        continue;
      }
      if (clientService.getClient(cpDto.getClientCode()) == null) {
        errorList.add(cpDto.toString() + ": Error: "
            + "Incorrect Compass Client Code with different prime client code");
        continue;
      }
      if (cp == null) {
        cp = ClientProperties.builder().clientCode(cpDto.getClientCode())
            .oldClientCode(cpDto.getOldClientCode())
            .build();
      } else {
        // An existing mapping can only be refreshed for the same client code. For example, if
        // prime code P is stored against C1, a request mapping P to C2 is rejected. A request
        // mapping P to C1 just updates routeCodeMandatory and username.
        if (!cp.getClientCode().contentEquals(cpDto.getClientCode())) {
          errorList.add(cpDto.toString() + ": Error: " + "Client mapping already exist");
          continue;
        }
      }
      cp.setRouteCodeMandatory(cpDto.isRouteCodeMandatory());
      cp.setUsername(usercontext.getEmail());
      saveClientPropertiesList.add(cp);
    }
    // Runs even when some rows failed. The entities returned by saveAll, not the inputs, are
    // passed on to the OPC update.
    saveClientPropertiesList = clientPropertiesRepository.saveAll(saveClientPropertiesList);
    // Runs after the save, so an OPC failure leaves the stored mapping in place. Such failures are
    // only logged and do not appear in the returned error list.
    updatePrimeClientMapping(saveClientPropertiesList);
    return errorList;
  }

  private void updatePrimeClientMapping(List<ClientProperties> saveClientPropertiesList) {
    for (ClientProperties cp : saveClientPropertiesList) {
      log.info("updating prime compass client mapping {}, {}", cp.getOldClientCode(),
          cp.getClientCode());
      // Catching per client keeps one failed OPC call from stopping the updates for the remaining
      // clients.
      try {
        opcClient.updateClientCode(cp.getOldClientCode(), cp.getClientCode());
      } catch (Exception e) {
        log.error("Error occured while updating cmsClientCode of client {} to {}",
            cp.getOldClientCode(),
            cp.getClientCode(), e);
      }
    }
  }

  private ClientPropertiesDTO convertToClientPropertiesDTO(ClientProperties cp) {
    // A null input yields an empty DTO rather than null.
    if (cp != null) {
      return ClientPropertiesDTO.builder().clientCode(cp.getClientCode())
          .oldClientCode(cp.getOldClientCode()).routeCodeMandatory(cp.isRouteCodeMandatory())
          .build();
    }
    return new ClientPropertiesDTO();
  }

  /**
   * An exception from the tracking client and a null reply both become the same CMSException.
   * Callers therefore get either a non-null list or an exception.
   */
  public List<PrimeClientDTO> fetchPrimeClients() {
    log.info("Fetching prime client codes");
    List<PrimeClientDTO> primeClientDTOs = null;
    try {
      primeClientDTOs = vehicleTrackingClient.getPrimeClientsInformation();
    } catch (Exception e) {
      log.warn("Error in fetching prime client information from vehicle tracking", e);
      throw new CMSException("Not able to fetch prime client codes");
    }
    if (primeClientDTOs == null) {
      throw new CMSException("Not able to fetch prime client codes");
    }
    return primeClientDTOs;
  }

}
