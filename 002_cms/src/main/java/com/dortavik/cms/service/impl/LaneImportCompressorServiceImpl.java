/*
 * Compresses lane import rows by mapping each row's origin and destination to a parent (circle or
 * parent location) pair and accumulating per-parent state in ParentLaneImportData. Both compress
 * overloads first build a child-to-parent map, then feed every row through buildImportDataForRow,
 * then pass each parent group through filter. Within a group, rows whose rate equals the parent
 * lane's own rate are collapsed into one parent-pair row when at least two rows share that rate. A
 * repeated child pair with the same rate is skipped, and with a different rate it aborts the whole
 * import.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dto.ODPairDTO;
import com.dortavik.cms.dto.ParentLaneImportData;
import com.dortavik.cms.dto.ZoomLaneImportDTO;
import com.dortavik.cms.exceptions.LaneImportException;
import com.dortavik.cms.feign.MetaStoreClient;
import com.dortavik.cms.service.LaneImportCompressorService;
import com.dortavik.cms.utils.LaneImportCompressionUtils;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.meta.dtos.SalesLocationMappingDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired), access = AccessLevel.PUBLIC)
public class LaneImportCompressorServiceImpl implements LaneImportCompressorService {

  private static final Logger log = LoggerFactory
      .getLogger(LaneImportCompressorServiceImpl.class);

  private final MetaStoreClient metaStoreClient;

  @Override
  public List<ZoomLaneImportDTO> compress(DelimitedFileParser.RowIterator rowIterator, boolean isZonal,
      List<SalesLocationMappingDTO> salesLocationMappingDTOList) throws LaneImportException {
    // The child-to-parent map must exist before any row is read, because each row is grouped as
    // soon as it is parsed; output order follows HashMap iteration, not file order.
    Map<ODPairDTO, ParentLaneImportData> importDataMap = buildImportDataForParentLocations(
        rowIterator, constructChildToParentMap(isZonal, salesLocationMappingDTOList));
    List<ZoomLaneImportDTO> finalImports = new ArrayList<>();
    importDataMap.forEach((parentLocationPair, importData) -> finalImports
        .addAll(filter(parentLocationPair, importData)));
    return finalImports;
  }

  @Override
  public List<ZoomLaneImportDTO> compress(List<Row> rowList, boolean isZonal,
      List<SalesLocationMappingDTO> salesLocationMappingDTOList) throws LaneImportException {
    Map<ODPairDTO, ParentLaneImportData> importDataMap = buildImportDataForParentLocations(
        rowList, constructChildToParentMap(isZonal, salesLocationMappingDTOList));
    List<ZoomLaneImportDTO> finalImports = new ArrayList<>();
    importDataMap.forEach((parentLocationPair, importData) -> finalImports
        .addAll(filter(parentLocationPair, importData)));
    return finalImports;
  }

  private Map<String, String> constructChildToParentMap(boolean isZonal,
      List<SalesLocationMappingDTO> salesLocations) {

    // Zonal mode dereferences salesLocations, so a null list here throws NullPointerException.
    if (isZonal) {
      // Collectors.toMap throws IllegalStateException on a repeated location code, and a null
      // circle code throws NullPointerException.
      // Location -> Circle
      return salesLocations.stream()
          .collect(
              Collectors.toMap(SalesLocationMappingDTO::getLocationCode,
                  SalesLocationMappingDTO::getCircleCode));
    } else {
      // Non-zonal mode calls the meta service on every compress call; a repeated child code makes
      // toMap throw IllegalStateException.
      List<ZoomLocationRelationLiteDTO> zoomLocationRelationLiteDTOS = metaStoreClient
          .fetchCurrentRelations().getResponse();
      // Child -> Parent
      return zoomLocationRelationLiteDTOS.stream()
          .collect(
              Collectors.toMap(
                  ZoomLocationRelationLiteDTO::getChildCode,
                  ZoomLocationRelationLiteDTO::getParentCode));
    }
  }

  /**
   * groupingBy throws NullPointerException if any circle code is null.
   */
  @Override
  public Map<String, List<String>> parentToChildZoneMap(
      List<SalesLocationMappingDTO> salesLocationMappingDTOS) {
    // Circle -> Locations
    return salesLocationMappingDTOS.stream()
        .collect(
            Collectors.groupingBy(SalesLocationMappingDTO::getCircleCode,
                Collectors.mapping(SalesLocationMappingDTO::getLocationCode,
                    Collectors.toList())));
  }

  @Override
  public Map<String, List<String>> parentToChildMap(
      List<ZoomLocationRelationLiteDTO> zoomLocationRelationLiteDTOS) {
    // Parent -> Children
    return zoomLocationRelationLiteDTOS.stream()
        .collect(
            Collectors.groupingBy(ZoomLocationRelationLiteDTO::getParentCode,
                Collectors.mapping(ZoomLocationRelationLiteDTO::getChildCode,
                    Collectors.toList())));
  }

  /**
   * Example: the parent pair P-Q has rate 10.00 and children A-Q 10.00 and B-Q 12.00, so
   * countByRate is {10.00:2, 12.00:1}; the result keeps B-Q 12.00, drops P-Q and A-Q, and adds one
   * P-Q 10.00 row. When the count is missing, getOrDefault returns 1, so the group is returned
   * unchanged.
   */
  private List<ZoomLaneImportDTO> filter(ODPairDTO parentLocationPair,
      ParentLaneImportData importData) {

    // If Parent Lane Rate is not 0 and its count is 2 or more
    if (importData.getParentLaneRate().compareTo(BigDecimal.ZERO) != 0
        && importData.getCountByRate()
        .getOrDefault(importData.getParentLaneRate(), 1) >= 2) {
      // Drop the rows sharing the parent lane rate; they are replaced by a single parent lane row
      List<ZoomLaneImportDTO> importDTOs = importData.getImportDTOs().stream().filter(importDto -> {
        // compareTo compares by value, ignoring BigDecimal scale.
        if (importDto.getLaneRate().compareTo(importData.getParentLaneRate()) != 0) {
          return true;
        } else {
          return false;
        }
      }).peek(importDto -> importData.setExpress(importData.isExpress())).collect(
          Collectors.toList());

      // add another row for parent lane rate
      importDTOs.add(ZoomLaneImportDTO.builder().origin(parentLocationPair.getOrigin())
          .destination(parentLocationPair.getDestination())
          .laneRate(importData.getParentLaneRate())
          .isExpress(importData.isExpress()).build());
      return importDTOs;
    } else {
      // Returns the group's own list, not a copy.
      return importData.getImportDTOs();
    }
  }

  private Map<ODPairDTO, ParentLaneImportData> buildImportDataForParentLocations(
      DelimitedFileParser.RowIterator rowIterator, Map<String, String> childToParentMap)
      throws LaneImportException {
    Map<ODPairDTO, ParentLaneImportData> importDataMap = new HashMap<>();
    while (rowIterator.hasNext()) {
      buildImportDataForRow(importDataMap, childToParentMap, rowIterator.next());
    }
    return importDataMap;
  }

  private Map<ODPairDTO, ParentLaneImportData> buildImportDataForParentLocations(
      List<Row> rowList, Map<String, String> childToParentMap) throws LaneImportException {
    Map<ODPairDTO, ParentLaneImportData> importDataMap = new HashMap<>();
    for(Row row : rowList){
      buildImportDataForRow(importDataMap, childToParentMap, row);
    }
    return importDataMap;
  }

  /**
   * Groups one row: finds its parent pair, rejects or skips a repeated child pair, then updates
   * that parent's rows, parent rate, rate counts, express flag and child charges.
   */
  private void buildImportDataForRow(Map<ODPairDTO, ParentLaneImportData> importDataMap,
      Map<String, String> childToParentMap, Row row) throws LaneImportException {
    ZoomLaneImportDTO importDTO = buildImportDTO(row);

    // A location missing from the map stands for itself, so an unmapped origin keeps its own code
    // as the parent.
    String fromCircle = childToParentMap
        .getOrDefault(importDTO.getOrigin(), importDTO.getOrigin());
    String toCircle = childToParentMap
        .getOrDefault(importDTO.getDestination(), importDTO.getDestination());

    ODPairDTO parentLocationPair = ODPairDTO.builder().origin(fromCircle)
        .destination(toCircle).build();

    // A fresh ParentLaneImportData is not in the map until the put at the end, so that final put
    // is required for a new parent pair.
    ParentLaneImportData laneImportData = importDataMap
        .getOrDefault(parentLocationPair, new ParentLaneImportData());

    ODPairDTO childLaneODPair = ODPairDTO.builder().origin(importDTO.getOrigin())
        .destination(importDTO.getDestination()).build();

    // Checked before any state changes, so a skipped row leaves the rate counts and row list
    // untouched.
    if (skipDuplicateRowOrThrowError(laneImportData, childLaneODPair, importDTO)) {
      log.info("Skipping duplicate row for OD pair {}", childLaneODPair);
      return;
    }

    laneImportData.getImportDTOs().add(importDTO);
    // Only a row whose endpoints are their own parents (or unmapped) is the parent lane itself;
    // its rate becomes the rate filter collapses on, and a later such row overwrites it.
    if (fromCircle.equals(importDTO.getOrigin()) && toCircle
        .equals(importDTO.getDestination())) {
      laneImportData.setParentLaneRate(importDTO.getLaneRate());
    }
    // Every rate has scale 2 from buildImportDTO, so value-equal rates such as 10 and 10.0 land on
    // the same count key.
    int rateCount = laneImportData.getCountByRate()
        .getOrDefault(importDTO.getLaneRate(), 0) + 1;
    laneImportData.getCountByRate()
        .put(importDTO.getLaneRate(), rateCount);
    // The parent is express if any accepted child row is express.
    laneImportData.setExpress(laneImportData.isExpress() || importDTO.isExpress());
    // Records the child pair's rate so a later repeat of that pair can be compared against it.
    laneImportData.getChildrenChargeMap()
        .put(childLaneODPair, importDTO.getLaneRate());

    importDataMap.put(parentLocationPair, laneImportData);
  }

  /**
   * Returns true to skip an exact repeat and false for a new child pair; a repeat with a different
   * rate throws LaneImportException and stops the import.
   */
  private boolean skipDuplicateRowOrThrowError(ParentLaneImportData laneImportData,
      ODPairDTO childLaneODPair, ZoomLaneImportDTO importDTO) throws LaneImportException {
    // A repeated child OD pair is skipped if its lane rate matches, otherwise rejected
    if (laneImportData.getChildrenChargeMap().containsKey(childLaneODPair)) {

      BigDecimal previousRowCharge = laneImportData.getChildrenChargeMap().get(childLaneODPair);
      if (previousRowCharge.compareTo(importDTO.getLaneRate()) != 0) {
        throw new LaneImportException(String
            .format("Duplicate Data for OD Pair %s %s", childLaneODPair.getOrigin(),
                childLaneODPair.getDestination()));
      } else {
        return true;
      }
    }
    return false;
  }

  private ZoomLaneImportDTO buildImportDTO(Row row) {
    String origin = row.getColumnValue(LaneImportCompressionUtils.IMPORT_HEADER_ORIGIN_CITY);
    String destination = row.getColumnValue(LaneImportCompressionUtils.IMPORT_HEADER_DESTINATION_CITY);
    String laneRateString = row.getColumnValue(LaneImportCompressionUtils.IMPORT_HEADER_LANE_RATE);
    String expressString = row.getColumnValue(LaneImportCompressionUtils.IMPORT_HEADER_ZOOM_OR_EXPRESS);
    // The rate text is parsed strictly: a non-numeric value throws NumberFormatException, and a
    // null value throws NullPointerException. Scaling half-up to two places turns 12.345 into
    // 12.35, so rows that differ only past the second decimal count as the same rate.
    return ZoomLaneImportDTO.builder().origin(origin).destination(destination)
        .laneRate(new BigDecimal(laneRateString).setScale(2, RoundingMode.HALF_UP))
        .isExpress(LaneImportCompressionUtils.isExpress(expressString)).build();
  }
}
