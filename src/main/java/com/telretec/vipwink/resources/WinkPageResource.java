/*
 * One page of T items plus a lastEvaluatedKey map, a query URL, and hash and range key names and
 * values, all mapped by Jackson.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WinkPageResource<T>
{
    /**
     * Read and written under the JSON name "content", not "items".
     */
    @JsonProperty("content")
    private List<T> items;
    @JsonProperty("lastEvaluatedKey")
    private Map<String, Object> lastEvaluatedKey;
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
