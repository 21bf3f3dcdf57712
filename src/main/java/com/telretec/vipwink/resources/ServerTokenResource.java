/*
 * Token data holder mapped by Jackson: Lombok @Data generates accessors, unknown JSON properties
 * are ignored on reading, and null fields are omitted on writing.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerTokenResource
{
    private String apiType;
    private String status;
    private String accessToken;
    private String refreshToken;
    private String tokenStanding;
}
