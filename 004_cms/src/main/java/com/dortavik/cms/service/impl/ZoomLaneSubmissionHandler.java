/*
 * Import row handler for the ZOOM_LANE_SUBMIT import type; it registers itself at startup. For
 * each row that asks for submission, it sends the named lane to PENDING_BD_OWNER through
 * ZoomLaneService, passing the row's remarks and overlap flag. Refused transitions are turned into
 * exceptions for that row. Pre- and post-processing only log.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service("zoomLaneSubmissionHandler")
public class ZoomLaneSubmissionHandler implements ImportHandler {

  /**
   * Keys for looking up column values in a row.
   */
  private static final String laneCode = "lanecode";
  private static final String statusChange = "statuschange(submitforapproval)";
  private static final String overlapExistingLanes = "overlapexistinglanes(yes/no)";
  private static final String remarks = "remarks";
  private static final String submit = "submitforapproval";

  @Autowired
  private ZoomLaneService zoomLaneService;

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    importJobService.registerHandler(ImportType.ZOOM_LANE_SUBMIT,
        (ImportHandler) applicationContext.getBean("zoomLaneSubmissionHandler"));
  }

  /**
   * A row must have a lane code even when it asks for nothing; a missing code throws before the
   * status column is read.
   */
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String now) {
    //throw exception if lane code is not present
    if (StringUtils.isBlank(row.getColumnValue(laneCode))) {
      throw new CMSException("Column lane code is missing");
    }
    // Rows with an empty status-change cell are skipped without error.
    if (StringUtils.isBlank(row.getColumnValue(statusChange))) {
      return;
    }
    String zoomLaneCode = row.getColumnValue(laneCode);
    String remarkString = row.getColumnValue(remarks);
    // Blank or unrecognised overlap values fall back to the false default passed here.
    Boolean forceOverlap = CommonUtils
        .convertToBoolean(row.getColumnValue(overlapExistingLanes), false);

    // The cell is lowercased and stripped of non-word characters before the match; any other value
    // leaves the lane unchanged and raises no error.
    Boolean doSubmit = "submitforapproval"
        .equals(StringUtils.removeNonWordChars(row.getColumnValue(statusChange).toLowerCase()));
    if (doSubmit) {
      StateTransitionResponseCode code = zoomLaneService
          .validateContractAndChangeStatus(zoomLaneCode, ZoomLaneStatus.PENDING_BD_OWNER, false,
              remarkString, forceOverlap);

      // Only NOT_AUTHORISED and INVALID_STATE raise errors; any other response code lets the row
      // pass.
      if (StateTransitionResponseCode.NOT_AUTHORISED.equals(code)) {
        throw new CMSException("You are unauthorized to perform the operation");
      }
      if (StateTransitionResponseCode.INVALID_STATE.equals(code)) {
        throw new CMSException("This state change is not permitted");
      }
    }
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator,
      ErrorLogWriter errorLogWriter, String now) {
    log.info("Nothing to pre-process");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Nothing to post-process");
  }
}
