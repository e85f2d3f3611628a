// Stand-in for the zoom datastore library: REST endpoints of the datastore, relative to its base URL.
package com.dortavik.zoom.datastore.enums;

public enum DatastoreRetryRestRequest {
  GET_EXTERNAL_SERVICEABILITY("/pincode-service/external/serviceability");

  private final String endpoint;

  DatastoreRetryRestRequest(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getEndpoint() {
    return endpoint;
  }
}
