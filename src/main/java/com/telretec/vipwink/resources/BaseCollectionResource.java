/*
 * Generic JSON envelope that holds a list of resources under "content", next to a table index, a
 * query URL, and hash and range key names and values. Lombok generates accessors, equals and
 * hashCode.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Data
public class BaseCollectionResource<T> {

	@JsonProperty("content")
	private List<T> resourceList;

	@JsonProperty("tableIdx")
	private Long tableIndex;

	@JsonProperty("queryParamUrl")
	private String queryParamUrl;

	@JsonProperty("hashKeyName")
	private String hashKeyName;
	
	@JsonProperty("hashKeyValue")
	private String hashKeyValue;

	@JsonProperty("rangeKeyName")
	private String rangeKeyName;

	@JsonProperty("rangeKeyValue")
	private String rangeKeyValue;
}
