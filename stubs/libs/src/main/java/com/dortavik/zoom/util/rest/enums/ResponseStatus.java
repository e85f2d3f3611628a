// Stand-in for the zoom util library: outcome of a zoom REST call.
package com.dortavik.zoom.util.rest.enums;

public enum ResponseStatus {
  SUCCESS,
  FAILURE
}
