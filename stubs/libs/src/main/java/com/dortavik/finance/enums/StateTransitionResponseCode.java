// Stand-in for the maker's finance library: answer of the entity approval check.
package com.dortavik.finance.enums;

public enum StateTransitionResponseCode {
  SUCCESS,
  INVALID_STATE,
  NOT_AUTHORISED
}
