/*
 * Collects route codes, future indent entries, affected PrimeContractRoute entities and an allow
 * flag.
 */
package com.dortavik.cms.pojo;

import com.dortavik.cms.entity.mysql.PrimeContractRoute;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
public class PrimeContractRouteExceptionalPojo {
  List<String> primeContractRouteCodeList;
  List<String> futureIndentList;
  List<PrimeContractRoute> affectedPrimeContractRoute;
  Boolean isAllowed;
  /**
   * This constructor starts with empty lists and isAllowed false. The Lombok builder and all-args
   * constructor do not, so a builder that skips a field leaves it null.
   */
  public PrimeContractRouteExceptionalPojo() {
    primeContractRouteCodeList = new ArrayList<>();
    futureIndentList = new ArrayList<>();
    affectedPrimeContractRoute = new ArrayList<>();
    isAllowed=false;
  }
}
