/*
 * Turns one-way contract routes into CSV for the export framework. addHeaderLine supplies the
 * fixed column titles, and handleRow renders one ContractOneWayRouteExportDTO per call as a line
 * whose fields follow that header in the same order. getExportJob loads the job record from the
 * export job repository. Repeating groups are padded to fixed widths, so a short list still fills
 * its columns and later fields stay under their titles. Vehicle type lookups go through the cache
 * factory on every row.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.dtos.ContractOneWayRouteExportDTO;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.repository.mongo.ExportJobRepository;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.exports.impl.AbstractExportService;
import com.dortavik.finance.utils.StringUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contractOneWayRouteExportService")
public class ContractOneWayRouteExportService extends AbstractExportService implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(ContractOneWayRouteExportService.class);

  /**
   * Passed with each date so exported dates take the dd/mm/yyyy form that the header titles ask
   * for.
   */
  private static final String DATE_FORMAT = "dd/MM/yyyy";
  private static final String CSV_SEPARATOR = ",";

  /**
   * Widths of the touch point and diesel city groups. They must equal the number of TouchPoint and
   * Input City titles in addHeaderLine (six and eight), or every later field shifts into the wrong
   * column.
   */
  private static final int maxTouchPoints = 6;
  private static final int maxDieselCities = 8;

  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private ExportJobRepository exportJobRepository;

  @Override
  public String addHeaderLine() {

    // Column order here is the contract for handleRow: each title has one field appended there, in
    // the same position. A new column has to be added at matching positions in both methods.
    return "Trip Type,Freight Type,TAT (in hours),Vehicle Type,Charge Basis,Standard UOM Quantity,"
        + "Freight Amount Per Charge Basis (in Rs),Green Tax Applicability,Entry Type in Delhi,"
        + "Route Effective Date (only in dd/mm/yyyy format),"
        + "Route Expiry Date (only in dd/mm/yyyy format),Origin,TouchPoint 1,TouchPoint 2,"
        + "TouchPoint 3,TouchPoint 4,TouchPoint 5,TouchPoint 6,Destination,FSC Applicability,"
        + "Clause Type,Fuel Component (in %),Diesel Rate Derivation,"
        + "If Manual Input enter Diesel Price,Enter Diesel Rate Source,"
        + "If System Calculated input Date for Base Diesel Rate (only in dd/mm/yyyy format),"
        + "Input City 1,Input City 2,Input City 3,Input City 4,Input City 5,Input City 6,Input City 7,"
        + "Input City 8,Billing Diesel Rate,If Specific Days in Period; select Period Type,"
        + "If Specific Days in Period; input semi-colon(;) separated Days of Period,"
        + "If Avg. of days within billing period; select Period Type,"
        + "If Manual Input Fsc; Enter Custom Clause,"
        + "Tolerance Band,If Tolerance Band Applicable; select type,"
        + "If Tolerance Band Applicable; input Amount for select type,"
        + "If Tolerance Band Applicable; Exclude Tolerance Range when FSC triggered,"
        + "If Mileage Clause; input Mileage for Vehicle Type,"
        + "If Mileage Clause; input Route Distance (in KM),GVW Applicability,GVW Rate";
  }

  @Override
  public String handleRow(Object obj, String clientContractCode, Map<String, String> training) {

    // Anything other than the one-way DTO fails with an internal error rather than producing a
    // short or empty line.
    if (!(obj instanceof ContractOneWayRouteExportDTO)) {
      log.error("Unknown object passed down to contractOneWayRouteExportService. Returning...");
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Internal error while handling rows!");
    }

    ContractOneWayRouteExportDTO dto = (ContractOneWayRouteExportDTO) obj;
    StringBuilder buffer = new StringBuilder();
    buffer.append(dto.getTripType().getStr()).append(CSV_SEPARATOR);
    buffer.append(dto.getFreightType().getStr()).append(CSV_SEPARATOR);
    buffer.append(dto.getTat()).append(CSV_SEPARATOR);

    // The cache map is keyed by the stored vehicle type value. When the key is found, its mapped
    // value is written; otherwise the raw value is written, so the column is never skipped.
    final Map<String, String> vehicleTypeMapByCode = this.cacheFactory.getVehicleTypesCodesMap();
    if(vehicleTypeMapByCode.containsKey(dto.getVehicleType())) {
      buffer.append(vehicleTypeMapByCode.get(dto.getVehicleType())).append(CSV_SEPARATOR);
    } else {
      buffer.append(dto.getVehicleType()).append(CSV_SEPARATOR);
    }
    buffer.append(dto.getChargeBasis()).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getStandardUomQuantity())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getFreightAmountPerChargeBasis()))
        .append(CSV_SEPARATOR);
    buffer.append(CommonUtils.isApplicableString(dto.getGreenTaxApplicability())).append(CSV_SEPARATOR);

    // A null entry type leaves the field empty, but the separator below is still appended, which
    // keeps the later columns aligned.
    if (dto.getEntryTypeInDelhi() != null) {
      buffer.append(dto.getEntryTypeInDelhi().getStr());
    }

    buffer.append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getRouteEffectiveDate(), DATE_FORMAT))
        .append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getRouteExpiryDate(), DATE_FORMAT)).append(CSV_SEPARATOR);

    buffer.append(dto.getOrigin()).append(CSV_SEPARATOR);
    // Writes exactly maxTouchPoints slots. For example, touch points A and B give "A,B,,,,," (four
    // empty slots), and entries past the sixth are dropped.
    for (int i = 0; i < maxTouchPoints; i++) {
      if (dto.getTouchPoints().size() > i) {
        buffer.append(dto.getTouchPoints().get(i));
      }
      buffer.append(CSV_SEPARATOR);
    }

    buffer.append(dto.getDestination()).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getFscApplicability())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getFscClauseType())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getFuelComponent())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getDieselRateDerivation())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getManualDieselPrice())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getDieselRateSource())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getBaseDieselRateDate(), DATE_FORMAT))
        .append(CSV_SEPARATOR);

    // The same fixed-width padding, applied to the eight diesel input cities.
    for (int i = 0; i < maxDieselCities; i++) {
      if (dto.getDieselCities().size() > i) {
        buffer.append(dto.getDieselCities().get(i));
      }
      buffer.append(CSV_SEPARATOR);
    }

    buffer.append(CommonUtils.getNonNull(dto.getBillingDieselRateDerivation())).append(CSV_SEPARATOR);

    // The period type fills this column only for SPECIFIC_DAYS. For AVERAGE_OF_DAYS the same DTO
    // value goes two columns later instead, so at most one of the two period-type columns is
    // filled.
    if (RouteAttributeValue.SPECIFIC_DAYS.equals(dto.getBillingDieselRateDerivation())) {
      buffer.append(CommonUtils.getNonNull(dto.getBillingPeriodType()));
    }

    buffer.append(CSV_SEPARATOR);

    // Stored days are comma separated, which would split the CSV field, so they are rejoined with
    // semicolons as the header asks. For example, "1,15,28" becomes "1;15;28".
    if(StringUtils.isNotEmpty(dto.getDaysOfPeriod()) && StringUtils.isNotBlank(dto.getDaysOfPeriod())) {
      buffer.append(String.join(";",dto.getDaysOfPeriod().split(",")));
    }

    buffer.append(CSV_SEPARATOR);

    if (RouteAttributeValue.AVERAGE_OF_DAYS.equals(dto.getBillingDieselRateDerivation())) {
      buffer.append(CommonUtils.getNonNull(dto.getBillingPeriodType()));
    }
    buffer.append(CSV_SEPARATOR); // Avg period type

    // The custom clause is the one field passed through CSV escaping, so commas or quotes inside
    // it stay within one column.
    buffer.append(StringUtils.escapeCsv(dto.getCustomClause())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getToleranceApplicability())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getToleranceType())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getToleranceAmount())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.yesOrNo(dto.getExcludeToleranceRange())).append(CSV_SEPARATOR);

    buffer.append(CommonUtils.getNonNull(dto.getVehicleMileage())).append(CSV_SEPARATOR);
    buffer.append(CommonUtils.getNonNull(dto.getRouteKm())).append(CSV_SEPARATOR);
    // A missing GVW basis is written as the NOT_APPLICABLE constant name rather than left empty.
    buffer.append(Optional.ofNullable(dto.getGvwChargeBasis()).map(GVWChargeBasis::getStr)
        .orElse(RouteAttributeValue.NOT_APPLICABLE.name())).append(CSV_SEPARATOR);
    // This is the last field, so no trailing separator is appended.
    buffer.append(CommonUtils.getNonNull(dto.getGvwSurchargeRate()));

    return buffer.toString();
  }

  @Override
  public ExportJob getExportJob(String jobCode) {
    // Throws CMSException when no job has this code, instead of returning null.
    Optional<ExportJob> exportJobOptional = this.exportJobRepository.findById(jobCode);
    if (!exportJobOptional.isPresent()) {
      throw new CMSException("Export Job not found!");
    }
    return exportJobOptional.get();
  }
}
