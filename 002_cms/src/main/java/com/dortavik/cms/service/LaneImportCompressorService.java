/*
 * Declares compression of imported lane-rate rows, where rows whose lanes fall under the same
 * parent pair are merged, read either from a streaming row iterator or from an in-memory row list.
 * Zonal mode groups locations by circle using a supplied sales mapping, and non-zonal mode leaves
 * the implementation to obtain parent relations itself.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dto.ZoomLaneImportDTO;
import com.dortavik.cms.exceptions.LaneImportException;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.meta.dtos.SalesLocationMappingDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;

import java.util.List;
import java.util.Map;

public interface LaneImportCompressorService {

  /**
   * When isZonal is true the sales mapping list must be non-null, since it is the only source of
   * the location-to-circle grouping.
   */
  List<ZoomLaneImportDTO> compress(DelimitedFileParser.RowIterator rowIterator, boolean isZonal,
      List<SalesLocationMappingDTO> salesLocationMappingDTOList)
      throws LaneImportException;

  /**
   * Inverts the sales mapping into circle code to the list of its location codes.
   */
  Map<String, List<String>> parentToChildZoneMap(
      List<SalesLocationMappingDTO> salesLocationMappingDTOS);

  /**
   * Inverts location relations into parent code to the list of its child codes.
   */
  Map<String, List<String>> parentToChildMap(
      List<ZoomLocationRelationLiteDTO> zoomLocationRelationLiteDTOS);

  List<ZoomLaneImportDTO> compress(List<Row> rowList, boolean isZonal,
      List<SalesLocationMappingDTO> salesLocationMappingDTOList) throws LaneImportException;

  /**
   * Non-zonal compression: children are grouped under their parent location from the meta service.
   */
  default List<ZoomLaneImportDTO> compress(DelimitedFileParser.RowIterator rowIterator)
      throws LaneImportException {
    // Passing null is allowed only because isZonal is false here, so the implementation never
    // reads the list.
    return compress(rowIterator, false, null);
  }

  default List<ZoomLaneImportDTO> compress(List<Row> rowList) throws LaneImportException {
    return compress(rowList, false, null);
  }
}
