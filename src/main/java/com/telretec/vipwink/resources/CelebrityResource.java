/*
 * Lombok data class holding resourceId, vId and profilePicture. JSON omits null or empty values
 * and ignores unknown properties.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CelebrityResource{
	private Long resourceId;
	private Long vId;
 	private String profilePicture;
}
