// Stand-in for the shared route DTO library (package dto): a prime route with its contract (written from the callers).
package dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class ContractRouteDTO {
  private ContractDTO contractDTO;
  private RouteDTO routeDTO;

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class ContractDTO {
    private String clientCode;
    private String code;
    private String type;
    private String serviceType;
    private String clientCategory;
    private String billingCycle;
    private Integer creditPeriod;
    private String commodityType;
    private String temperatureRange;
    private Long signedTimestamp;
    private Long activationTimestamp;
    private Long expiryTimestamp;
    private String status;
    private Long currentSequence;
    private Long updatedTimestamp;
    private Long createdTimestamp;
    private Float score;
  }

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class RouteDTO {
    private String code;
    private String chargeBasis;
    private BigDecimal standardUomQuantity;
    private BigDecimal freightCharges;
    private Boolean greenTax;
    private String entryTypeInDelhi;
    private String vehicleType;
    private Long tat;
    private List<RouteDetailDTO> routeDetails;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RouteDetailDTO {
      private String contractNodeCode;
      private String contractNodeName;
      private Integer contractRouteSequence;
    }
  }
}
