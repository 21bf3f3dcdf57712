/*
 * Holds tag fields on top of BaseResource for Jackson; the @Data equals and hashCode compare only
 * these five declared fields.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagResource extends BaseResource
{
    private String type;
    private String value;
    private String celebrityName;
    private String iconUrl;
    private String friendlyName;
}
