// Stand-in for the maker's finance library: a new franchise client for the zoom systems.
package com.dortavik.finance.zoom.dto;

import lombok.Data;

@Data
public class FranchiseClientCreateDTO {

  private String clientCode;
}
