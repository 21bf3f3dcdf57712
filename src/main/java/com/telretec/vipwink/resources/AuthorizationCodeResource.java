/*
 * Lombok data class pairing an authorization code with an apiType that defaults to "ANDROID". JSON
 * skips unknown properties and leaves out nulls.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class AuthorizationCodeResource {

	private String apiType = "ANDROID";
	private String authorizationCode;
}
