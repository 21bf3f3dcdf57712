/*
 * Holds one wink stream entry read from JSON by Jackson. Keys not declared here are ignored
 * instead of failing the parse, and Lombok supplies the accessors, equals, hashCode and toString.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WinkStreamResource extends BaseResource {
    /**
     * The JSON key posterId fills resourceId, so the poster's id is stored here under a different
     * name.
     */
    @JsonProperty("posterId")
    protected Long resourceId;
    protected Long postedAt;
    protected String picture1uid;
    protected String picture1bitly;
    protected String text;
    protected String celebrityUsername;
    protected String subscriberUsername;
    protected String posterUsername;
    protected String celebrityScreenName;
    protected String subscriberScreenName;
    protected String posterScreenName;
    protected String posterName;
    protected String posterDescription;
    protected String posterImageUrl;
}
