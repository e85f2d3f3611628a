/*
 * Imports one franchise lane row at a time for an OU, registering itself with the import registry
 * under OU_FRANCHISE_LANE_IMPORT at startup. For each row, handleRow checks that required cells
 * are filled, that the cft matches the parent standard lane's cft, and that the OU code appears as
 * origin or destination. It then parses the dates, builds a negotiated ZoomLaneDTO and upserts it
 * through ZoomLaneService. Any failed check throws CMSException and stops that row, and an overlap
 * with existing lanes is reported with its own message.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ouFranchiseLaneImportHandler")
public class OUFranchiseLaneImportHandler implements ImportHandler {
    private static final Logger log = LoggerFactory.getLogger(OUFranchiseLaneImportHandler.class);

    /**
     * These keys are looked up both in the row and in the template map, which is keyed by
     * CommonUtils.buildTemplateColumnKey, so they must match that key form.
     */
    private static final String contractCode = "contractcode";
    private static final String cft = "cft";
    private static final String from = "from";
    private static final String to = "to";
    private static final String parentStandardLaneCode = "parentstandardlanecode";
    private static final String rate = "rate";
    private static final String effective = "effectivedate(dd-mm-yyyy)";
    private static final String expiry = "expirydate(dd-mm-yyyy)";

    /**
     * The array order sets which blank column is reported first. Rate is listed too, so a blank
     * rate fails only when the template marks it required; otherwise the lane gets a null rate.
     */
    private static final String[] columnsToValidate = new String[]{
            contractCode, from, to, cft, parentStandardLaneCode, effective, expiry, rate
    };

    /**
     * This is a Java date pattern, where MM means month; lowercase mm would mean minutes.
     */
    private static final String dateFormatter = "dd-MM-yyyy";

    @Autowired
    private ImportHandlerRegistry importJobService;
    @Autowired
    private ZoomLaneService zoomLaneService;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * The handler fetches its bean by name from the context so that the registry holds the
     * container-managed instance.
     */
    @PostConstruct
    public void init() {
        importJobService.registerHandler(ImportType.OU_FRANCHISE_LANE_IMPORT,
                (ImportHandler) applicationContext.getBean("ouFranchiseLaneImportHandler"));
    }

    /**
     * There is no per-file work before or after the rows, so both hooks are left empty.
     */
    @Override
    public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String ouCode) {

    }

    @Override
    public void postProcess(ImportLog importLog) {

    }

    @Override
    public void handleRow(Row row, ImportTemplate importTemplate, String ouCode) {
        // The map is rebuilt for every row. Collectors.toMap throws IllegalStateException if two
        // template columns produce the same key.
        Map<String, ImportTemplate.ImportColumn> importColumnsMap =
                importTemplate.getColumns().stream().collect(Collectors.toMap(col -> CommonUtils.buildTemplateColumnKey(col.getName()),
                                                                              Function.identity()));
        // validate if any of the required columns are blank
        validateRequiredColumns(row, importColumnsMap, columnsToValidate);
        // validate if cft is consistent with parent standard lane code
        Double enteredCft = Double.valueOf(row.getColumnValue(cft));
        validateCft(enteredCft, row.getColumnValue(parentStandardLaneCode));
        // validate if new ou is part of from/to
        validateNewOu(row, ouCode);
        // convert date string to DateTime object
        DateTime effectiveDate = CommonUtils.convertDateTime(row.getColumnValue(effective), dateFormatter,
                                                             "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false);
        DateTime expiryDate = CommonUtils.convertDateTime(row.getColumnValue(expiry), dateFormatter,
                                                          "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true);
        // Imported lanes are always NEGOTIATED, and forceOverlap is false, so overlapping lanes
        // are never overwritten from this path.
        ZoomLaneDTO zoomLaneDTO = ZoomLaneDTO.builder()
                .clientContractCode(row.getColumnValue(contractCode))
                .laneRateBasis(LaneRateBasis.NEGOTIATED)
                .cft(enteredCft)
                .originCity(row.getColumnValue(from))
                .destinationCity(row.getColumnValue(to))
                .parentStandardLaneCode(row.getColumnValue(parentStandardLaneCode))
                .rate(StringUtils.isNotBlank(row.getColumnValue(rate)) ? roundOff(new BigDecimal(row.getColumnValue(rate))) : null)
                .effectiveDate(effectiveDate)
                .expiryDate(expiryDate)
                .forceOverlap(false)
                .build();
        // An overlap rejection surfaces here as a CMSException carrying the overlap message.
        createWithoutOverlap(zoomLaneDTO);
    }

    /**
     * The method throws only when a cell is blank and its template column is required. The first
     * such column in array order is the one named in the error.
     */
    private void validateRequiredColumns(Row row, Map<String, ImportTemplate.ImportColumn> importColumnsMap,
                                         String[] columnsToValidateForBlank) {
        for (String columnName : columnsToValidateForBlank) {
            if (StringUtils.isBlank(row.getColumnValue(columnName)) && importColumnsMap.get(columnName).isRequired()) {
                throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field [" +
                        columnName + "]");
            }
        }
    }

    /**
     * The cft must exactly equal the parent lane's cft under Double.equals. For example, "6" and
     * "6.00" both parse to 6.0 and pass, while 6.01 fails.
     */
    private void validateCft(Double cft, String parentStandardLaneCode) {
        //Fetching parent standard lane
        ZoomLaneDTO parentLane = zoomLaneService.getLaneByCode(parentStandardLaneCode);
        if (parentLane == null) {
            throw new CMSException("Could not find standard lane: " + parentStandardLaneCode);
        }
        if (!parentLane.getCft().equals(cft)) {
            throw new CMSException("Given cft doesn't match cft of standard lane: " + cft.toString());
        }
    }

    /**
     * The comparison is an exact, case-sensitive String.equals. For example, OU "DELF1" passes
     * with from "DELF1" and to "BOMH", but fails with from "delf1".
     */
    private void validateNewOu(Row row, String newOu) {
        if (!(newOu.equals(row.getColumnValue(from)) || newOu.equals(row.getColumnValue(to)))) {
            throw new CMSException("Atleast one of from/to should match with New OU code: " + newOu);
        }
    }

    /**
     * The upsert is called with true as its second argument. A CMSException whose app error code
     * equals OVERLAPPING_LANES_EXCEPTION is rethrown with the service's message plus a hint. Any
     * other CMSException is rethrown unchanged, and other exception types are not caught.
     */
    @Transactional
    public void createWithoutOverlap(final ZoomLaneDTO laneDTO) {
        try {
            zoomLaneService.upsert(laneDTO, true);
        }catch(CMSException e){
            if(e.getAppErrorCode() != null && e.getAppErrorCode().equals(Constants.OVERLAPPING_LANES_EXCEPTION)){
                throw new CMSException("Overlapping Lanes exist: "
                                               .concat(e.getAppErrorMessage())
                                               .concat(". Use 'Overlap Existing Lanes' = true to override this."));
            } else{
                throw e;
            }
        }
    }

    /**
     * Rounds to two decimals with HALF_UP, so 12.345 becomes 12.35 and 12.344 becomes 12.34; null
     * is returned as null.
     */
    private BigDecimal roundOff(final BigDecimal value){
        return value != null ? value.setScale(2, RoundingMode.HALF_UP) : null;
    }
}
