/*
 * Copies lanes from one client contract into another contract that has no lanes yet, either by
 * scheduling a LANE_DUPLICATE task that carries the request as JSON or by copying right away. Both
 * entry points validate the pair of contracts in the same way. The copy keeps one lane per
 * origin–destination route, chosen by creation time. It rebuilds each lane with the target
 * contract's dates, CFT and a new sequential code, then hands the copies to ZoomLaneService
 * together with the next free sequence number.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.LaneDuplicateDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ZoomLaneRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ZoomLaneDuplicationService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ZoomLaneDuplicationServiceImpl implements ZoomLaneDuplicationService {

  private static final Logger log = LoggerFactory.getLogger(ZoomLaneDuplicationServiceImpl.class);

  /**
   * Formats the route key, origin then destination, e.g. "A1-B2", which is used to find duplicate
   * routes.
   */
  private String laneDuplicationHashFormat = "%s-%s";
  /**
   * Only source lanes in these states are copied; other statuses are ignored.
   */
  private List<ZoomLaneStatus> validLaneStates = Lists
      .newArrayList(ZoomLaneStatus.APPROVED, ZoomLaneStatus.ACTIVE, ZoomLaneStatus.EXPIRED);

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private ZoomLaneService zoomLaneService;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private ScheduleTaskService scheduleTaskService;

  @Autowired
  private ZoomLaneRepository zoomLaneRepository;

  /**
   * Checks the contracts now, so bad requests fail before a task is stored, and then saves a
   * scheduled task instead of copying lanes.
   */
  @Override
  public void createLaneDuplicationTask(LaneDuplicateDTO laneDuplicateDTO)
      throws JsonProcessingException {
    ClientContract fromClientContract = clientContractService
        .readClientContract(laneDuplicateDTO.getFromContract());
    ClientContract toClientContract = clientContractService
        .readClientContract(laneDuplicateDTO.getToContract());
    validateLaneDuplicateDTO(fromClientContract, toClientContract);

    log.info("Creating task to copy lanes from contract {} to contract {}",
        laneDuplicateDTO.getFromContract(),
        laneDuplicateDTO.getToContract());
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(TaskType.LANE_DUPLICATE);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    task.setHandlerClass("laneDuplicationHandler");
    task.setRunInIsolation(false);
    // The whole DTO is serialised as the task payload; a JsonProcessingException propagates and no
    // task is created.
    String payload = objectMapper.writeValueAsString(laneDuplicateDTO);
    task.setPayload(payload);
    scheduleTaskService.create(task);
  }

  /**
   * Synchronous copy. It repeats the same validation, so the contracts are checked again at the
   * moment of copying.
   */
  @Override
  public void duplicateLanes(LaneDuplicateDTO laneDuplicateDTO) {
    ClientContract fromClientContract = clientContractService
        .getClientContract(laneDuplicateDTO.getFromContract());
    ClientContract toClientContract = clientContractService
        .getClientContract(laneDuplicateDTO.getToContract());
    validateLaneDuplicateDTO(fromClientContract, toClientContract);

    log.info("Duplicating lanes memory from {} to {}", laneDuplicateDTO.getFromContract(),
        laneDuplicateDTO.getToContract());
    doDuplicateLanes(fromClientContract, toClientContract);
  }

  private void doDuplicateLanes(ClientContract sourceContract,
      ClientContract sinkContract) {
    List<ZoomLane> sourceLanes = zoomLaneRepository
        .findByClientContractCodeAndStatusInAndIsActiveIsTrue(sourceContract.getCode(),
            validLaneStates);
    if (CollectionUtils.isEmpty(sourceLanes)) {
      log.info("No lanes found in contract {}", sourceContract.getCode());
      return;
    }
    // Every copied lane gets the target contract's active CFT rather than the source lane's CFT.
    Double sinkContractCft = getCft(sinkContract);
    // Lanes are sorted oldest first and collapsed by route; the merge keeps the second argument,
    // so the most recently created lane for each route wins. For example, two A1-B2 lanes created
    // on different days yield only the newer one.
    Map<String, ZoomLane> copiedLaneMap = sourceLanes.stream().sorted(Comparator.comparing
        (BaseEntity::getCreatedTimestamp)).collect(Collectors
        .toMap(this::getLaneHash, Function.identity(),
            (l1, l2) -> l2));
    // Sequence numbers follow the iteration order of the map's values, not creation order, and
    // start at 1 for each copy.
    int sequence = 1;
    List<ZoomLane> copiedLanes = new ArrayList<>();
    for (ZoomLane sourceLane : copiedLaneMap.values()) {
      ZoomLane copiedLane = copyLane(sourceLane, sinkContract.getCode(),
          sinkContract.getActivationTimestamp(), sinkContract.getExpiryTimestamp(),
          sinkContractCft, sequence);
      // Air contracts replace the corporate-style code that copyLane assigned with an R-AC code
      // that uses the same sequence.
      if (ServiceType.DORTAVIK_AIR.equals(sinkContract.getServiceType())) {
        copiedLane.setCode(buildLaneCodeForAirManualLane(sinkContract.getCode(), sequence));
      }
      copiedLanes.add(copiedLane);
      sequence++;
    }
    // After the loop, sequence is one past the last number used; for example, three copied lanes
    // pass 4.
    zoomLaneService
        .persistLanesAndUpdateSequence(copiedLanes, sinkContract.getCode(), sequence);
  }

  /**
   * The copy takes its route, rate, snapshot id, express flag and parent code from the source. Its
   * dates come from the target contract, and it always has MANUAL rate basis.
   */
  private ZoomLane copyLane(ZoomLane source, String toContractCode,
      DateTime effectiveDate, DateTime expiryDate, Double cft, int sequence) {
    ZoomLane copiedLane = new ZoomLane();
    copiedLane.setCode(buildLaneCodeForCorporateManualLane(toContractCode, sequence));
    copiedLane.setClientContractCode(toContractCode);
    copiedLane.setParentStandardLaneCode(source.getParentStandardLaneCode());
    copiedLane.setCft(cft);
    copiedLane.setRate(source.getRate());
    copiedLane.setStandardRateSnapshotId(source.getStandardRateSnapshotId());
    copiedLane.setOriginCity(source.getOriginCity());
    copiedLane.setDestinationCity(source.getDestinationCity());
    copiedLane.setEffectiveDate(effectiveDate);
    copiedLane.setExpiryDate(expiryDate);
    // A contract already activated makes the copy ACTIVE at once; a future activation leaves it
    // APPROVED.
    copiedLane.setStatus(effectiveDate.isBeforeNow() ? ZoomLaneStatus.ACTIVE
        : ZoomLaneStatus.APPROVED);
    copiedLane.setIsExpress(source.getIsExpress());
    copiedLane.setLaneRateBasis(LaneRateBasis.MANUAL);
    log.info("Lane {} copied as {}", source.getCode(), copiedLane.getCode());
    return copiedLane;
  }

  private String buildLaneCodeForCorporateManualLane(String contractCode, int sequence) {
    // Sequence is zero-padded to five digits, e.g. contract "C1" and sequence 7 give
    // "R-ZC-C1-LM00007".
    return String.format("R-ZC-%s-LM%05d", contractCode, sequence);
  }

  private String buildLaneCodeForAirManualLane(String contractCode, int sequence) {
    return String.format("R-AC-%s-LM%05d", contractCode, sequence);
  }

  private String getLaneHash(ZoomLane zoomLane) {
    return String
        .format(laneDuplicationHashFormat, zoomLane.getOriginCity(), zoomLane.getDestinationCity());
  }

  /**
   * Uses the first active attribute named CFT, parsed as a Double; without one, the default CFT
   * constant applies.
   */
  private Double getCft(ClientContract clientContract) {
    return clientContract.getAttributes().stream()
        .filter(att -> att.getName().equals("CFT") && att.getIsActive()).findFirst()
        .map(clientContractAttribute -> Double.valueOf(clientContractAttribute.getValue())).orElse(
            Constants.DEFAULT_CFT_VALUE);
  }

  /**
   * Checks run in a fixed order and the first failure throws a CMSException with its own message.
   */
  private void validateLaneDuplicateDTO(ClientContract fromClientContract,
      ClientContract toClientContract) {
    if (fromClientContract == null) {
      throw new CMSException("Invalid from contract code");
    }

    if (!Arrays
        .asList(ContractStatus.APPROVED, ContractStatus.ACTIVE, ContractStatus.EXPIRED)
        .contains(fromClientContract.getStatus())) {
      throw new CMSException("Invalid status of from contract code - It should be"
          + " approved, active or expired");
    }
    if (toClientContract == null) {
      throw new CMSException("Invalid to contract code");
    }

    // Both contracts must be ZOOM_CORPORATE or DORTAVIK_AIR. Mixing the two types is allowed.
    if ((!ServiceType.ZOOM_CORPORATE.equals(fromClientContract.getServiceType()) && !ServiceType.DORTAVIK_AIR
        .equals(fromClientContract.getServiceType())) ||
        (!ServiceType.ZOOM_CORPORATE.equals(toClientContract.getServiceType()) && !ServiceType.DORTAVIK_AIR
            .equals(toClientContract.getServiceType()))) {
      throw new CMSException(
          "Duplicate lane enabled only for Zoom Corporate and Dortavik Air contracts");
    }

    // The target must be approved or active; an expired target is rejected even though an expired
    // source is allowed.
    if (!Arrays.asList(ContractStatus.APPROVED, ContractStatus.ACTIVE)
        .contains(toClientContract.getStatus())) {
      throw new CMSException("Invalid status of to contract code - It should be approved"
          + " or active");
    }

    // Any active lane on the target blocks the copy, so copied codes numbered from 1 are the only
    // lanes there.
    if (zoomLaneRepository
        .countByClientContractCodeAndIsActiveIsTrue(toClientContract.getCode()) > 0) {
      throw new CMSException("To-contract must not have any existing lanes");
    }
  }
}
