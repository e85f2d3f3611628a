/*
 * Imports baseline rates keyed by origin, destination and CFT as one batch. preProcess drains the
 * row iterator and checks every row up front, so one bad row fails the whole import before
 * anything is collected. handleRow turns each row into a DTO and adds it to a set kept for the
 * current thread. postProcess passes the whole set to the baseline service in one call and then
 * clears the thread's set. The bean registers itself for ZOOM_LANE_BASELINE_RATE at startup.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ZoomLaneBaselineRateDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneBaselineService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "zoomLaneBaselineRateImportHandler")
public class ZoomLaneBaselineRateImportHandler implements ImportHandler {
    private static final Logger log = LoggerFactory.getLogger(ZoomLaneBaselineRateImportHandler.class);
    private static final String origin = "origincity";
    private static final String destination = "destinationcity";
    private static final String cft = "cft";
    private static final String baseRate = "baserate(inrs/kg)";

    /**
     * Unlike a template-driven check, all four columns must be non-blank whatever the template
     * says.
     */
    private static final String[] columnsToValidate =
        {origin, destination, baseRate, cft};

    private final ImportHandlerRegistry importHandlerRegistry;
    private final ICacheFactory cacheFactory;
    private final ZoomLaneBaselineService zoomLaneBaselineService;

    /**
     * A new set is stored for the current thread on each preProcess. handleRow and postProcess must
     * run on the same thread, or get() returns null.
     */
    private ThreadLocal<Set<ZoomLaneBaselineRateDTO>> zoomLaneBaselines = new ThreadLocal<>();

    @PostConstruct
    public void init() {
        importHandlerRegistry.registerHandler(ImportType.ZOOM_LANE_BASELINE_RATE, this);
    }

    @Override
    public void preProcess(
        DelimitedFileParser.RowIterator iterator, ErrorLogWriter errorLogWriter, String param) {
        // IteratorUtils.toList consumes the iterator, so every row is read here.
        List<Row> rowList = IteratorUtils.toList(iterator);
        validateRows(rowList);
        // The set is stored only after validation passes; if validation throws, this thread gets
        // no set.
        zoomLaneBaselines.set(new HashSet<>());
    }

    @Override
    public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
        ZoomLaneBaselineRateDTO zoomLaneBaselineRateDTO = new ZoomLaneBaselineRateDTO();
        zoomLaneBaselineRateDTO.setOrigin(row.getColumnValue(origin));
        zoomLaneBaselineRateDTO.setDestination(row.getColumnValue(destination));
        zoomLaneBaselineRateDTO.setCft(Double.parseDouble(row.getColumnValue(cft)));
        zoomLaneBaselineRateDTO.setRate(new BigDecimal(row.getColumnValue(baseRate)));

        // Set.add returns false when the DTO's equals finds a match. Removing and re-adding then
        // keeps the later row, so among duplicates the last row's values win.
        if (!zoomLaneBaselines.get().add(zoomLaneBaselineRateDTO)) { //Replace with latest
            zoomLaneBaselines.get().remove(zoomLaneBaselineRateDTO);
            zoomLaneBaselines.get().add(zoomLaneBaselineRateDTO);
        }
    }

    @Override
    public void postProcess(ImportLog importLog) {
        // The finally block clears the thread's set even when create throws, so a reused thread
        // does not carry it into the next import.
        try {
            zoomLaneBaselineService.create(new ArrayList<>(zoomLaneBaselines.get()));
        } finally {
            threadCleanup();
        }
    }

    /**
     * Runs the per-row checks in order and stops at the first row that throws. It gathers every
     * origin and destination so the location cache is checked once for the whole file.
     */
    private void validateRows(List<Row> rowList) {
        Set<String> locations = new HashSet<>();
        rowList.forEach(row -> {
            validateRequiredColumns(row);
            validateCFT(row);
            validateBaseRate(row);
            locations.add(row.getColumnValue(origin));
            locations.add(row.getColumnValue(destination));
        });
        validateLocations(locations);
    }

    private void validateRequiredColumns(Row row) {
        for (String columnName : columnsToValidate) {
            if (StringUtils.isBlank(row.getColumnValue(columnName))) {
                log.info("Missing required field: {}", columnName);
                throw new CMSException(
                    ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Missing required field [" + columnName + "]");
            }
        }
    }

    /**
     * Text such as "abc" is reported as an invalid decimal; values such as "0" or "-1.5" fail the
     * positivity test.
     */
    private void validateCFT(Row row) {
        try{
            final Double finalCft = Double.parseDouble(row.getColumnValue(cft));
            if(finalCft.compareTo(0.0) <= 0){
                throw new CMSException("CFT should be positive.");
            }
        }
        catch (final NumberFormatException numberFormatException){
            log.info("Invalid decimal format " + row.getColumnValue(cft));
            throw new CMSException("Invalid decimal format " + row.getColumnValue(cft));
        }
    }

    private void validateBaseRate(Row row) {
        try{
            BigDecimal rate = new BigDecimal(row.getColumnValue(baseRate));
            // compareTo ignores scale, so "0.00" counts as zero and is rejected.
            if(rate.compareTo(BigDecimal.ZERO) <= 0){
                throw new CMSException("Base Rate should be positive");
            }
        }catch (final NumberFormatException numberFormatException){
            log.info("Invalid decimal format " + row.getColumnValue(baseRate));
            throw new CMSException("Invalid decimal format " + row.getColumnValue(baseRate));
        }
    }

    /**
     * SetUtils.difference keeps the file's codes that are not keys of the location cache. For
     * example, {A, B} minus {A} leaves {B}, and the message lists B.
     */
    private void validateLocations(Set<String> locations) {
        final Set<String> validLocations = cacheFactory.getLocationCodeOrderMap().keySet();
        final SetUtils.SetView view = SetUtils.difference(locations, validLocations);
        if(!CollectionUtils.isEmpty(view)){
            log.info("Invalid locations codes {}", view);
            throw new CMSException("Invalid location codes " + view);
        }
    }

    /**
     * remove drops the thread's entry outright instead of leaving an empty or null value.
     */
    private void threadCleanup() {
        zoomLaneBaselines.remove();
    }

    /**
     * Constructor injection fills the final fields that init and postProcess depend on.
     */
    @ConstructorProperties({"importHandlerRegistry", "cacheFactory", "zoomLaneBaselineService"})
    @Autowired
    public ZoomLaneBaselineRateImportHandler(final ImportHandlerRegistry importHandlerRegistry, final ICacheFactory cacheFactory, final ZoomLaneBaselineService zoomLaneBaselineService) {
        this.importHandlerRegistry = importHandlerRegistry;
        this.cacheFactory = cacheFactory;
        this.zoomLaneBaselineService = zoomLaneBaselineService;
    }
}
