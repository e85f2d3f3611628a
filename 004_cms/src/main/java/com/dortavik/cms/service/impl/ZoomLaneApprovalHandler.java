/*
 * Applies approve or reject decisions from an import file to existing lanes, one row per lane
 * code. The bean registers itself for ZOOM_LANE_APPROVAL at startup. handleRow checks each row,
 * works out the decision, and passes the lane code, decision, remark and overlap flag to
 * zoomLaneService.approveOrReject. preProcess and postProcess only log.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service(value = "zoomLaneApprovalHandler")
public class ZoomLaneApprovalHandler implements ImportHandler {
  private static final Logger log = LoggerFactory.getLogger(ZoomLaneApprovalHandler.class);
  private static final String laneCode = "lanecode";
  /**
   * The header key includes the slash.
   */
  private static final String approveOrReject = "approve/reject";
  private static final String overlapExistingLanes = "overlapexistinglanes(yes/no)";
  private static final String remarks = "remarks";
  private static final String approveString = "approve";
  private static final String rejectString = "reject";

  @Autowired private ZoomLaneService zoomLaneService;

  @Autowired private ImportHandlerRegistry importJobService;

  @Autowired private ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    importJobService.registerHandler(
            ImportType.ZOOM_LANE_APPROVAL,
            (ImportHandler) applicationContext.getBean("zoomLaneApprovalHandler"));
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    // Both blank checks run before any value is used, so a missing lane code or decision fails the
    // row before the service is called.
    if (StringUtils.isBlank(row.getColumnValue(laneCode))) throw new CMSException("Column lane code is missing");
    if (StringUtils.isBlank(row.getColumnValue(approveOrReject))) throw new CMSException("Column Approve/Reject is missing");

    String zoomLaneCode = row.getColumnValue(laneCode);
    // Null stands for "no recognised decision" until the switch sets it.
    Boolean doApprove = null;
    String remarkString = row.getColumnValue(remarks);
    Boolean forceOverlap = CommonUtils.convertToBoolean(row.getColumnValue(overlapExistingLanes), false);

    // Matching ignores case, so "Approve" and "REJECT" both work; any other text, such as "yes",
    // matches no case and leaves doApprove null.
    switch (row.getColumnValue(approveOrReject).toLowerCase()) {
      case approveString:
        doApprove = true;
        break;
      case rejectString:
        doApprove = false;
        break;
    }

    if (doApprove == null) {
      throw new CMSException("Please mention 'Approve' or 'Reject' in the appropriate column");
    }

    // A rejection needs a non-blank remark; an approval may go through with a blank remark.
    if (!doApprove && StringUtils.isBlank(remarkString)) {
      throw new CMSException("Reason is mandatory to reject a lane");
    }

    zoomLaneService.approveOrReject(zoomLaneCode, doApprove, remarkString, forceOverlap);
  }

  @Override
  public void preProcess(
      DelimitedFileParser.RowIterator iterator, ErrorLogWriter errorLogWriter, String param) {
    log.info("Nothing to pre-process");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Nothing to post-process");
  }
}
