/*
 * Maps one JSON "url" property onto tutorialUrl, ignoring any other properties when deserializing.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TutorialResource <T>
{
    @JsonProperty("url")
    private String tutorialUrl;
}
