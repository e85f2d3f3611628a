/*
 * Holds datastore request inputs; Lombok's @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.dortavik.cms.dtos;

import lombok.Data;

@Data
public class DatastoreRequestDTO {

	private Integer pinCode;           
	private String clientCode;        
	private Long bookingTimestamp; 
	private String odaOpaType;
	private String category;

}
