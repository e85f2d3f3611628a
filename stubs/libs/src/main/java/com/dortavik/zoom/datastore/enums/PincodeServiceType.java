// Stand-in for the zoom datastore library: the side of a shipment a pincode serves.
package com.dortavik.zoom.datastore.enums;

public enum PincodeServiceType {
  DELIVERY,
  PICKUP
}
