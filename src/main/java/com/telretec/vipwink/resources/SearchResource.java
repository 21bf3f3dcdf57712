/*
 * Wraps one search response: Jackson reads topicDynamoPage into a paged stream result and
 * accountResources into an account collection, ignoring any other properties.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResource {

    @JsonProperty("topicDynamoPage")
    private WinkPageResource<WinkStreamResource> winkPageResource;

    @JsonProperty("accountResources")
    private BaseCollectionResource<AccountResource> accountResources;
}
