/*
 * Wink data that Jackson reads and writes and that Java serialization can also store; unknown JSON
 * keys are ignored on reading.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WinkResource extends BaseResource implements Serializable
{
    private String name;
    private String message;
    private String profileThumbnail;
    private String username;
    private Integer delayInSeconds;
    private String picture1uid;
    private String picture1bitly;
    /**
     * NON_NULL drops only null lists; an empty list is still written as [].
     */
    private List<String> topics;
    private List<String> mentions;
    private Long messageTagId;
}
