// Stand-in for the prime billing library: a custom field of a contract (written from the callers).
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.Data;

@Data
public class CustomField {
  private String fieldName;
  private String inputType;
  private List<String> values;
}
