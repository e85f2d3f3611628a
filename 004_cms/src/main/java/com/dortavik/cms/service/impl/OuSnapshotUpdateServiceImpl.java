/*
 * Keeps stored lane-rate snapshot matrices in step with changes to operating units (OUs).
 * handleSnapshotUpdate and handleOuAddition only serialize their request into a queued
 * ScheduleTask that names a handler bean. updateSnapshot and updateSnapshotForOuAddition do the
 * matrix work. A snapshot's rates form a square matrix indexed by OU order: an update grows it
 * with nulls, then fills one OU's row and column, and writes only into cells that are still null.
 * ensureSquareMatrix is checked before each single-snapshot save, and fixRates reshapes franchise
 * snapshots to the size of the cached location list.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.MetaStoreClient;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.StandardLaneRateSnapshot;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.StandardLaneRateSnapshotRepository;
import com.dortavik.cms.service.OuSnapshotUpdateService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.finance.service.scheduleTask.impl.ScheduleTaskExecutorImpl;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.CmsSnapshotDTO;
import com.dortavik.meta.dtos.SnapshotRateRequestDTO;
import com.dortavik.meta.dtos.SnapshotVersionDTO;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OuSnapshotUpdateServiceImpl implements OuSnapshotUpdateService {

  private static final Logger LOG = LoggerFactory.getLogger(OuSnapshotUpdateServiceImpl.class);

  @Autowired private ScheduleTaskService scheduleTaskService;

  @Autowired private StandardLaneRateSnapshotRepository rateSnapshotRepository;

  @Autowired private ScheduleTaskRepository scheduleTaskRepository;

  /**
   * runTasks calls this executor directly, so both of its passes can be triggered outside the
   * scheduler.
   */
  @Autowired private ScheduleTaskExecutorImpl scheduleTaskExecutor;

  @Autowired private MetaStoreClient metaStoreClient;

  /**
   * Supplies the ordered location codes, whose count sets the target matrix size in fixRates.
   */
  @Autowired private ICacheFactory cacheFactory;

  /**
   * Only queues work: the whole DTO becomes the task payload, which getSnapshotPayload later reads
   * back as CmsSnapshotDTO. The JSON shape must therefore stay readable by a default ObjectMapper.
   * If serialization fails, JsonProcessingException is thrown before any task is created.
   */
  @Override
  public void handleSnapshotUpdate(final CmsSnapshotDTO cmsSnapshotDTO)
      throws JsonProcessingException {
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(TaskType.OU_SNAPSHOT_UPDATE);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    task.setServiceMilestone("SCHEDULED");
    task.setHandlerClass("ouSnapshotUpdateHandler");
    task.setRunInIsolation(true);
    ObjectMapper objectMapper = new ObjectMapper();
    String payload = objectMapper.writeValueAsString(cmsSnapshotDTO);
    task.setPayload(payload);
    scheduleTaskService.create(task);
  }

  /**
   * Uses the same task type as handleSnapshotUpdate, so only the handler class name tells the two
   * kinds of task apart.
   */
  @Override
  public void handleOuAddition(final SnapshotRateRequestDTO snapshotRateRequestDTO)
      throws JsonProcessingException {
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(TaskType.OU_SNAPSHOT_UPDATE);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    task.setServiceMilestone("SCHEDULED");
    task.setHandlerClass("ouSnapshotAdditionHandler");
    task.setRunInIsolation(true);
    ObjectMapper objectMapper = new ObjectMapper();
    String payload = objectMapper.writeValueAsString(snapshotRateRequestDTO);
    task.setPayload(payload);
    scheduleTaskService.create(task);
  }

  /**
   * For each update entry, loads every snapshot with that cft and service type, newest first, and
   * applies updateRates to each one. Snapshots where no cell changed are skipped without a save.
   * taskId is only logged.
   */
  @Override
  public void updateSnapshot(final CmsSnapshotDTO snapshotDTOS, String taskId, String milestone) {

    LOG.info("Snapshot update task started, id : {} ", taskId);

    for (CmsSnapshotDTO.SnapshotUpdateDTO snapshotUpdateDTO : snapshotDTOS.getSnapshotUpdateDTO()) {

      Integer cft = snapshotUpdateDTO.getCft().intValue();
      // valueOf throws IllegalArgumentException for a name that is not a ServiceType constant.
      // That stops the remaining entries, while snapshots saved earlier stay saved.
      ServiceType serviceType = ServiceType.valueOf(snapshotUpdateDTO.getServiceType());
      List<StandardLaneRateSnapshot> standardLaneRateSnapshots =
          rateSnapshotRepository.findByCftEqualsAndServiceTypeEqualsOrderByCreatedTimestampDesc(
              cft, serviceType);
      LOG.info(
          "{} snapshots of cft: {} , service type: {} to be updated",
          standardLaneRateSnapshots.size(),
          cft,
          serviceType);

      for (StandardLaneRateSnapshot standardLaneRateSnapshot : standardLaneRateSnapshots) {

        List<List<BigDecimal>> rates = updateRates(standardLaneRateSnapshot, snapshotUpdateDTO);

        if (rates == null) {
          LOG.info(
              "Nothing to update in snapshot: {}.. continuing", standardLaneRateSnapshot.getId());
          continue;
        }

        LOG.info("Updating snapshot: {}", standardLaneRateSnapshot.getId());
        // A non-square result throws CMSException before save, so this snapshot is not written and
        // the whole task stops.
        ensureSquareMatrix(rates);
        standardLaneRateSnapshot.setSnapshotRates(rates);
        rateSnapshotRepository.save(standardLaneRateSnapshot);
      }
    }
  }

  /**
   * Pages through every snapshot of the service type mapped from businessContext, five per page.
   * The new OU's initial from/to rates are fetched from the meta store once per cft and cached in
   * cftResponseMap, so snapshots that share a cft reuse a single call.
   */
  @Override
  public void updateSnapshotForOuAddition(
      BusinessContext businessContext, String ouCode, String taskId) {
    Map<Integer, SnapshotVersionDTO> cftResponseMap = new HashMap<>();
    int pageNumber = 0;
    int pageSize = 5;
    Page<StandardLaneRateSnapshot> standardLaneRateSnapshotList =
        rateSnapshotRepository.findByServiceType(
            CommonUtils.convertBusinessContextToServiceType(businessContext),
            PageRequest.of(pageNumber, pageSize));
    // Pages are zero-based. With 12 snapshots, totalPages is 3 and pages 0, 1 and 2 hold 5, 5 and
    // 2 items; the condition also admits page 3, which comes back empty.
    while (standardLaneRateSnapshotList.getTotalPages() >= pageNumber) {
      for (StandardLaneRateSnapshot standardLaneRateSnapshot : standardLaneRateSnapshotList) {
        LOG.info("Updating Snapshot for {} for ou {}", standardLaneRateSnapshot.getId(), ouCode);
        Integer cft = standardLaneRateSnapshot.getCft();
        SnapshotVersionDTO snapshotVersionDTO = cftResponseMap.get(cft);
        if (snapshotVersionDTO == null) {
          LOG.info("Fetching first rates for cft {}", cft);
          Response<SnapshotVersionDTO> snapshotVersionDTOResponse =
              metaStoreClient.fetchInitialVersionRates(cft, businessContext, ouCode);
          // If the response body is null, the cache still holds null, so the next snapshot with
          // this cft fetches again.
          cftResponseMap.put(cft, snapshotVersionDTOResponse.getResponse());
          List<List<BigDecimal>> updatedRates =
              updateSnapshot(standardLaneRateSnapshot.getRates(), snapshotVersionDTOResponse.getResponse());
          standardLaneRateSnapshot.setSnapshotRates(updatedRates);
        } else {
          LOG.info("using already fetched rates for cft {}", cft);
          List<List<BigDecimal>> updatedRates =
              updateSnapshot(standardLaneRateSnapshot.getRates(), cftResponseMap.get(cft));
          standardLaneRateSnapshot.setSnapshotRates(updatedRates);
        }
      }
      // Each page is saved before the next is requested, so a failure on a later page leaves
      // earlier pages already saved.
      rateSnapshotRepository.saveAll(standardLaneRateSnapshotList);
      pageNumber++;
      standardLaneRateSnapshotList =
          rateSnapshotRepository.findByServiceType(
              CommonUtils.convertBusinessContextToServiceType(businessContext),
              PageRequest.of(pageNumber, pageSize));
    }
  }

  /**
   * Pads an n×n matrix to m×m, where m is the length of fromOu, then writes toOu into column
   * ouOrder−1 and fromOu into row ouOrder−1. It writes only non-null values into null cells.
   * Example: a 2×2 matrix, m=3 and ouOrder 3 gives every row a null third cell plus one all-null
   * row. Cell [2][2] then takes toOu[2], so fromOu[2] lands there only if toOu[2] is null.
   */
  private List<List<BigDecimal>> updateSnapshot(
      List<List<BigDecimal>> rates, SnapshotVersionDTO snapshotVersionDTO) {
    List<BigDecimal> ouToExistingRates = snapshotVersionDTO.getFromOu();
    List<BigDecimal> existingToOuRates = snapshotVersionDTO.getToOu();
    Integer rateLength = ouToExistingRates.size();
    // If difference is zero or negative, no padding happens; a larger matrix keeps its size and
    // only the first m indices are filled.
    int difference = rateLength - rates.size();
    List<BigDecimal> nullRows = new ArrayList<>();

    for (int nullMaker = 0; nullMaker < rateLength; nullMaker++) {
      nullRows.add(null);
    }

    for (List<BigDecimal> rateRows : rates) {
      for (int counter = 0; counter < difference; counter++) {
        rateRows.add(null);
      }
    }

    for (int counter = 0; counter < difference; counter++) {
      // Each appended row gets its own copy of the null template, so appended rows never share one
      // list.
      rates.add(new ArrayList<>(nullRows));
    }

    // ouOrder is 1-based; 0 or a value above the matrix size throws IndexOutOfBoundsException.
    for (int i = 0; i < rateLength; i++) {
      if ((rates.get(i).get(snapshotVersionDTO.getOuOrder() - 1) == null)
          && (existingToOuRates.get(i) != null)) {
        rates.get(i).set(snapshotVersionDTO.getOuOrder() - 1, existingToOuRates.get(i));
      }
      if ((rates.get(snapshotVersionDTO.getOuOrder() - 1).get(i) == null)
          && (ouToExistingRates.get(i) != null)) {
        rates.get(snapshotVersionDTO.getOuOrder() - 1).set(i, ouToExistingRates.get(i));
      }
    }

    ensureSquareMatrix(rates);
    return rates;
  }

  /**
   * Works like updateSnapshot but takes comma-separated strings; spaces around commas are
   * stripped. The limit of -1 keeps trailing empty entries, so "5,," still yields 3 positions
   * aligned with OU order. Blank entries are skipped. The method returns null when no cell was
   * filled, and carries a CMS_TASK lock declaration keyed on the snapshot's id.
   */
  @Locks(@Lock(ns = LockNamespace.CMS_TASK, key = "#{#args[0].id}"))
  private List<List<BigDecimal>> updateRates(
      StandardLaneRateSnapshot standardLaneRateSnapshot,
      CmsSnapshotDTO.SnapshotUpdateDTO snapshotUpdateDTO) {

    Boolean ratesUpdated = false;
    List<List<BigDecimal>> rates = standardLaneRateSnapshot.getRates();

    List<String> fromRow = Arrays.asList(snapshotUpdateDTO.getFrom().split("\\s*,\\s*", -1));
    List<String> toColumn = Arrays.asList(snapshotUpdateDTO.getTo().split("\\s*,\\s*", -1));

    // A count mismatch throws CMSException, which ends the whole updateSnapshot run, not just this
    // snapshot.
    if (fromRow.size() != toColumn.size()) {
      throw new CMSException("Invalid payload");
    }

    Integer payloadSize = fromRow.size();

    int difference = payloadSize - rates.size();
    List<BigDecimal> nullRows = new ArrayList<>();

    for (int nullMaker = 0; nullMaker < payloadSize; nullMaker++) {
      nullRows.add(null);
    }

    for (List<BigDecimal> rateRows : rates) {
      for (int counter = 0; counter < difference; counter++) {
        rateRows.add(null);
      }
    }

    for (int counter = 0; counter < difference; counter++) {
      rates.add(new ArrayList<>(nullRows));
    }

    for (int i = 0; i < fromRow.size(); i++) {
      if ((rates.get(i).get(snapshotUpdateDTO.getOuOrder() - 1) == null)
          && !StringUtils.isBlank(toColumn.get(i))) {
        // new BigDecimal throws NumberFormatException for an entry that is not numeric.
        rates
            .get(i)
            .set(snapshotUpdateDTO.getOuOrder() - 1, new BigDecimal(toColumn.get(i)));
        ratesUpdated = true;
      }
      if ((rates.get(snapshotUpdateDTO.getOuOrder() - 1).get(i) == null)
          && !StringUtils.isBlank(fromRow.get(i))) {
        rates
            .get(snapshotUpdateDTO.getOuOrder() - 1)
            .set(i, new BigDecimal(fromRow.get(i)));
        ratesUpdated = true;
      }
    }

    if (!ratesUpdated) {
      return null;
    }

    return rates;
  }

  /**
   * Reads the first task with this id and writes each update entry as from, to, cft and ou lines,
   * followed by a blank line. It returns null if the payload cannot be parsed; an id with no task
   * makes get(0) throw IndexOutOfBoundsException.
   */
  @Override
  public byte[] getSnapshotPayload(String id) {
    List<ScheduleTask> scheduleTask = scheduleTaskRepository.findByTaskId(id);
    String payload = scheduleTask.get(0).getPayload();
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      CmsSnapshotDTO cmsSnapshotDTO =
          objectMapper.readValue(payload, CmsSnapshotDTO.class);
      CmsSnapshotDTO.SnapshotUpdateDTO[] snapshotUpdateDTOS =
          cmsSnapshotDTO.getSnapshotUpdateDTO();
      StringBuilder stringBuilder = new StringBuilder();
      for (CmsSnapshotDTO.SnapshotUpdateDTO snapshotUpdateDTO : snapshotUpdateDTOS) {
        stringBuilder.append(snapshotUpdateDTO.getFrom()).append("\n");
        stringBuilder.append(snapshotUpdateDTO.getTo()).append("\n");
        stringBuilder.append(snapshotUpdateDTO.getCft()).append("\n");
        stringBuilder.append(snapshotUpdateDTO.getOu()).append("\n");
        stringBuilder.append("\n");
      }
      // getBytes() encodes with the platform default charset.
      return stringBuilder.toString().getBytes();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * For each ZOOM_FRANCHISE snapshot, replaces every row whose length differs from the row count
   * with an all-null row, then pads the matrix to the location count. Example: rows of length 3, 2
   * and 3 make the middle row [null,null,null]; with 5 locations the matrix becomes 5×5. All
   * loaded snapshots are saved together inside one transaction.
   */
  @Override
  @Transactional
  public void fixRates() {
    List<StandardLaneRateSnapshot> list = rateSnapshotRepository.findAll();
    for (StandardLaneRateSnapshot standardLaneRateSnapshot : list) {
      if (standardLaneRateSnapshot.getServiceType().equals(ServiceType.ZOOM_FRANCHISE)) {
        List<List<BigDecimal>> rates = standardLaneRateSnapshot.getRates();
        List<List<BigDecimal>> updateRates = new ArrayList<>();
        List<BigDecimal> nullRateRow = new ArrayList<>();
        // This loop only counts rows, building a null row with one cell per row.
        for (@SuppressWarnings("unused") List<BigDecimal> ignored : rates) {
          nullRateRow.add(null);
        }
        int size = rates.size();
        for (List<BigDecimal> rate : rates) {
          if (rate.size() != size) {
            updateRates.add(new ArrayList<>(nullRateRow));
          } else {
            updateRates.add(rate);
          }
        }
        List<List<BigDecimal>> finalRates = updateRatesToMaxOU(updateRates);

        ensureSquareMatrix(finalRates);

        standardLaneRateSnapshot.setSnapshotRates(finalRates);
      }
    }
    rateSnapshotRepository.saveAll(list);
  }

  @Override
  public void runTasks() {
    scheduleTaskExecutor.executeScheduleTasks();
    scheduleTaskExecutor.executeScheduleTasksInIsolation();
  }

  /**
   * Compares each row's length with the row count only; an empty matrix passes, and null cells are
   * allowed.
   */
  private void ensureSquareMatrix(List<List<BigDecimal>> matrix) {
    int rowCount = matrix.size();
    for (List<BigDecimal> row : matrix) {
      if (row.size() != rowCount) {
        throw new CMSException("Updated Rates are invalid");
      }
    }
  }

  /**
   * Grows a square matrix in place to k×k, where k is the number of cached location codes; a
   * matrix already k or larger is returned unchanged.
   */
  private List<List<BigDecimal>> updateRatesToMaxOU(List<List<BigDecimal>> updateRates) {
    ensureSquareMatrix(updateRates);
    List<String> locations = cacheFactory.getLocationCodesOrderedList();
    int size = locations.size();
    int difference = size - updateRates.size();
    List<BigDecimal> nullRows = new ArrayList<>();

    for (int nullMaker = 0; nullMaker < size; nullMaker++) {
      nullRows.add(null);
    }

    for (List<BigDecimal> rateRows : updateRates) {
      for (int counter = 0; counter < difference; counter++) {
        rateRows.add(null);
      }
    }

    for (int counter = 0; counter < difference; counter++) {
      updateRates.add(new ArrayList<>(nullRows));
    }

    return updateRates;
  }
}
