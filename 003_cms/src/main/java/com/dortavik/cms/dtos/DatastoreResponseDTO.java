/*
 * Groups two Integer values, chargeBucket and extraTAT, as a datastore response.
 */
package com.dortavik.cms.dtos;

public class DatastoreResponseDTO {

	private Integer chargeBucket;     
	private Integer extraTAT;         

}
